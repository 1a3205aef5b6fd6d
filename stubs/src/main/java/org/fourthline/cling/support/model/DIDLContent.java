// Stand-in for Cling's DIDLContent: the app's containers and items, to and from jUPnP's DIDLContent.
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DIDLContent {
	private final List<Container> containers = new ArrayList<Container>();
	private final List<Item> items = new ArrayList<Item>();

	public DIDLContent() {
	}

	/** The content of a DIDL-Lite document that jUPnP parsed. */
	public DIDLContent(org.jupnp.support.model.DIDLContent content) {
		for (org.jupnp.support.model.container.Container container : content.getContainers()) {
			containers.add(new Container(container));
		}
		for (org.jupnp.support.model.item.Item item : content.getItems()) {
			items.add(new Item(item));
		}
	}

	public DIDLContent addContainer(Container container) {
		containers.add(container);
		return this;
	}

	public List<Container> getContainers() {
		return containers;
	}

	public DIDLContent addItem(Item item) {
		items.add(item);
		return this;
	}

	public List<Item> getItems() {
		return items;
	}
}
