// Stand-in for Cling's ContentDirectoryException, handing the work on to jUPnP's ContentDirectoryException.
package org.fourthline.cling.support.contentdirectory;

public class ContentDirectoryException extends org.jupnp.support.contentdirectory.ContentDirectoryException {

	public ContentDirectoryException(int errorCode, String description) {
		super(errorCode, description);
	}
}
