// Stand-in for Cling's UDN, handing the work on to jUPnP's org.jupnp.model.types.UDN.
package org.fourthline.cling.model.types;

public class UDN extends org.jupnp.model.types.UDN {

	public UDN(String identifierString) {
		super(identifierString);
	}
}
