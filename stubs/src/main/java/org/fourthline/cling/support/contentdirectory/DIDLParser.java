// Stand-in for Cling's DIDLParser: the app's DIDLContent written as DIDL-Lite by jUPnP's DIDLParser.
package org.fourthline.cling.support.contentdirectory;

import java.util.ArrayList;

import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

public class DIDLParser {

	@SuppressWarnings("unchecked")
	public String generate(DIDLContent content) throws Exception {
		org.jupnp.support.model.DIDLContent didl = new org.jupnp.support.model.DIDLContent();
		for (Container c : content.getContainers()) {
			didl.addContainer(new org.jupnp.support.model.container.Container(c.getId(), c.getParentID(), c.getTitle(),
					c.getCreator(), c.isRestricted(), c.getWriteStatus(), c.getClazz(), c.getResources(), c.getProperties(),
					c.getDescMetadata(), c.getChildCount(), false, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
		}
		for (Item i : content.getItems()) {
			didl.addItem(new org.jupnp.support.model.item.Item(i.getId(), i.getParentID(), i.getTitle(), i.getCreator(),
					i.isRestricted(), i.getWriteStatus(), i.getClazz(), i.getResources(), i.getProperties(), i.getDescMetadata()));
		}
		return new org.jupnp.support.contentdirectory.DIDLParser().generate(didl);
	}
}
