// Stand-in for Cling's PositionInfo, wrapping jUPnP's org.jupnp.support.model.PositionInfo.
package org.fourthline.cling.support.model;

public class PositionInfo {
	private final org.jupnp.support.model.PositionInfo info;

	public PositionInfo(org.jupnp.support.model.PositionInfo info) {
		this.info = info;
	}

	public long getTrackElapsedSeconds() {
		return info.getTrackElapsedSeconds();
	}

	public long getTrackDurationSeconds() {
		return info.getTrackDurationSeconds();
	}

	@Override
	public String toString() {
		return info.toString();
	}
}
