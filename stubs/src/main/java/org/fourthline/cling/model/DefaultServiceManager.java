// Stand-in for Cling's DefaultServiceManager, handing the work on to jUPnP's org.jupnp.model.DefaultServiceManager.
package org.fourthline.cling.model;

import org.fourthline.cling.model.meta.LocalService;

public class DefaultServiceManager<T> extends org.jupnp.model.DefaultServiceManager<T> {

	public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
		super(service.unwrap(), serviceClass);
	}
}
