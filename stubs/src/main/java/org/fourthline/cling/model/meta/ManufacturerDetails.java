// Stand-in for Cling's ManufacturerDetails, handing the work on to jUPnP's org.jupnp.model.meta.ManufacturerDetails.
package org.fourthline.cling.model.meta;

public class ManufacturerDetails extends org.jupnp.model.meta.ManufacturerDetails {

	public ManufacturerDetails(String manufacturer, String manufacturerURI) {
		super(manufacturer, manufacturerURI);
	}
}
