// Stand-in for Cling's DeviceIdentity, handing the work on to jUPnP's org.jupnp.model.meta.DeviceIdentity.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity extends org.jupnp.model.meta.DeviceIdentity {

	public DeviceIdentity(UDN udn) {
		super(udn);
	}
}
