/*
 * Plays My Music songs and a SHOUTcast station on the speaker and checks that the app's controls
 * reach it and that its screens follow the speaker's state. playFirstSong sets the shared fields
 * speaker, list and songs, which the tests and ask() rely on afterwards; ask() sends a UPnP action
 * to the speaker and returns its output arguments by name. The speaker's state is read through
 * user.renderer(), a list of current URI and transport state, and through the position field of
 * the speaker's device object.
 */
package cn.com.valrera.wifimusic.activity;

import static cn.com.valrera.wifimusic.AppUser.drawn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.ModelUtil;
import org.robolectric.RobolectricTestRunner;

import android.view.KeyEvent;
import android.widget.ListView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

@RunWith(RobolectricTestRunner.class)
public class SpeakerPlayTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * Set by playFirstSong or by the station test; ask() and the position waits need it set first.
	 */
	private DLNAPlayerDevice speaker;
	private DLNAPlayListActivity list;
	private ListView songs;

	/**
	 * My Music on the speaker. It is given the phone's URL of the song and plays it, which it
	 * can only once it has fetched the file from the phone (a Range request); pause and play, seek, volume and mute
	 * reach it; the next song follows near the end of one; the screens follow the speaker's own events.
	 */
	@Test
	public void playsMyMusicOnTheSpeaker() throws Exception {
		// The second row is read now, so later waits can compare against its URI and title.
		DLNAMusicItem first = playFirstSong(), second = (DLNAMusicItem) songs.getItemAtPosition(1);
		// The speaker is given a URL on the phone's own media server built from the item's
		// mediaID, so mediaID 7 gives audio-item-7.wav.
		assertEquals("http://10.77.0.1:8192/audio-item-" + first.mediaID + ".wav", first.uri);
		user.waitUntil("the play bar showing pause", () -> drawn(list.findViewById(R.id.playlist_playbar_button_play)) == R.drawable.playbar_pause);

		// The play bar's one button toggles; pressed while playing it pauses.
		user.click(list.findViewById(R.id.playlist_playbar_button_play));
		user.waitUntil("the speaker paused", () -> "PAUSED_PLAYBACK".equals(user.renderer().get(1)));
		user.waitUntil("the play bar showing play", () -> drawn(list.findViewById(R.id.playlist_playbar_button_play)) == R.drawable.playbar_play);

		user.click(list.findViewById(R.id.playlist_playbar_layout));
		DLNAPlayerActivity player = user.next(DLNAPlayerActivity.class);
		// Dragging the seek bar to 2 must seek the speaker to second 2; fromTimeString turns the
		// H:MM:SS RelTime into seconds.
		user.drag(player.findViewById(R.id.player_seebar_position), 2);
		user.waitUntil("the speaker at 2 s", () -> ModelUtil.fromTimeString(ask("AVTransport", "GetPositionInfo").get("RelTime")) == 2);
		// The volume bar's value, 60, must become the speaker's CurrentVolume.
		user.drag(player.findViewById(R.id.player_seebar_volume), 60);
		user.waitUntil("the speaker's volume 60", () -> "60".equals(ask("RenderingControl", "GetVolume").get("CurrentVolume")));
		user.click(player.findViewById(R.id.player_button_mute));
		user.waitUntil("the speaker muted", () -> "1".equals(ask("RenderingControl", "GetMute").get("CurrentMute")));
		user.waitUntil("the mute button showing muted", () -> drawn(player.findViewById(R.id.player_button_mute)) == R.drawable.player_mute);

		// Resuming lets the first song run on; the next wait covers the move to the second song
		// near its end.
		user.click(player.findViewById(R.id.player_button_play));
		user.waitUntil("the player showing pause", () -> drawn(player.findViewById(R.id.player_button_play)) == R.drawable.player_pause);
		user.waitUntil("the speaker playing the second song", () -> List.of(second.uri, "PLAYING").equals(user.renderer()));
		user.waitUntil("the player showing the second song", () -> user.texts(player).contains(second.title));

		ask("AVTransport", "Pause"); // another control point pauses the speaker
		// The play button must change from the speaker's own event alone, since the app sent
		// nothing.
		user.waitUntil("the player showing play", () -> drawn(player.findViewById(R.id.player_button_play)) == R.drawable.player_play);
	}

	/**
	 * The speaker's STOPPED event (the only sign of a song's end off the player screen): stopped before half the song
	 * the app leaves it stopped; at the end of the song the next one follows.
	 */
	@Test
	public void aSongStoppedEarlyStaysStoppedOneEndedIsFollowedByTheNext() throws Exception {
		DLNAMusicItem first = playFirstSong(), second = (DLNAMusicItem) songs.getItemAtPosition(1);
		// A position of at least 1 second means playback has really started, and the stop below
		// still comes well before half the song.
		user.waitUntil("the play bar showing pause a second in", () -> speaker.position >= 1
				&& drawn(list.findViewById(R.id.playlist_playbar_button_play)) == R.drawable.playbar_pause);
		ask("AVTransport", "Stop"); // another control point stops the speaker
		user.waitUntil("the play bar showing play", () -> drawn(list.findViewById(R.id.playlist_playbar_button_play)) == R.drawable.playbar_play);
		assertFalse(list.isShowingWaitingDialog()); // no next song on its way
		// The speaker keeps the first song, just stopped.
		assertEquals(List.of(first.uri, "STOPPED"), user.renderer());

		// Play restarts the first song; when it ends, the speaker's STOPPED event leads the app on
		// to the second.
		user.click(list.findViewById(R.id.playlist_playbar_button_play));
		user.waitUntil("the speaker playing the first song again", () -> List.of(first.uri, "PLAYING").equals(user.renderer()));
		user.waitUntil("the speaker playing the second song", () -> List.of(second.uri, "PLAYING").equals(user.renderer()));
	}

	/**
	 * On the player screen, after a volume key (which reaches the speaker), the next song follows near the end of
	 * the first song and of the second too, before the speaker has played it to its end.
	 */
	@Test
	public void afterAVolumeKeyTheNextSongFollowsNearTheEndOfEachSong() throws Exception {
		playFirstSong();
		DLNAMusicItem second = (DLNAMusicItem) songs.getItemAtPosition(1), third = (DLNAMusicItem) songs.getItemAtPosition(2);
		user.waitUntil("the play bar showing pause", () -> drawn(list.findViewById(R.id.playlist_playbar_button_play)) == R.drawable.playbar_pause);
		user.click(list.findViewById(R.id.playlist_playbar_layout));
		DLNAPlayerActivity player = user.next(DLNAPlayerActivity.class);
		// onKeyDown is called directly on the player screen rather than dispatched through a
		// window.
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// One volume key step is expected to add 6 to the speaker's starting volume from the
		// world's properties, so 30 would become 36.
		int louder = Integer.parseInt(AppUser.world("speaker/speaker.properties").getProperty("volume")) + 6;
		user.waitUntil("the speaker louder", () -> String.valueOf(louder).equals(ask("RenderingControl", "GetVolume").get("CurrentVolume")));
		// A one-item array, so the lambda below can update it.
		long[] furthest = { 0 };
		user.waitUntil("the speaker playing the third song", () -> {
			Map<String, String> at = ask("AVTransport", "GetPositionInfo");
			// The furthest position is noted only while the second song is the speaker's track.
			if (second.uri.equals(at.get("TrackURI")))
				furthest[0] = Math.max(furthest[0], ModelUtil.fromTimeString(at.get("RelTime")));
			return List.of(third.uri, "PLAYING").equals(user.renderer());
		});
		// The second song must be left more than 2 seconds before its end, so the app moved on by
		// itself; with a duration of 10 s, furthest must be under 8.
		assertTrue("the second song played to " + furthest[0] + " s", furthest[0] < second.duration - 2);
	}

	/** A SHOUTcast station, of no known length, plays on while the player screen is open. */
	@Test
	public void aStationPlaysOnWithThePlayerScreenOpen() throws Exception {
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 1); // Net radio
		user.clickItem(library.gridview, 7); // SHOUTcast search
		list = user.next(DLNAPlayListActivity.class);
		user.waitUntil("the search popup", () -> user.popup() != null && user.popup().isShowing());
		user.edit("radio");
		// Three stations, the same search results RadioTest expects.
		user.waitUntil("stations found", () -> list.mCurSongsArray.size() == 3);
		user.choosePlayer(list.findViewById(R.id.playlist_nav_button_player), 1);
		// After choosePlayer the current device object is the speaker; it is stored so its
		// position can be watched.
		speaker = (DLNAPlayerDevice) user.app.getCurrentDeviceObject(false);
		user.clickItem(list.mListView, 0);
		user.waitUntil("the speaker playing the station", () -> "PLAYING".equals(user.renderer().get(1)));
		// The station's URI is kept as the speaker reports it, whatever form it has.
		String station = user.renderer().get(0);
		user.waitUntil("the play bar showing pause", () -> drawn(list.findViewById(R.id.playlist_playbar_button_play)) == R.drawable.playbar_pause);
		user.click(list.findViewById(R.id.playlist_playbar_layout));
		user.next(DLNAPlayerActivity.class);
		// Position when the player screen opened; the wait then needs 4 more seconds of the same
		// station playing, so the screen neither stops nor replaces a stream of no known length.
		int opened = speaker.position;
		user.waitUntil("the station 4 s on", () -> List.of(station, "PLAYING").equals(user.renderer()) && speaker.position >= opened + 4);
	}

	/** Opens My Music's songs, chooses the speaker in the Player popup and plays the first song. */
	private DLNAMusicItem playFirstSong() throws Exception {
		// user.songs opens My Music's song list from the library.
		list = user.songs(user.start());
		user.choosePlayer(list.findViewById(R.id.playlist_nav_button_player), 1);
		speaker = (DLNAPlayerDevice) user.app.getCurrentDeviceObject(false);
		songs = list.findViewById(R.id.playlist_listview);
		DLNAMusicItem first = (DLNAMusicItem) songs.getItemAtPosition(0);
		user.clickItem(songs, 0);
		// Returns only once the speaker plays the first song, so callers start from a playing
		// speaker.
		user.waitUntil("the speaker playing the first song", () -> List.of(first.uri, "PLAYING").equals(user.renderer()));
		return first;
	}

	private Map<String, String> ask(String service, String action) {
		// Returns the action's output arguments, for example RelTime from GetPositionInfo.
		return user.invoke(speaker, service, action);
	}
}
