// Stand-in for Cling's GENASubscription, wrapping jUPnP's org.jupnp.model.gena.GENASubscription.
package org.fourthline.cling.model.gena;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;

public class GENASubscription {
	private final org.jupnp.model.gena.GENASubscription<?> subscription;

	public GENASubscription(org.jupnp.model.gena.GENASubscription<?> subscription) {
		this.subscription = subscription;
	}

	public static GENASubscription wrap(org.jupnp.model.gena.GENASubscription<?> subscription) {
		return subscription == null ? null : new GENASubscription(subscription);
	}

	public String getSubscriptionId() {
		return subscription.getSubscriptionId();
	}

	public Service<?, ?> getService() {
		return Service.wrap(subscription.getService());
	}

	/**
	 * Cling returns the subscription's live map; this stub builds a new copy on every call, so
	 * changes to it do not reach the subscription.
	 */
	public Map<String, StateVariableValue> getCurrentValues() {
		Map<String, StateVariableValue> values = new LinkedHashMap<String, StateVariableValue>();
		for (Map.Entry<String, ? extends org.jupnp.model.state.StateVariableValue<?>> entry : subscription.getCurrentValues().entrySet()) {
			values.put(entry.getKey(), new StateVariableValue(entry.getValue()));
		}
		return values;
	}

	@Override
	public String toString() {
		return subscription.toString();
	}
}
