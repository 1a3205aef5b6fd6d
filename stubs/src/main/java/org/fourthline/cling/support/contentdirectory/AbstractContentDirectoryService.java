// Stand-in for Cling's AbstractContentDirectoryService: jUPnP's ContentDirectory service asking the app's browse().
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.SortCriterion;

/**
 * jUPnP's class carries the UPnP annotations (inherited), its Browse action calls the jUPnP-typed browse below.
 */
public abstract class AbstractContentDirectoryService extends org.jupnp.support.contentdirectory.AbstractContentDirectoryService {

	@Override
	public org.jupnp.support.model.BrowseResult browse(String objectID, org.jupnp.support.model.BrowseFlag browseFlag,
			String filter, long firstResult, long maxResults, org.jupnp.support.model.SortCriterion[] orderby)
			throws org.jupnp.support.contentdirectory.ContentDirectoryException {
		SortCriterion[] criteria = new SortCriterion[orderby == null ? 0 : orderby.length];
		for (int i = 0; i < criteria.length; i++) {
			criteria[i] = new SortCriterion(orderby[i].isAscending(), orderby[i].getPropertyName());
		}
		return browse(objectID, BrowseFlag.valueOf(browseFlag.name()), filter, firstResult, maxResults, criteria);
	}

	public abstract BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
			long maxResults, SortCriterion[] orderby) throws ContentDirectoryException;
}
