// Stand-in for Cling's AnnotationLocalServiceBinder, handing the work on to jUPnP's AnnotationLocalServiceBinder.
package org.fourthline.cling.binding.annotations;

import org.fourthline.cling.model.meta.LocalService;

public class AnnotationLocalServiceBinder {

	@SuppressWarnings("unchecked")
	public LocalService read(Class<?> clazz) {
		return new LocalService(new org.jupnp.binding.annotations.AnnotationLocalServiceBinder().read(clazz));
	}
}
