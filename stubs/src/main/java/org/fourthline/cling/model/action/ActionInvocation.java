// Stand-in for Cling's ActionInvocation, wrapping jUPnP's org.jupnp.model.action.ActionInvocation.
package org.fourthline.cling.model.action;

/**
 * Unlike Cling's, this exposes no input, output or failure, only the wrapped jUPnP invocation.
 */
public class ActionInvocation {
	private final org.jupnp.model.action.ActionInvocation<?> invocation;

	public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> invocation) {
		this.invocation = invocation;
	}

	public org.jupnp.model.action.ActionInvocation<?> unwrap() {
		return invocation;
	}

	@Override
	public String toString() {
		return String.valueOf(invocation);
	}
}
