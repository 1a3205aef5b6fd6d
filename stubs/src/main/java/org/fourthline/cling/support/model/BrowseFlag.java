// Stand-in for Cling's BrowseFlag, mapped by name to and from jUPnP's org.jupnp.support.model.BrowseFlag.
package org.fourthline.cling.support.model;

/**
 * toString gives names, not Cling's protocol strings.
 */
public enum BrowseFlag {
	METADATA, DIRECT_CHILDREN
}
