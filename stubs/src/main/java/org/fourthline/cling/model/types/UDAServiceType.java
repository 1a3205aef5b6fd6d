// Stand-in for Cling's UDAServiceType, handing the work on to jUPnP's org.jupnp.model.types.UDAServiceType.
package org.fourthline.cling.model.types;

public class UDAServiceType extends org.jupnp.model.types.UDAServiceType {

	public UDAServiceType(String type) {
		super(type);
	}
}
