/*
 * Pairs an object id with either a library Container or an Item. Whichever constructor ran fixes
 * isItem, and the other reference stays null, as does fullPath for a container.
 */
package cn.com.valrera.wifimusic.upnp;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * One entry of the media server's content tree: a container, or an item with the full path of
 * its file.
 */
public class DLNAContentNode {
	private String id;
	private Container container;
	private Item item;
	private String fullPath;
	private boolean isItem;

	public DLNAContentNode(String id, Container container) {
		this.id = id;
		this.container = container;
		this.isItem = false;
	}

	/**
	 * fullPath is the path that hasFile matches and that the HTTP server looks up for /audio-item-
	 * requests.
	 */
	public DLNAContentNode(String id, Item item, String fullPath) {
		this.id = id;
		this.item = item;
		this.fullPath = fullPath;
		this.isItem = true;
	}

	public String getId() {
		return id;
	}

	public Container getContainer() {
		return container;
	}

	public Item getItem() {
		return item;
	}

	public String getFullPath() {
		return fullPath;
	}

	public boolean isItem() {
		return isItem;
	}
}
