// Stand-in for Cling's WriteStatus, mapped by name to jUPnP's org.jupnp.support.model.WriteStatus.
package org.fourthline.cling.support.model;

public enum WriteStatus {
	WRITABLE, NOT_WRITABLE, UNKNOWN, MIXED
}
