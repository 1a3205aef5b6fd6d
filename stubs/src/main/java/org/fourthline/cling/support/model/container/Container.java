// Stand-in for Cling's Container, on jUPnP's DIDLObject, built through jUPnP's Container.
package org.fourthline.cling.support.model.container;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.Item;

public class Container extends DIDLObject {
	private Integer childCount;
	private final List<Container> containers = new ArrayList<Container>();
	private final List<Item> items = new ArrayList<Item>();

	public Container() {
		this(new org.jupnp.support.model.container.Container());
	}

	public Container(String id, String parentID, String title, String creator, DIDLObject.Class clazz, Integer childCount) {
		this(new org.jupnp.support.model.container.Container(id, parentID, title, creator, clazz, childCount));
	}

	/** A copy of a container that jUPnP made or parsed (its children are not copied). */
	public Container(org.jupnp.support.model.container.Container container) {
		super(container);
		childCount = container.getChildCount();
	}

	public Integer getChildCount() {
		return childCount;
	}

	public void setChildCount(Integer childCount) {
		this.childCount = childCount;
	}

	public Container addContainer(Container container) {
		containers.add(container);
		return this;
	}

	public List<Container> getContainers() {
		return containers;
	}

	public Container addItem(Item item) {
		items.add(item);
		return this;
	}

	public List<Item> getItems() {
		return items;
	}
}
