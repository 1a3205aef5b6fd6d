// Stand-in for Cling's LocalDevice, wrapping jUPnP's org.jupnp.model.meta.LocalDevice.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device<org.jupnp.model.meta.DeviceIdentity, LocalDevice, LocalService<?>> {

	public LocalDevice(org.jupnp.model.meta.LocalDevice device) {
		super(device);
	}

	public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService<?> service)
			throws ValidationException {
		super(create(identity, type, details, service));
	}

	private static org.jupnp.model.meta.LocalDevice create(DeviceIdentity identity, DeviceType type,
			DeviceDetails details, LocalService<?> service) throws ValidationException {
		try {
			return new org.jupnp.model.meta.LocalDevice(identity, type, details, service.unwrap());
		} catch (org.jupnp.model.ValidationException e) {
			// jUPnP's validation errors are appended to the message text of Cling's exception,
			// with jUPnP's exception passed as cause.
			throw new ValidationException(e.getMessage() + " " + e.getErrors(), e);
		}
	}

	@Override
	public org.jupnp.model.meta.LocalDevice unwrap() {
		return (org.jupnp.model.meta.LocalDevice) device;
	}
}
