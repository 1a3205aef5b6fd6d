// Stand-in for Cling's LastChange, wrapping jUPnP's org.jupnp.support.lastchange.LastChange.
package org.fourthline.cling.support.lastchange;

import java.lang.reflect.Constructor;

import org.jupnp.support.lastchange.LastChangeParser;

public class LastChange {
	private final org.jupnp.support.lastchange.LastChange lastChange;

	public LastChange(LastChangeParser parser, String xml) throws Exception {
		lastChange = new org.jupnp.support.lastchange.LastChange(parser, xml);
	}

	/**
	 * The app's variable classes (AVTransportVariable.*, RenderingControlVariable.*) each have one constructor taking
	 * the jUPnP variable they stand for: that names the jUPnP type to look up.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <EV> EV getEventedValue(int instanceID, Class<EV> type) {
		// Unlike Cling, which matches type itself, this needs type's first public constructor to
		// take the jUPnP variable.
		Constructor<?> constructor = type.getConstructors()[0];
		Object value = lastChange.getEventedValue(instanceID, (Class) constructor.getParameterTypes()[0]);
		try {
			return value == null ? null : type.cast(constructor.newInstance(value));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return lastChange.toString();
	}
}
