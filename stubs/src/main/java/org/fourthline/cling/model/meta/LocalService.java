// Stand-in for Cling's LocalService, wrapping jUPnP's org.jupnp.model.meta.LocalService.
package org.fourthline.cling.model.meta;

import org.jupnp.model.ServiceManager;

public class LocalService<T> extends Service<LocalDevice, LocalService<T>> {

	public LocalService(org.jupnp.model.meta.LocalService<T> service) {
		super(service);
	}

	@Override
	@SuppressWarnings("unchecked")
	public org.jupnp.model.meta.LocalService<T> unwrap() {
		return (org.jupnp.model.meta.LocalService<T>) service;
	}

	/**
	 * Takes jUPnP's ServiceManager, where Cling's setManager takes Cling's own.
	 */
	public void setManager(ServiceManager<T> manager) {
		unwrap().setManager(manager);
	}
}
