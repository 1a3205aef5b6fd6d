// Stand-in for Cling's DefaultRegistryListener: a jUPnP DefaultRegistryListener handing the app its own types.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener extends org.jupnp.registry.DefaultRegistryListener {

	@Override
	public void remoteDeviceDiscoveryStarted(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
		remoteDeviceDiscoveryStarted(new Registry(registry), new RemoteDevice(device));
	}

	@Override
	public void remoteDeviceDiscoveryFailed(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device, Exception ex) {
		remoteDeviceDiscoveryFailed(new Registry(registry), new RemoteDevice(device), ex);
	}

	@Override
	public void remoteDeviceAdded(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
		remoteDeviceAdded(new Registry(registry), new RemoteDevice(device));
	}

	@Override
	public void remoteDeviceRemoved(org.jupnp.registry.Registry registry, org.jupnp.model.meta.RemoteDevice device) {
		remoteDeviceRemoved(new Registry(registry), new RemoteDevice(device));
	}

	@Override
	public void localDeviceAdded(org.jupnp.registry.Registry registry, org.jupnp.model.meta.LocalDevice device) {
		localDeviceAdded(new Registry(registry), new LocalDevice(device));
	}

	@Override
	public void localDeviceRemoved(org.jupnp.registry.Registry registry, org.jupnp.model.meta.LocalDevice device) {
		localDeviceRemoved(new Registry(registry), new LocalDevice(device));
	}

	public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
	}

	/**
	 * Empty, as are the three below, unlike Cling, where these pass the device on to deviceAdded
	 * or deviceRemoved.
	 */
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	}

	public void localDeviceAdded(Registry registry, LocalDevice device) {
	}

	public void localDeviceRemoved(Registry registry, LocalDevice device) {
	}
}
