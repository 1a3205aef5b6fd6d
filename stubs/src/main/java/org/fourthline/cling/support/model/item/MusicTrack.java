// Stand-in for Cling's MusicTrack, built through jUPnP's org.jupnp.support.model.item.MusicTrack.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.Res;

public class MusicTrack extends Item {

	public MusicTrack(String id, String parentID, String title, String creator, String album, PersonWithRole artist,
			Res... resource) {
		super(new org.jupnp.support.model.item.MusicTrack(id, parentID, title, creator, album, artist, resource));
	}
}
