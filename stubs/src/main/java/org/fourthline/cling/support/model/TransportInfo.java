// Stand-in for Cling's TransportInfo, wrapping jUPnP's org.jupnp.support.model.TransportInfo.
package org.fourthline.cling.support.model;

public class TransportInfo {
	private final org.jupnp.support.model.TransportInfo info;

	public TransportInfo(org.jupnp.support.model.TransportInfo info) {
		this.info = info;
	}

	public TransportState getCurrentTransportState() {
		return TransportState.valueOf(info.getCurrentTransportState().name());
	}
}
