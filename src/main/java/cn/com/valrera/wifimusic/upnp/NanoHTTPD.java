/*
 * Serves the media server's files over HTTP on top of the library's NanoHTTPD. The session-level
 * serve maps the URL to a path and hands it to the path-level serve. It then adds range headers to
 * whatever Response comes back, or answers 404 when there is none.
 */
package cn.com.valrera.wifimusic.upnp;

import android.os.Environment;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * NanoHTTPD (org.nanohttpd 2.3.1) as the media server needs it: serve(session) turns the request's
 * URL into a local file path for serve(uri, ...), and Response answers byte ranges.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	public NanoHTTPD(int port) {
		super(port);
	}

	/**
	 * /audio-item-<id>.<ext> becomes the track's file, /<id>.m3u the station file in WiFiMusic/,
	 * and /album/<id> is passed on as it is. Anything else, or a null from serve(uri, ...), is a
	 * 404. Header names arrive in lower case.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		String path = null;
		// Example: /audio-item-12.mp3 gives the id "audio-item-12": the leading slash is cut and
		// the extension dropped. That id must be a key of the content tree.
		if (uri.startsWith("/audio-item-")) {
			String id = uri.substring(1);
			if (id.indexOf('.') >= 0) {
				id = id.substring(0, id.indexOf('.'));
			}
			if (DLNAContentTree.hasNode(id)) {
				path = DLNAContentTree.getNode(id).getFullPath();
			}
		} else if (uri.endsWith(".m3u") && uri.lastIndexOf('/') == 0) {
			path = Environment.getExternalStorageDirectory() + "/WiFiMusic" + uri;
		} else if (uri.startsWith("/album/")) {
			path = uri;
		}

		Map<String, String> headers = session.getHeaders();
		Response r = null;
		if (path != null) {
			r = serve(path, session.getMethod(), headers, session.getParms(), new HashMap<String, String>());
		}
		if (r == null) {
			// No data and a startFrom of -1 give a body length of -1 as well.
			return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, null, 0, -1, -1, -1);
		}
		// A negative startFrom means no byte range, so the response carries neither Accept-Ranges
		// nor a 206 status.
		if (r.startFrom >= 0) {
			r.addHeader("Accept-Ranges", "bytes");
			if (headers.containsKey("range")) {
				if (r.endAt >= r.startFrom) {
					r.setStatus(Response.Status.PARTIAL_CONTENT);
					r.addHeader("Content-Range", "bytes " + r.startFrom + "-" + r.endAt + "/" + r.totalLen);
				} else {
					r.setStatus(Response.Status.RANGE_NOT_SATISFIABLE);
					r.addHeader("Content-Range", "bytes */" + r.totalLen);
				}
			}
		}
		return r;
	}

	// uri is a local file path, or /album/<id>.
	@Override
	public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms,
			Map<String, String> files) {
		return null;
	}

	public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

		/**
		 * Read by serve(session) to build Content-Range. endAt is stored already clipped to
		 * totalLen - 1.
		 */
		private long startFrom, endAt, totalLen;

		/**
		 * data has been skipped to startFrom already. With startFrom >= 0 the bytes startFrom to
		 * endAt (at most totalLen - 1) are sent, as 206 when the request asked for a range; a
		 * negative startFrom sends the whole stream, its length unknown.
		 */
		public Response(Status status, String mimeType, InputStream data, long available, long startFrom, long endAt,
				long totalLen) {
			// Example: totalLen 1000, startFrom 200, endAt 5000 clips the end to 999, so 800 bytes
			// go out. The max with 0 turns a start past the end into an empty body.
			super(status, mimeType, data,
					startFrom < 0 ? -1 : Math.max(0, Math.min(endAt, totalLen - 1) - startFrom + 1));
			this.startFrom = startFrom;
			this.endAt = Math.min(endAt, totalLen - 1);
			this.totalLen = totalLen;
		}
	}
}
