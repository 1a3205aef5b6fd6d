// Stand-in for Cling's Browse callback: jUPnP's Browse, handing the app its own types.
package org.fourthline.cling.support.contentdirectory.callback;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * updateStatus(Status) and its Status enum are jUPnP's own, inherited as they are.
 */
public abstract class Browse extends org.jupnp.support.contentdirectory.callback.Browse {

	public Browse(Service<?, ?> service, String objectID, BrowseFlag flag, String filter, long firstResult, Long maxResults,
			SortCriterion... orderBy) {
		super(service.unwrap(), objectID, org.jupnp.support.model.BrowseFlag.valueOf(flag.name()), filter, firstResult,
				maxResults, orderBy);
	}

	@Override
	public void received(org.jupnp.model.action.ActionInvocation<?> invocation, org.jupnp.support.model.DIDLContent didl) {
		received(new ActionInvocation(invocation), new DIDLContent(didl));
	}

	public abstract void received(ActionInvocation invocation, DIDLContent didl);

	@Override
	public void failure(org.jupnp.model.action.ActionInvocation invocation, org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		failure(new ActionInvocation(invocation), UpnpResponse.wrap(operation), defaultMsg);
	}

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
