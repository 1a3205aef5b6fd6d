// Stand-in for seamless's MimeType, handing the work on to jUPnP's org.jupnp.util.MimeType.
package org.seamless.util;

public class MimeType extends org.jupnp.util.MimeType {

	public MimeType(String type, String subtype) {
		super(type, subtype);
	}
}
