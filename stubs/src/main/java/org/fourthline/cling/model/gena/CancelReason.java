// Stand-in for Cling's CancelReason, mapped by name from jUPnP's org.jupnp.model.gena.CancelReason.
package org.fourthline.cling.model.gena;

public enum CancelReason {
	RENEWAL_FAILED, DEVICE_WAS_REMOVED, UNSUBSCRIBE_FAILED, EXPIRED
}
