// Stand-in for Cling's ControlPoint, wrapping jUPnP's org.jupnp.controlpoint.ControlPoint.
package org.fourthline.cling.controlpoint;

import java.util.concurrent.Future;

import org.jupnp.controlpoint.ActionCallback;

public class ControlPoint {
	private final org.jupnp.controlpoint.ControlPoint controlPoint;

	public ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	/** Sends an SSDP search for all devices. */
	public void search() {
		controlPoint.search();
	}

	/** Runs one of the action callbacks (they are jUPnP callbacks underneath). */
	public Future<?> execute(ActionCallback callback) {
		return controlPoint.execute(callback);
	}

	public void execute(SubscriptionCallback callback) {
		controlPoint.execute(callback);
	}
}
