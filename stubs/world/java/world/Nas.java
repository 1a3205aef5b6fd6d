package world;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.util.MimeType;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in NAS, not a real one: a UPnP MediaServer in the world's jUPnP service. Its ContentDirectory lists the
 * audio files of stubs/media (media.txt) as a tree, Albums and Artists, each holding containers of music tracks,
 * and the world serves the files over HTTP on port 80 under /nas/ (Range requests too). Its name and UDN are in
 * data/nas/nas.properties.
 */
final class Nas {

	static final File MEDIA = new File(System.getProperty("world.media", "stubs/media"));

	/** Every object by id, and the children of each container in the order listed. */
	private static final Map<String, DIDLObject> objects = new HashMap<>();
	private static final Map<String, List<DIDLObject>> children = new HashMap<>();
	/** The files that /nas/ serves, by name, with their MIME types. */
	private static final Map<String, String> files = new HashMap<>();

	private Nas() {
	}

	static void start() throws Exception {
		Registry registry = Upnp.service().getRegistry();
		Properties conf = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(World.data("nas/nas.properties")), StandardCharsets.UTF_8)) {
			conf.load(in);
		}
		String base = "http://" + Upnp.host() + "/nas/";
		add(container("0", "-1", conf.getProperty("name"), "object.container"));
		add(container("albums", "0", "Albums", "object.container"));
		add(container("artists", "0", "Artists", "object.container"));
		Map<String, String> artists = new LinkedHashMap<>();
		for (String line : Files.readAllLines(new File(MEDIA, "media.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isBlank())
				continue;
			// id, file, title, artist, album, album id, duration (ms), mime type, genre
			String[] f = line.split("\t");
			files.put(f[1], f[7]);
			String album = "album-" + f[5];
			if (!objects.containsKey(album))
				add(container(album, "albums", f[4], "object.container.album.musicAlbum"));
			if (!artists.containsKey(f[3])) {
				artists.put(f[3], "artist-" + (artists.size() + 1));
				add(container(artists.get(f[3]), "artists", f[3], "object.container.person.musicArtist"));
			}
			for (String parent : new String[] { album, artists.get(f[3]) }) {
				Res res = new Res(MimeType.valueOf(f[7]), new File(MEDIA, f[1]).length(), base + f[1]);
				res.setDuration(ModelUtil.toTimeString(Long.parseLong(f[6]) / 1000) + "." + String.format("%03d", Long.parseLong(f[6]) % 1000));
				MusicTrack track = new MusicTrack(parent + "/" + f[0], parent, f[2], f[3], f[4], new PersonWithRole(f[3], "Performer"), res);
				track.setGenres(new String[] { f[8] });
				add(track);
			}
		}
		World.http(80).createContext("/nas/", Nas::serve);

		ContentDirectory directory = new ContentDirectory();
		LocalService<ContentDirectory> service = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
		service.setManager(new DefaultServiceManager<ContentDirectory>(service, ContentDirectory.class) {
			@Override
			protected ContentDirectory createServiceInstance() {
				return directory;
			}
		});
		LocalDevice device = new LocalDevice(new DeviceIdentity(new UDN(conf.getProperty("udn"))), new UDADeviceType("MediaServer", 1),
				new DeviceDetails(conf.getProperty("name"), new ManufacturerDetails("World stand-in"), new ModelDetails("NAS stand-in")),
				service);
		registry.addDevice(device);
	}

	private static Container container(String id, String parent, String title, String type) {
		Container c = new Container(id, parent, title, "NAS", new DIDLObject.Class(type), 0);
		c.setRestricted(true);
		return c;
	}

	private static void add(DIDLObject object) {
		objects.put(object.getId(), object);
		children.put(object.getId(), new ArrayList<>());
		List<DIDLObject> siblings = children.get(object.getParentID());
		if (siblings != null) {
			siblings.add(object);
			Container parent = (Container) objects.get(object.getParentID());
			parent.setChildCount(siblings.size());
		}
	}

	public static final class ContentDirectory extends AbstractContentDirectoryService {

		public ContentDirectory() {
			super(new ArrayList<>(), List.of("dc:title"));
		}

		@Override
		public BrowseResult browse(String id, BrowseFlag flag, String filter, long first, long count, SortCriterion[] orderBy)
				throws ContentDirectoryException {
			DIDLObject object = objects.get(id);
			if (object == null)
				throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, id);
			List<DIDLObject> list = new ArrayList<>();
			if (flag == BrowseFlag.METADATA) {
				list.add(object);
			} else {
				list.addAll(children.get(id));
				for (SortCriterion by : orderBy == null ? new SortCriterion[0] : orderBy) {
					if (!by.getPropertyName().equals("dc:title"))
						throw new ContentDirectoryException(ContentDirectoryErrorCode.UNSUPPORTED_SORT_CRITERIA, by.toString());
					Comparator<DIDLObject> byTitle = Comparator.comparing(DIDLObject::getTitle);
					list.sort(by.isAscending() ? byTitle : byTitle.reversed());
				}
			}
			int total = list.size();
			int from = (int) Math.min(first, total);
			int to = count == 0 ? total : (int) Math.min(total, from + count);
			DIDLContent didl = new DIDLContent();
			for (DIDLObject o : list.subList(from, to)) {
				if (o instanceof Container)
					didl.addContainer((Container) o);
				else
					didl.addItem((MusicTrack) o);
			}
			try {
				return new BrowseResult(new DIDLParser().generate(didl), to - from, total);
			} catch (Exception e) {
				throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
			}
		}
	}

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	/** GET or HEAD /nas/<file>: the whole file, or the one byte range asked for (206). */
	private static void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/nas/".length());
		String mime = files.get(name);
		if (mime == null) {
			World.send(exchange, 404, null, null);
			return;
		}
		File file = new File(MEDIA, name);
		long size = file.length(), start = 0, end = size - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				start = Math.max(0, size - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start > end) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				World.send(exchange, 416, null, new byte[0]);
				return;
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		exchange.getResponseHeaders().set("Content-Type", mime);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head ? -1 : end - start + 1);
		if (head) {
			exchange.close();
			return;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[8192];
			for (long left = end - start + 1; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}
}
