// Stand-in for Cling's Res, handing the work on to jUPnP's org.jupnp.support.model.Res.
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

public class Res extends org.jupnp.support.model.Res {

	public Res(MimeType httpGetMimeType, Long size, String value) {
		super(httpGetMimeType, size, value);
	}
}
