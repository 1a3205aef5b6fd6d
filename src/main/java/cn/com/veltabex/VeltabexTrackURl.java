/*
 * Holds a track's stream location together with its MIME type.
 */
package cn.com.veltabex;

/**
 * Where a track streams from, and its type.
 */
public class VeltabexTrackURl {
	public String url;
	public String mime_type;
}
