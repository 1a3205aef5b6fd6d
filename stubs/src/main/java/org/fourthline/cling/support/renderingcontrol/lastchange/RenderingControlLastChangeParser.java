// Stand-in for Cling's RenderingControlLastChangeParser: jUPnP's, parsing without the XSD that jUPnP's jar lacks.
package org.fourthline.cling.support.renderingcontrol.lastchange;

import javax.xml.transform.Source;

public class RenderingControlLastChangeParser extends org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser {

	@Override
	protected Source[] getSchemaSources() {
		return null;
	}
}
