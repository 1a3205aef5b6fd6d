// Stand-in for Cling's BrowseResult, handing the work on to jUPnP's org.jupnp.support.model.BrowseResult.
package org.fourthline.cling.support.model;

public class BrowseResult extends org.jupnp.support.model.BrowseResult {

	public BrowseResult(String result, long count, long totalMatches) {
		super(result, count, totalMatches);
	}
}
