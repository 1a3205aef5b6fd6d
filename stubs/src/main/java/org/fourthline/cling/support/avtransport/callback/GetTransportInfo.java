// Stand-in for Cling's GetTransportInfo callback: jUPnP's GetTransportInfo, handing the app its own types.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.TransportInfo;

public abstract class GetTransportInfo extends org.jupnp.support.avtransport.callback.GetTransportInfo {

	/**
	 * Only the one-argument form; Cling's constructor that also takes an instance id is not
	 * offered here.
	 */
	public GetTransportInfo(Service<?, ?> service) {
		super(service.unwrap());
	}

	@Override
	public void received(org.jupnp.model.action.ActionInvocation<?> invocation, org.jupnp.support.model.TransportInfo transportInfo) {
		received(new ActionInvocation(invocation), new TransportInfo(transportInfo));
	}

	public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), UpnpResponse.wrap(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
