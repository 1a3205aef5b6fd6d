// Stand-in for Cling's UDADeviceType, handing the work on to jUPnP's org.jupnp.model.types.DeviceType.
package org.fourthline.cling.model.types;

public class UDADeviceType extends DeviceType {

	public UDADeviceType(String type, int version) {
		super(org.jupnp.model.types.UDADeviceType.DEFAULT_NAMESPACE, type, version);
	}
}
