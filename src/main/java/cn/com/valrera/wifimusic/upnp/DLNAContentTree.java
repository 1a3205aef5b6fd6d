/*
 * Keeps every node of the media server's content in one static map keyed by object id. The root
 * node is already in the map when the class loads. Nodes are added by id and looked up by id, and
 * hasFile scans all nodes for a file path.
 */
package cn.com.valrera.wifimusic.upnp;

import java.util.Hashtable;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;

/**
 * The media server's content by object id. The root container has id "0". The tree is read by
 * the ContentDirectory service and by the HTTP server on their own threads.
 */
public class DLNAContentTree {
	public final static String ROOT_ID = "0";

	private static Hashtable<String, DLNAContentNode> contentMap = new Hashtable<String, DLNAContentNode>();
	/**
	 * Static fields initialise in order, so contentMap exists before createRootNode puts the root
	 * into it. Swapping the two lines would throw a NullPointerException at class load.
	 */
	private static DLNAContentNode rootNode = createRootNode();

	protected static DLNAContentNode createRootNode() {
		// Parent id "-1" is the UPnP value for the root, which has no parent. The child count
		// starts at 0.
		Container root = new Container(ROOT_ID, "-1", "Valrera MediaServer", "Valrera MediaServer",
				new DIDLObject.Class("object.container"), 0);
		root.setRestricted(true);
		root.setWriteStatus(WriteStatus.NOT_WRITABLE);
		DLNAContentNode node = new DLNAContentNode(ROOT_ID, root);
		contentMap.put(ROOT_ID, node);
		return node;
	}

	public static DLNAContentNode getRootNode() {
		return rootNode;
	}

	public static DLNAContentNode getNode(String id) {
		return contentMap.get(id);
	}

	public static boolean hasNode(String id) {
		return contentMap.containsKey(id);
	}

	// whether a song of the tree is this file
	public static boolean hasFile(String fullPath) {
		// Iterating a Hashtable's values is not atomic. The scan therefore holds the table's own
		// lock, which put and get also take, so addNode cannot change the table mid-loop.
		synchronized (contentMap) {
			for (DLNAContentNode node : contentMap.values()) {
				if (fullPath.equals(node.getFullPath())) {
					return true;
				}
			}
		}
		return false;
	}

	public static void addNode(String id, DLNAContentNode node) {
		// An existing id is replaced. The node is not linked into its parent container here.
		contentMap.put(id, node);
	}
}
