// Stand-in for Cling's DeviceType, handing the work on to jUPnP's org.jupnp.model.types.DeviceType.
package org.fourthline.cling.model.types;

public class DeviceType extends org.jupnp.model.types.DeviceType {

	public DeviceType(String namespace, String type, int version) {
		super(namespace, type, version);
	}
}
