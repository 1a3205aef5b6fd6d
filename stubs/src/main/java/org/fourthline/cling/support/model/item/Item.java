// Stand-in for Cling's Item, on jUPnP's DIDLObject; a copy of jUPnP's org.jupnp.support.model.item.Item.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.DIDLObject;

public class Item extends DIDLObject {

	/** A copy of an item that jUPnP made or parsed. */
	public Item(org.jupnp.support.model.item.Item item) {
		super(item);
	}
}
