// Stand-in for Cling's StateVariableValue, wrapping jUPnP's org.jupnp.model.state.StateVariableValue.
package org.fourthline.cling.model.state;

public class StateVariableValue {
	private final org.jupnp.model.state.StateVariableValue<?> value;

	public StateVariableValue(org.jupnp.model.state.StateVariableValue<?> value) {
		this.value = value;
	}

	/** The value as its UPnP string, e.g. the LastChange XML document. */
	@Override
	public String toString() {
		return value.toString();
	}
}
