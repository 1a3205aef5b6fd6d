/*
 * Answers UPnP Browse requests from the shared content tree. An unknown object id is rejected with
 * error 701 before any work is done. The chosen objects are collected into a DIDLContent and
 * turned into DIDL-Lite XML by the library's DIDLParser. A failure while generating becomes error
 * 720.
 */
package cn.com.valrera.wifimusic.upnp;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * ContentDirectory of the local media server. Browse answers from DLNAContentTree: the object's
 * own metadata, or its direct children (containers first, then items) from firstResult on, at
 * most maxResults of them (0 means all).
 */
public class DLNAContentDirectoryService extends AbstractContentDirectoryService {
	// UPnP ContentDirectory error codes
	private static final int NO_SUCH_OBJECT = 701;
	private static final int CANNOT_PROCESS = 720;

	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
			long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
		DLNAContentNode contentNode = DLNAContentTree.getNode(objectID);
		if (contentNode == null) {
			throw new ContentDirectoryException(NO_SUCH_OBJECT, "No such object: " + objectID);
		}

		DIDLContent didl = new DIDLContent();
		// For a metadata browse the total is the one object itself.
		long total = 1;
		if (browseFlag == BrowseFlag.METADATA) {
			if (contentNode.isItem()) {
				didl.addItem(contentNode.getItem());
			} else {
				didl.addContainer(contentNode.getContainer());
			}
		} else {
			List<DIDLObject> children = new ArrayList<DIDLObject>();
			// An item has no children, so browsing an item's children gives an empty page with
			// total 0.
			if (!contentNode.isItem()) {
				children.addAll(contentNode.getContainer().getContainers());
				children.addAll(contentNode.getContainer().getItems());
			}
			total = children.size();
			// Example: 25 children, firstResult 20, maxResults 10 gives end = min(25, 30) = 25, so
			// five objects go out and total stays 25. A firstResult at or past the total returns
			// nothing, because end is then not above it.
			long end = (maxResults == 0) ? total : Math.min(total, firstResult + maxResults);
			for (long i = firstResult; i < end; i++) {
				// The cast is exact because i stays below children.size(), which is an int.
				DIDLObject child = children.get((int) i);
				// Containers and items share one list, so each child's type decides which DIDL
				// list it joins.
				if (child instanceof Container) {
					didl.addContainer((Container) child);
				} else {
					didl.addItem((Item) child);
				}
			}
		}

		try {
			// The second count is the number of objects in this page. total counts all children,
			// so a control point can ask for the next page.
			return new BrowseResult(new DIDLParser().generate(didl),
					didl.getContainers().size() + didl.getItems().size(), total);
		} catch (Exception e) {
			throw new ContentDirectoryException(CANNOT_PROCESS, e.toString());
		}
	}
}
