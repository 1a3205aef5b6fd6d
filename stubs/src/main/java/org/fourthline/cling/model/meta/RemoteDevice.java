// Stand-in for Cling's RemoteDevice, wrapping jUPnP's org.jupnp.model.meta.RemoteDevice.
package org.fourthline.cling.model.meta;

import org.jupnp.model.meta.RemoteDeviceIdentity;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, Service<?, ?>> {

	public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
		super(device);
	}
}
