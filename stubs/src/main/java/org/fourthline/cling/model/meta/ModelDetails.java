// Stand-in for Cling's ModelDetails, handing the work on to jUPnP's org.jupnp.model.meta.ModelDetails.
package org.fourthline.cling.model.meta;

public class ModelDetails extends org.jupnp.model.meta.ModelDetails {

	public ModelDetails(String modelName, String modelDescription, String modelNumber, String modelURI) {
		super(modelName, modelDescription, modelNumber, modelURI);
	}
}
