package cn.com.valrera.wifimusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.ModelUtil;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;
import android.widget.SeekBar;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

@RunWith(RobolectricTestRunner.class)
public class SpeakerPlayTest {

	@Rule
	public final AppUser user = new AppUser();

	private DLNAPlayerDevice speaker;
	private DLNAPlayListActivity list;
	private ListView songs;

	/**
	 * J4 (and issue 6's fetch): My Music on the speaker. It is given the phone's URL of the song and plays it, which it
	 * can only once it has fetched the file from the phone (a Range request); pause and play, seek, volume and mute
	 * reach it; the next song follows near the end of one; the screens follow the speaker's own events.
	 */
	@Test
	public void playsMyMusicOnTheSpeaker() throws Exception {
		DLNAMusicItem first = playFirstSong(), second = (DLNAMusicItem) songs.getItemAtPosition(1);
		assertEquals("http://10.77.0.1:8192/audio-item-" + first.mediaID + ".wav", first.uri);
		user.waitUntil("the play bar showing pause", () -> icon(list, R.id.playlist_playbar_button_play) == R.drawable.playbar_pause);

		user.click(list.findViewById(R.id.playlist_playbar_button_play));
		user.waitUntil("the speaker paused", () -> "PAUSED_PLAYBACK".equals(state()));
		user.waitUntil("the play bar showing play", () -> icon(list, R.id.playlist_playbar_button_play) == R.drawable.playbar_play);

		user.click(list.findViewById(R.id.playlist_playbar_layout));
		DLNAPlayerActivity player = user.next(DLNAPlayerActivity.class);
		drag(player.findViewById(R.id.player_seebar_position), 2);
		user.waitUntil("the speaker at 2 s", () -> ModelUtil.fromTimeString(ask("AVTransport", "GetPositionInfo").get("RelTime")) == 2);
		drag(player.findViewById(R.id.player_seebar_volume), 60);
		user.waitUntil("the speaker's volume 60", () -> "60".equals(ask("RenderingControl", "GetVolume").get("CurrentVolume")));
		user.click(player.findViewById(R.id.player_button_mute));
		user.waitUntil("the speaker muted", () -> "1".equals(ask("RenderingControl", "GetMute").get("CurrentMute")));
		user.waitUntil("the mute button showing muted", () -> icon(player, R.id.player_button_mute) == R.drawable.player_mute);

		user.click(player.findViewById(R.id.player_button_play));
		user.waitUntil("the player showing pause", () -> icon(player, R.id.player_button_play) == R.drawable.player_pause);
		user.waitUntil("the speaker playing the second song", () -> "PLAYING".equals(state()) && second.uri.equals(uri()));
		user.waitUntil("the player showing the second song", () -> user.texts(player).contains(second.title));

		ask("AVTransport", "Pause"); // another control point pauses the speaker
		user.waitUntil("the player showing play", () -> icon(player, R.id.player_button_play) == R.drawable.player_play);
	}

	/**
	 * The speaker's STOPPED event (the only sign of a song's end off the player screen): stopped before half the song
	 * the app leaves it stopped; at the end of the song the next one follows.
	 */
	@Test
	public void aSongStoppedEarlyStaysStoppedOneEndedIsFollowedByTheNext() throws Exception {
		DLNAMusicItem first = playFirstSong(), second = (DLNAMusicItem) songs.getItemAtPosition(1);
		user.waitUntil("the play bar showing pause a second in", () -> speaker.position >= 1
				&& icon(list, R.id.playlist_playbar_button_play) == R.drawable.playbar_pause);
		ask("AVTransport", "Stop"); // another control point stops the speaker
		user.waitUntil("the play bar showing play", () -> icon(list, R.id.playlist_playbar_button_play) == R.drawable.playbar_play);
		assertFalse(list.isShowingWaitingDialog()); // no next song on its way
		assertEquals("STOPPED", state());
		assertEquals(first.uri, uri());

		user.click(list.findViewById(R.id.playlist_playbar_button_play));
		user.waitUntil("the speaker playing the first song again", () -> "PLAYING".equals(state()) && first.uri.equals(uri()));
		user.waitUntil("the speaker playing the second song", () -> "PLAYING".equals(state()) && second.uri.equals(uri()));
	}

	/** Opens My Music's songs, chooses the speaker in the Player popup and plays the first song. */
	private DLNAMusicItem playFirstSong() throws Exception {
		DLNALibraryActivity library = user.start();
		user.waitUntil("the speaker found", () -> !user.app.playerDeviceArray.isEmpty());
		speaker = user.app.playerDeviceArray.get(0);
		user.clickItem(library.gridview, 0); // My Music
		user.clickItem(library.gridview, 0); // its songs
		list = user.next(DLNAPlayListActivity.class);
		user.click(list.findViewById(R.id.playlist_nav_button_player));
		user.clickPopupRow(1);
		songs = list.findViewById(R.id.playlist_listview);
		DLNAMusicItem first = (DLNAMusicItem) songs.getItemAtPosition(0);
		user.clickItem(songs, 0);
		user.waitUntil("the speaker playing the first song", () -> "PLAYING".equals(state()) && first.uri.equals(uri()));
		return first;
	}

	private String state() {
		return ask("AVTransport", "GetTransportInfo").get("CurrentTransportState");
	}

	private String uri() {
		return ask("AVTransport", "GetMediaInfo").get("CurrentURI");
	}

	private java.util.Map<String, String> ask(String service, String action) {
		return user.invoke(speaker, service, action);
	}

	private static int icon(Activity screen, int id) {
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Drags a seek bar to a value and lets go, as a finger does. */
	private void drag(SeekBar bar, int value) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(value);
		listener.onProgressChanged(bar, value, true);
		listener.onStopTrackingTouch(bar);
		user.idle();
	}
}
