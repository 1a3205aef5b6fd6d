// Stand-in for Cling's GetPositionInfo callback: jUPnP's GetPositionInfo, handing the app its own types.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends org.jupnp.support.avtransport.callback.GetPositionInfo {

	/**
	 * Only the one-argument form; Cling's constructor that also takes an instance id is not
	 * offered here.
	 */
	public GetPositionInfo(Service<?, ?> service) {
		super(service.unwrap());
	}

	@Override
	public void received(org.jupnp.model.action.ActionInvocation<?> invocation, org.jupnp.support.model.PositionInfo info) {
		received(new ActionInvocation(invocation), new PositionInfo(info));
	}

	public abstract void received(ActionInvocation invocation, PositionInfo info);

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), UpnpResponse.wrap(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
