// Stand-in for Cling's AVTransportLastChangeParser: jUPnP's, parsing without the XSD that jUPnP's jar lacks.
package org.fourthline.cling.support.avtransport.lastchange;

import javax.xml.transform.Source;

public class AVTransportLastChangeParser extends org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser {

	@Override
	protected Source[] getSchemaSources() {
		// No schema validation, unlike Cling's parser.
		return null;
	}
}
