// Stand-in for Cling's Registry, wrapping jUPnP's org.jupnp.registry.Registry.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.jupnp.registry.RegistryListener;

/**
 * A small class, whereas Cling's Registry is an interface with many more methods.
 */
public class Registry {
	private final org.jupnp.registry.Registry registry;

	public Registry(org.jupnp.registry.Registry registry) {
		this.registry = registry;
	}

	public void addListener(RegistryListener listener) {
		registry.addListener(listener);
	}

	public void removeListener(RegistryListener listener) {
		registry.removeListener(listener);
	}

	public boolean isPaused() {
		return registry.isPaused();
	}

	public void resume() {
		registry.resume();
	}

	public void shutdown() {
		registry.shutdown();
	}

	public void addDevice(LocalDevice localDevice) {
		registry.addDevice(localDevice.unwrap());
	}

	public void removeAllRemoteDevices() {
		registry.removeAllRemoteDevices();
	}
}
