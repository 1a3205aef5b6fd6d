// Stand-in for Cling's Service, wrapping jUPnP's org.jupnp.model.meta.Service.
package org.fourthline.cling.model.meta;

/**
 * Concrete, unlike Cling's abstract Service; reach actions and variables through unwrap().
 */
public class Service<D, S> {
	protected final org.jupnp.model.meta.Service<?, ?> service;

	public Service(org.jupnp.model.meta.Service<?, ?> service) {
		this.service = service;
	}

	public static Service<?, ?> wrap(org.jupnp.model.meta.Service<?, ?> service) {
		return service == null ? null : new Service<Object, Object>(service);
	}

	public org.jupnp.model.meta.Service<?, ?> unwrap() {
		return service;
	}

	public Device<?, ?, ?> getDevice() {
		return Device.wrap(service.getDevice());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Service && service.equals(((Service<?, ?>) o).service);
	}

	@Override
	public int hashCode() {
		return service.hashCode();
	}

	@Override
	public String toString() {
		return service.toString();
	}
}
