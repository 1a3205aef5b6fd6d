// Stand-in for Cling's DeviceDetails, handing the work on to jUPnP's org.jupnp.model.meta.DeviceDetails.
package org.fourthline.cling.model.meta;

public class DeviceDetails extends org.jupnp.model.meta.DeviceDetails {

	public DeviceDetails(String friendlyName, ManufacturerDetails manufacturerDetails, ModelDetails modelDetails) {
		super(friendlyName, manufacturerDetails, modelDetails);
	}
}
