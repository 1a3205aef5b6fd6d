// Stand-in for Cling's SubscriptionCallback: a jUPnP SubscriptionCallback handing the app its own types.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

public abstract class SubscriptionCallback extends org.jupnp.controlpoint.SubscriptionCallback {

	/**
	 * Cling also has a constructor that takes a requested duration in seconds; this stub has only
	 * this one.
	 */
	protected SubscriptionCallback(Service<?, ?> service) {
		super(service.unwrap());
	}

	@Override
	protected void failed(org.jupnp.model.gena.GENASubscription subscription, org.jupnp.model.message.UpnpResponse response,
			Exception exception, String defaultMsg) {
		// Each callback wraps the subscription in a new GENASubscription, while Cling passes the
		// same object every time, so the wrappers can't be compared with ==.
		failed(GENASubscription.wrap(subscription), UpnpResponse.wrap(response), exception, defaultMsg);
	}

	@Override
	protected void established(org.jupnp.model.gena.GENASubscription subscription) {
		established(GENASubscription.wrap(subscription));
	}

	@Override
	protected void ended(org.jupnp.model.gena.GENASubscription subscription, org.jupnp.model.gena.CancelReason reason,
			org.jupnp.model.message.UpnpResponse response) {
		ended(GENASubscription.wrap(subscription), reason == null ? null : CancelReason.valueOf(reason.name()),
				UpnpResponse.wrap(response));
	}

	@Override
	protected void eventReceived(org.jupnp.model.gena.GENASubscription subscription) {
		eventReceived(GENASubscription.wrap(subscription));
	}

	@Override
	protected void eventsMissed(org.jupnp.model.gena.GENASubscription subscription, int numberOfMissedEvents) {
		eventsMissed(GENASubscription.wrap(subscription), numberOfMissedEvents);
	}

	protected abstract void failed(GENASubscription subscription, UpnpResponse response, Exception exception, String defaultMsg);

	protected abstract void established(GENASubscription subscription);

	protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response);

	protected abstract void eventReceived(GENASubscription subscription);

	protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);
}
