/*
 * Holds one named album list under a genre: the type sent to the server, and the albums, kept in a
 * list that starts empty.
 */
package cn.com.veltabex;

import java.util.ArrayList;
import java.util.List;

/**
 * One featured album list of a genre; type is the list the server is asked for, such as
 * "new-releases".
 */
public class VeltabexRecommendation {
	public String name;
	public String type;
	public List<VeltabexAlbum> albumList = new ArrayList<VeltabexAlbum>();
}
