// Stand-in for Cling's Play callback: jUPnP's Play, handing the app its own types.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

public abstract class Play extends org.jupnp.support.avtransport.callback.Play {

	/**
	 * Only the service form; Cling's constructors taking an instance id or a speed are not offered
	 * here.
	 */
	public Play(Service<?, ?> service) {
		super(service.unwrap());
	}

	@Override
	public void success(org.jupnp.model.action.ActionInvocation invocation) {
		success(new ActionInvocation(invocation));
	}

	public void success(ActionInvocation invocation) {
		super.success(invocation.unwrap());
	}

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), UpnpResponse.wrap(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
