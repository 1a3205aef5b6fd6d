// Stand-in for Cling's UDAServiceId, handing the work on to jUPnP's org.jupnp.model.types.UDAServiceId.
package org.fourthline.cling.model.types;

public class UDAServiceId extends org.jupnp.model.types.UDAServiceId {

	public UDAServiceId(String id) {
		super(id);
	}
}
