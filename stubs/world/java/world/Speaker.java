package world;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.async.SendingNotificationByebye;
import org.jupnp.registry.Registry;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

/**
 * Stand-in for the maker's Wi-Fi speaker, not the real device. It is a UPnP MediaRenderer (AVTransport and
 * RenderingControl, see SpeakerPlayer) in the world's jUPnP service, and it answers the speaker's UDP protocol on
 * port 40088: frames as upgrade/DLNAValreraProtocol builds them, replies as WiFiMusicApp.onUdpReceiveData reads
 * them. Its starting state is data/speaker/speaker.properties, its routers data/speaker/routers.txt; from then on
 * the state lives in this process.
 */
final class Speaker {

	static final int UDP_PORT = 40088;

	private static final int OK = 0, INVALID_CMD = 1, INVALID_PARAM = 2, ERROR_CHECKSUM = 3;
	private static final byte QUERY = (byte) 0x80, SET = 0x08;

	private static Properties conf;
	private static String name;
	private static String version;
	private static int mode;
	private static int identifier;
	private static byte status;
	/** When the sleep timer runs out (System.currentTimeMillis()), or 0 when none is set. */
	private static long timerEnd;
	private static final List<String[]> routers = new ArrayList<>();

	private static SpeakerPlayer.Transport transport;
	private static LastChangeAwareServiceManager<SpeakerPlayer.Transport> transportManager;
	private static LastChangeAwareServiceManager<SpeakerPlayer.Volume> volumeManager;
	private static LocalDevice device;

	private Speaker() {
	}

