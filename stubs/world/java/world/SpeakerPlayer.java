package world;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeParser;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.TransportStatus;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlErrorCode;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * The stand-in speaker's player, not the maker's: its AVTransport and RenderingControl services (one instance, 0).
 * Play fetches the URI it was given with a Range request and reads it as it plays; the position runs with the clock
 * up to the track's duration (the DIDL metadata's res duration, else a WAV file's own length), then the transport is
 * STOPPED. Changes go out as LastChange events, which Speaker's clock fires.
 */
final class SpeakerPlayer {

	private SpeakerPlayer() {
	}

	static final class Transport extends AbstractAVTransportService {

		final LastChangeParser parser;
		private String uri;
		private String metadata = "";
		private TransportState state = TransportState.NO_MEDIA_PRESENT;
		private TransportStatus status = TransportStatus.OK;
		/** The track's duration in ms, or -1 while unknown. */
		private long duration = -1;
		/** The position in ms at the last start, pause or seek, and when playing resumed. */
		private long position, since;
		private HttpURLConnection connection;
		/** Transport states not evented yet: each goes out in a LastChange of its own, one a tick, in order. */
		private final Deque<TransportState> transitions = new ArrayDeque<>();

		Transport(LastChangeParser parser) {
			super(new LastChange(parser));
			this.parser = parser;
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
		}

