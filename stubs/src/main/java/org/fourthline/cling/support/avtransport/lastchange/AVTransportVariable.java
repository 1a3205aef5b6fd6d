// Stand-in for Cling's AVTransportVariable: wrappers of jUPnP's AVTransportVariable values.
package org.fourthline.cling.support.avtransport.lastchange;

public class AVTransportVariable {

	/**
	 * Unlike Cling's, no EventedValue; only the value is kept.
	 */
	public static class TransportState {
		private final org.fourthline.cling.support.model.TransportState value;

		public TransportState(org.jupnp.support.avtransport.lastchange.AVTransportVariable.TransportState variable) {
			value = org.fourthline.cling.support.model.TransportState.valueOf(variable.getValue().name());
		}

		public org.fourthline.cling.support.model.TransportState getValue() {
			return value;
		}
	}
}