	static void start() throws Exception {
		Registry registry = Upnp.service().getRegistry();
		conf = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(World.data("speaker/speaker.properties")), StandardCharsets.UTF_8)) {
			conf.load(in);
		}
		name = conf.getProperty("name");
		version = conf.getProperty("version");
		mode = Integer.parseInt(conf.getProperty("mode"));
		identifier = Integer.parseInt(conf.getProperty("identifier"));
		status = Byte.parseByte(conf.getProperty("status"));
		// The routers the speaker reports come only from this file, one SSID and password per line
		// split at the first tab; no radio scan is made, where a real speaker lists the networks
		// it hears.
		for (String line : Files.readAllLines(World.data("speaker/routers.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.contains("\t"))
				routers.add(line.split("\t", 2));
		}

		transport = new SpeakerPlayer.Transport(new AVTransportLastChangeParser() {
			@Override
			protected javax.xml.transform.Source[] getSchemaSources() {
				return null;
			}
		});
		SpeakerPlayer.Volume volume = new SpeakerPlayer.Volume(new RenderingControlLastChangeParser() {
			@Override
			protected javax.xml.transform.Source[] getSchemaSources() {
				return null;
			}
		}, Integer.parseInt(conf.getProperty("volume")));
		AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
		LocalService<SpeakerPlayer.Transport> avTransport = binder.read(SpeakerPlayer.Transport.class);
		transportManager = new LastChangeAwareServiceManager<SpeakerPlayer.Transport>(avTransport, transport.parser) {
			@Override
			protected SpeakerPlayer.Transport createServiceInstance() {
				return transport;
			}
		};
		avTransport.setManager(transportManager);
		LocalService<SpeakerPlayer.Volume> renderingControl = binder.read(SpeakerPlayer.Volume.class);
		volumeManager = new LastChangeAwareServiceManager<SpeakerPlayer.Volume>(renderingControl, volume.parser) {
			@Override
			protected SpeakerPlayer.Volume createServiceInstance() {
				return volume;
			}
		};
		renderingControl.setManager(volumeManager);
		// The details are asked for on each description request, so a rename shows in the next one.
		device = new LocalDevice(new DeviceIdentity(new UDN(conf.getProperty("udn"))), new UDADeviceType("MediaRenderer", 1),
				info -> new DeviceDetails(name(), new ManufacturerDetails("World stand-in"),
						new ModelDetails("Wi-Fi speaker stand-in", "Not the maker's speaker", version())),
				null, new LocalService[] { avTransport, renderingControl });
		registry.addDevice(device);

		// One clock for the track's end, the sleep timer and the LastChange events. It fires at most once per 250 ms,
		// above jUPnP's 200 ms moderation of LastChange, which drops (not delays) a sooner event.
		ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "speaker-clock");
			t.setDaemon(true);
			return t;
		});
		ticker.scheduleWithFixedDelay(() -> {
			try {
				transport.tick();
				synchronized (Speaker.class) {
					if (timerEnd != 0 && System.currentTimeMillis() >= timerEnd)
						setStatus((byte) 0);
				}
				transportManager.fireLastChange();
				volumeManager.fireLastChange();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}, 250, 250, TimeUnit.MILLISECONDS);

		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(UDP_PORT));
		Thread udp = new Thread(() -> {
			byte[] buf = new byte[256];
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					socket.receive(packet);
					answer(socket, Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "speaker-udp");
		udp.setDaemon(true);
		udp.start();
	}

	static synchronized String name() {
		return name;
	}

	static synchronized String version() {
		return version;
	}

	/** Power: off stops playback and clears the sleep timer. */
	private static synchronized void setStatus(byte on) {
		status = on;
		if (on == 0) {
			timerEnd = 0;
			transport.powerOff();
		}
	}

	/** Answers one request frame (sent to the source, as the app listens on the port it sends from). */
	private static void answer(DatagramSocket socket, byte[] f, SocketAddress to) throws Exception {
		if (f.length < 10)
			return;
		int cmd = (f[0] & 0xff) << 8 | f[1] & 0xff;
		byte seq = f[2];
		int len = f[8] & 0xff;
		if (9 + len + 1 > f.length) {
			send(socket, to, cmd, seq, INVALID_PARAM, null);
			return;
		}
		byte[] data = Arrays.copyOfRange(f, 9, 9 + len);
		if (f[9 + len] != checksum(data)) {
			send(socket, to, cmd, seq, ERROR_CHECKSUM, null);
			return;
		}
		synchronized (Speaker.class) {
			switch (cmd) {
			case 6: // power: query {0x80} -> {status}; set {0x08, 0|1}
				if (len >= 1 && data[0] == QUERY) {
					send(socket, to, cmd, seq, OK, new byte[] { status });
				} else if (len >= 2 && data[0] == SET && (data[1] == 0 || data[1] == 1)) {
					setStatus(data[1]);
					send(socket, to, cmd, seq, OK, null);
				} else {
					send(socket, to, cmd, seq, INVALID_PARAM, null);
				}
				break;
			case 14: // rename: {0x08, length, GBK name}; the UPnP friendly name follows
				if (len >= 3 && data[0] == SET && (data[1] & 0xff) > 0 && 2 + (data[1] & 0xff) <= len) {
					name = new String(data, 2, data[1] & 0xff, Charset.forName("GBK"));
					send(socket, to, cmd, seq, OK, null);
					new Thread(Speaker::readvertise, "speaker-rename").start();
				} else {
					send(socket, to, cmd, seq, INVALID_PARAM, null);
				}
				break;
			case 17: // firmware version -> {length, ASCII}
				byte[] v = version.getBytes(StandardCharsets.US_ASCII);
				byte[] reply = new byte[1 + v.length];
				reply[0] = (byte) v.length;
				System.arraycopy(v, 0, reply, 1, v.length);
				send(socket, to, cmd, seq, OK, reply);
				break;
			case 23: // sleep timer: query {0x80} -> {0, h, m, s} (h 0xFF: none); set {0x08, 0, h, m, s}
				if (len >= 1 && data[0] == QUERY) {
					long left = timerEnd == 0 ? -1 : (timerEnd - System.currentTimeMillis() + 999) / 1000;
					send(socket, to, cmd, seq, OK, left < 0 ? new byte[] { 0, (byte) 0xFF, 0, 0 }
							: new byte[] { 0, (byte) Math.min(left / 3600, 254), (byte) (left % 3600 / 60), (byte) (left % 60) });
				} else if (len >= 4 && data[0] == SET) {
					long seconds = (data[2] & 0xff) * 3600L + (data[3] & 0xff) * 60L + (len >= 5 ? data[4] & 0xff : 0);
					if (seconds > 0 && status == 1) {
						timerEnd = System.currentTimeMillis() + seconds * 1000;
						send(socket, to, cmd, seq, OK, null);
					} else {
						send(socket, to, cmd, seq, INVALID_PARAM, null);
					}
				} else {
					send(socket, to, cmd, seq, INVALID_PARAM, null);
				}
				break;
			case 26: // cancel the sleep timer
				timerEnd = 0;
				send(socket, to, cmd, seq, OK, null);
				break;
			case 24: // upgrade: [ip length][ip][port high][port low][path length][path]
				upgrade(socket, to, seq, data);
				break;
			case 29: // pairing: how many routers it sees, or -1 (access-point mode) when none
				send(socket, to, cmd, seq, OK, new byte[] { (byte) (routers.isEmpty() ? -1 : routers.size()) });
				break;
			case 30: // router name {i} (from 1) -> {i, length, name}
				if (len >= 1 && data[0] >= 1 && data[0] <= routers.size()) {
					byte[] ssid = routers.get(data[0] - 1)[0].getBytes(StandardCharsets.UTF_8);
					byte[] answer = new byte[2 + ssid.length];
					answer[0] = data[0];
					answer[1] = (byte) ssid.length;
					System.arraycopy(ssid, 0, answer, 2, ssid.length);
					send(socket, to, cmd, seq, OK, answer);
				} else {
					send(socket, to, cmd, seq, INVALID_PARAM, null);
				}
				break;
			case 31: // connect: [length][SSID][length][password] -> {0} joined, {1} refused
				String[] request = fields(data, 2);
				if (request == null) {
					send(socket, to, cmd, seq, INVALID_PARAM, null);
					break;
				}
				// No network is joined here: the reply only says whether the SSID and password
				// match a line of routers.txt, while a real speaker would go on to join that
				// router.
				boolean joined = false;
				for (String[] router : routers)
					joined |= router[0].equals(request[0]) && router[1].equals(request[1]);
				send(socket, to, cmd, seq, OK, new byte[] { (byte) (joined ? 0 : 1) });
				break;
			default:
				send(socket, to, cmd, seq, INVALID_CMD, null);
			}
		}
	}

	/**
	 * Upgrade: the stand-in fetches nothing (the address it is given is not on this LAN). It takes the new version
	 * from the update server's list entry for the file, reports progress {6, percent}, then {7} and runs the new
	 * version. 2, 3 and 5 are failures to the app: 2 for a malformed request, 3 when off, 5 for an unknown file.
	 */
	private static void upgrade(DatagramSocket socket, SocketAddress to, byte seq, byte[] data) throws Exception {
		String[] request = fields(data, 1);
		int at = request == null ? data.length : 1 + (data[0] & 0xff) + 2;
		String[] path = at >= data.length ? null : fields(Arrays.copyOfRange(data, at, data.length), 1);
		if (path == null) {
			send(socket, to, 24, seq, OK, new byte[] { 2 });
			return;
		}
		if (status != 1) {
			send(socket, to, 24, seq, OK, new byte[] { 3 });
			return;
		}
		String file = path[0].substring(path[0].lastIndexOf('/') + 1);
		String newVersion = catalogueVersion(file);
		if (newVersion == null) {
			send(socket, to, 24, seq, OK, new byte[] { 5 });
			return;
		}
		Thread flashing = new Thread(() -> {
			try {
				for (int percent = 0; percent <= 100; percent += 20) {
					send(socket, to, 24, seq, OK, new byte[] { 6, (byte) percent });
					Thread.sleep(300);
				}
				synchronized (Speaker.class) {
					version = newVersion;
				}
				send(socket, to, 24, seq, OK, new byte[] { 7 });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "speaker-upgrade");
		flashing.setDaemon(true);
		flashing.start();
	}

	/** The version of the update list's entry (data/<catalogue>) whose fileName is this file, or null. */
	private static String catalogueVersion(String file) throws Exception {
		File catalogue = World.data(conf.getProperty("catalogue"));
		if (!catalogue.isFile())
			return null;
		Matcher tag = Pattern.compile("<[^>]*\\bfileName=\"" + Pattern.quote(file) + "\"[^>]*>")
				.matcher(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
		if (!tag.find())
			return null;
		Matcher v = Pattern.compile("\\bversion=\"([^\"]*)\"").matcher(tag.group());
		return v.find() ? v.group(1) : null;
	}

	/** Length-prefixed strings at the start of data, or null when they don't fit. */
	private static String[] fields(byte[] data, int count) {
		String[] out = new String[count];
		int at = 0;
		for (int i = 0; i < count; i++) {
			if (at >= data.length || at + 1 + (data[at] & 0xff) > data.length)
				return null;
			out[i] = new String(data, at + 1, data[at] & 0xff, StandardCharsets.UTF_8);
			at += 1 + (data[at] & 0xff);
		}
		return out;
	}

	/**
	 * Two seconds after a rename, one byebye and then alive again, in that order, so that control points read the new
	 * name. (The registry's own remove and add send three of each at once on two threads, where a late byebye can
	 * follow the alive and drop the speaker again.)
	 */
	private static void readvertise() {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			return;
		}
		new SendingNotificationByebye(Upnp.service(), device) {
			@Override
			protected int getBulkRepeat() {
				return 1;
			}
		}.run();
		Upnp.service().getProtocolFactory().createSendingNotificationAlive(device).run();
	}

	/**
	 * A reply frame: the command, the request's sequence number, the speaker's mode and identifier in bytes 3-4 (as
	 * the app reads them), the result in bits 1-4 of byte 6, the data length, the data and the XOR of the data.
	 * With no data it is 10 bytes long, the app's sign of an acknowledged set command.
	 */
	private static void send(DatagramSocket socket, SocketAddress to, int cmd, byte seq, int result, byte[] data) throws Exception {
		int n = data == null ? 0 : data.length;
		byte[] f = new byte[10 + n];
		f[0] = (byte) (cmd >> 8);
		f[1] = (byte) cmd;
		f[2] = seq;
		f[3] = (byte) (mode >> 4);
		f[4] = (byte) ((mode & 0xF) << 4 | identifier & 0xF);
		f[6] = (byte) (result << 1);
		f[8] = (byte) n;
		if (n > 0)
			System.arraycopy(data, 0, f, 9, n);
		f[9 + n] = checksum(data == null ? new byte[0] : data);
		socket.send(new DatagramPacket(f, f.length, to));
	}

	private static byte checksum(byte[] data) {
		byte x = 0;
		for (byte b : data)
			x ^= b;
		return x;
	}
}