		@Override
		public synchronized void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes id) throws Exception {
			lc.setEventedValue(id, new AVTransportVariable.TransportState(state), new AVTransportVariable.TransportStatus(status),
					new AVTransportVariable.CurrentTrackDuration(time(duration)),
					new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(id)));
			if (uri != null) {
				try {
					lc.setEventedValue(id, new AVTransportVariable.AVTransportURI(URI.create(uri)),
							new AVTransportVariable.CurrentTrackURI(URI.create(uri)));
				} catch (IllegalArgumentException e) {
					// not a URI to event; the actions still report it
				}
			}
		}

		@Override
		public synchronized void setAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) throws AVTransportException {
			check(id);
			close();
			this.uri = uri;
			this.metadata = metadata == null ? "" : metadata;
			duration = metadataDuration(this.metadata);
			position = 0;
			status = TransportStatus.OK;
			appendChanges();
			setState(TransportState.STOPPED);
		}

		@Override
		public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
			check(id);
			if (state == TransportState.PAUSED_PLAYBACK) {
				since = System.currentTimeMillis();
				setState(TransportState.PLAYING);
			} else if (state == TransportState.STOPPED) {
				fetch();
				position = 0;
				since = System.currentTimeMillis();
				setState(TransportState.PLAYING);
			} else if (state != TransportState.PLAYING) {
				throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
			}
		}

		@Override
		public synchronized void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			if (state != TransportState.PLAYING)
				throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "not playing");
			position = elapsed();
			setState(TransportState.PAUSED_PLAYBACK);
		}

		@Override
		public synchronized void stop(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			halt();
		}

		@Override
		public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
			check(id);
			if (!SeekMode.REL_TIME.toString().equals(unit) && !SeekMode.ABS_TIME.toString().equals(unit))
				throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
			if (state == TransportState.NO_MEDIA_PRESENT)
				throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "no media");
			long to;
			try {
				to = ModelUtil.fromTimeString(target) * 1000;
			} catch (RuntimeException e) {
				throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
			}
			if (to < 0 || duration >= 0 && to > duration)
				throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
			position = to;
			since = System.currentTimeMillis();
		}

		@Override
		public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			if (uri == null)
				return new PositionInfo();
			String at = time(elapsed());
			return new PositionInfo(1, time(duration), metadata, uri, at, at, Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		@Override
		public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			return new TransportInfo(state, status, "1");
		}

		@Override
		public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			return uri == null ? new MediaInfo()
					: new MediaInfo(uri, metadata, new UnsignedIntegerFourBytes(1), time(duration), StorageMedium.NETWORK);
		}

		@Override
		public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
		}

		@Override
		public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) throws AVTransportException {
			check(id);
			return new TransportSettings(PlayMode.NORMAL);
		}

		@Override
		protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
			switch (state) {
			case PLAYING:
				return new TransportAction[] { TransportAction.Stop, TransportAction.Pause, TransportAction.Seek };
			case PAUSED_PLAYBACK:
				return new TransportAction[] { TransportAction.Play, TransportAction.Stop, TransportAction.Seek };
			case STOPPED:
				return new TransportAction[] { TransportAction.Play, TransportAction.Seek };
			default:
				return new TransportAction[0];
			}
		}

		@Override
		public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String uri, String metadata) throws AVTransportException {
			throw new AVTransportException(ErrorCode.OPTIONAL_ACTION, "no next track");
		}

		@Override
		public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
			throw new AVTransportException(ErrorCode.OPTIONAL_ACTION, "no recording");
		}

		@Override
		public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one track");
		}

		@Override
		public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
			throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "one track");
		}

		@Override
		public void setPlayMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
			check(id);
			if (!PlayMode.NORMAL.toString().equals(mode))
				throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, mode);
		}

		@Override
		public void setRecordQualityMode(UnsignedIntegerFourBytes id, String mode) throws AVTransportException {
			throw new AVTransportException(ErrorCode.OPTIONAL_ACTION, "no recording");
		}

		/** The clock: a track that has played its duration is over; the next transition goes out. */
		synchronized void tick() {
			if (state == TransportState.PLAYING && duration >= 0 && elapsed() >= duration)
				halt();
			if (!transitions.isEmpty())
				getLastChange().setEventedValue(getDefaultInstanceID(), new AVTransportVariable.TransportState(transitions.poll()));
		}

		/** Power off (UDP command 6 or the sleep timer). */
		synchronized void powerOff() {
			halt();
		}

		private void halt() {
			close();
			position = 0;
			if (state != TransportState.NO_MEDIA_PRESENT)
				setState(TransportState.STOPPED);
		}

		private long elapsed() {
			return position + (state == TransportState.PLAYING ? System.currentTimeMillis() - since : 0);
		}

		/** Opens the URI from its start with a Range request and reads it on as the track plays. */
		private void fetch() throws AVTransportException {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
				c.setRequestProperty("Range", "bytes=0-");
				c.setConnectTimeout(5000);
				c.setReadTimeout(10000);
				int code = c.getResponseCode();
				if (code != 200 && code != 206) {
					c.disconnect();
					throw new java.io.IOException("HTTP " + code);
				}
				InputStream in = c.getInputStream();
				byte[] head = in.readNBytes(44);
				if (duration < 0)
					duration = wavDuration(head, length(c));
				connection = c;
				Thread reader = new Thread(() -> read(c, in), "speaker-fetch");
				reader.setDaemon(true);
				reader.start();
			} catch (Exception e) {
				status = TransportStatus.ERROR_OCCURRED;
				getLastChange().setEventedValue(getDefaultInstanceID(), new AVTransportVariable.TransportStatus(status));
				throw new AVTransportException(AVTransportErrorCode.RESOURCE_NOT_FOUND, uri + ": " + e.getMessage());
			}
		}

		/** Reads the body at about 64 KB/s (a stream goes on until stopped). */
		private void read(HttpURLConnection c, InputStream in) {
			byte[] buf = new byte[4096];
			long start = System.currentTimeMillis(), total = 0;
			try (InputStream body = in) {
				for (int n; (n = body.read(buf)) > 0;) {
					total += n;
					long ahead = total * 1000 / 65536 - (System.currentTimeMillis() - start);
					if (ahead > 0)
						Thread.sleep(ahead);
					synchronized (this) {
						if (connection != c)
							return;
					}
				}
			} catch (Exception e) {
				// stopped, or the server went away: the clock still ends the track
			}
		}

		private void close() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		private void setState(TransportState s) {
			state = s;
			transitions.add(s);
			getLastChange().setEventedValue(getDefaultInstanceID(),
					new AVTransportVariable.CurrentTransportActions(getCurrentTransportActions(getDefaultInstanceID())));
		}

		private void appendChanges() {
			try {
				appendCurrentState(getLastChange(), getDefaultInstanceID());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static void check(UnsignedIntegerFourBytes id) throws AVTransportException {
			if (id.getValue() != 0)
				throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
		}
	}

	static final class Volume extends AbstractAudioRenderingControl {

		final LastChangeParser parser;
		private int volume;
		private boolean mute;

		Volume(LastChangeParser parser, int volume) {
			super(new LastChange(parser));
			this.parser = parser;
			this.volume = volume;
		}

		@Override
		public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
			return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
		}

		@Override
		protected Channel[] getCurrentChannels() {
			return new Channel[] { Channel.Master };
		}

		@Override
		public synchronized void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes id) {
			lc.setEventedValue(id, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, volume)),
					new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
		}

		@Override
		public synchronized boolean getMute(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
			check(id, channel);
			return mute;
		}

		@Override
		public synchronized void setMute(UnsignedIntegerFourBytes id, String channel, boolean mute) throws RenderingControlException {
			check(id, channel);
			this.mute = mute;
			getLastChange().setEventedValue(id, new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, mute)));
		}

		@Override
		public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
			check(id, channel);
			return new UnsignedIntegerTwoBytes(volume);
		}

		@Override
		public synchronized void setVolume(UnsignedIntegerFourBytes id, String channel, UnsignedIntegerTwoBytes volume)
				throws RenderingControlException {
			check(id, channel);
			if (volume.getValue() > 100)
				throw new RenderingControlException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "volume " + volume.getValue());
			// The volume is only stored and evented; with no sound output it changes nothing
			// audible, unlike on a real speaker.
			this.volume = volume.getValue().intValue();
			getLastChange().setEventedValue(id, new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, this.volume)));
		}

		private void check(UnsignedIntegerFourBytes id, String channel) throws RenderingControlException {
			if (id.getValue() != 0)
				throw new RenderingControlException(RenderingControlErrorCode.INVALID_INSTANCE_ID);
			getChannel(channel);
		}
	}

	/** h:mm:ss of a time in ms (0:00:00 while unknown). */
	private static String time(long ms) {
		return ModelUtil.toTimeString(Math.max(ms, 0) / 1000);
	}

	private static final Pattern DURATION = Pattern.compile("duration=\"(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?\"");

	/** The first res duration of DIDL-Lite metadata in ms, or -1. */
	static long metadataDuration(String metadata) {
		Matcher m = DURATION.matcher(metadata);
		if (!m.find())
			return -1;
		long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3))) * 1000;
		return m.group(4) == null ? ms : ms + Long.parseLong((m.group(4) + "00").substring(0, 3));
	}

	/** A PCM WAV file's length in ms from its 44-byte header and its size, or -1. */
	static long wavDuration(byte[] head, long size) {
		if (head.length < 44 || size <= 44 || !new String(head, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("RIFF")
				|| !new String(head, 8, 4, java.nio.charset.StandardCharsets.US_ASCII).equals("WAVE"))
			return -1;
		long byteRate = (head[28] & 0xff) | (head[29] & 0xff) << 8 | (head[30] & 0xff) << 16 | (long) (head[31] & 0xff) << 24;
		return byteRate <= 0 ? -1 : (size - 44) * 1000 / byteRate;
	}

	/** The whole resource's size: the total of a Content-Range, else the Content-Length (-1 when neither). */
	private static long length(HttpURLConnection c) {
		String range = c.getHeaderField("Content-Range");
		if (range != null && range.contains("/") && !range.endsWith("*"))
			return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
		return c.getContentLengthLong();
	}
}
