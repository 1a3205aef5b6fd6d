// Stand-in for Cling's Device, wrapping jUPnP's org.jupnp.model.meta.Device.
package org.fourthline.cling.model.meta;

import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;

public abstract class Device<DI extends org.jupnp.model.meta.DeviceIdentity, D, S> {
	protected final org.jupnp.model.meta.Device<?, ?, ?> device;

	protected Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
		this.device = device;
	}

	/** The app's type for a device that jUPnP hands over. */
	public static Device<?, ?, ?> wrap(org.jupnp.model.meta.Device<?, ?, ?> device) {
		if (device instanceof org.jupnp.model.meta.LocalDevice) {
			return new LocalDevice((org.jupnp.model.meta.LocalDevice) device);
		}
		return device == null ? null : new RemoteDevice((org.jupnp.model.meta.RemoteDevice) device);
	}

	public org.jupnp.model.meta.Device<?, ?, ?> unwrap() {
		return device;
	}

	@SuppressWarnings("unchecked")
	public DI getIdentity() {
		return (DI) device.getIdentity();
	}

	public DeviceType getType() {
		return device.getType();
	}

	/**
	 * This returns jUPnP's DeviceDetails, not Cling's own DeviceDetails type.
	 */
	public org.jupnp.model.meta.DeviceDetails getDetails() {
		return device.getDetails();
	}

	public Service<?, ?> findService(ServiceId serviceId) {
		return Service.wrap(device.findService(serviceId));
	}

	public Service<?, ?> findService(ServiceType serviceType) {
		return Service.wrap(device.findService(serviceType));
	}

	public String getDisplayString() {
		return device.getDisplayString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Device && device.equals(((Device<?, ?, ?>) o).device);
	}

	@Override
	public int hashCode() {
		return device.hashCode();
	}

	@Override
	public String toString() {
		return device.toString();
	}
}
