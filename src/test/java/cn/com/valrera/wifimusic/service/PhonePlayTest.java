/*
 * Plays songs on the phone through the app's screens and checks the result on the players
 * themselves. phone reads the service's private mMediaPlayer by reflection and player wraps it in
 * its Robolectric shadow, whose state and data source show what is playing; waitForSong waits for
 * STARTED with the row's file as source. playOnPhone or the station test must set songs and list
 * first, because waitForSong and openPlayer read them. notification rebuilds the posted
 * notification's view on each call so its buttons can be clicked.
 */
package cn.com.valrera.wifimusic.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.VlcMediaPlayer;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.valrera.wifimusic.AppUser;
import cn.com.valrera.wifimusic.PhoneHost;
import cn.com.valrera.wifimusic.R;
import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayerActivity;
import cn.com.valrera.wifimusic.global.DLNAConstant;
import cn.com.valrera.wifimusic.search.DLNASearchActivity;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;

/**
 * Playing on the phone: MediaService and MediaControl under the list, the play bar, the notification and
 * the player screen. The phone host's music volume starts at 0 (Robolectric's), as on a muted phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePlayTest {

	@Rule
	public final AppUser user = new AppUser();

	/**
	 * Set by playOnPhone, or reassigned in the station test after leaving the radio lists.
	 */
	private DLNAPlayListActivity songs;
	private ListView list;

	/** A tapped song plays on the phone, the play bar and the notification name it; a second tap pauses it. */
	@Test
	public void aTappedSongPlaysWithItsNotificationAndASecondTapPausesIt() throws Exception {
		DLNAMusicItem song = playOnPhone(0);
		// The path goes through DataSource.toDataSource so it compares in the form the shadow
		// keeps.
		assertEquals(DataSource.toDataSource(song.filePath), player().getDataSource());
		assertEquals(song.title, ((TextView) songs.findViewById(R.id.playlist_playbar_title)).getText().toString());
		assertEquals(song.title, ((TextView) notification().findViewById(R.id.title)).getText().toString());

		// A tap on the row already playing pauses it instead of starting it again.
		user.clickItem(list, 0);
		user.waitUntil("the song paused", () -> player().getState() == State.PAUSED);
		assertEquals(MediaConstant.playstatus.pause, user.app.mService.GetPlayStatus());
	}

	/** The notification's pause, next and previous buttons; in a single loop too they go to another song. */
	@Test
	public void theNotificationPausesResumesAndGoesToTheNextAndPreviousSong() throws Exception {
		// With single loop as the mode, the next and previous buttons still move to rows 1 and 0,
		// as waited for below.
		user.app.playMode = DLNAConstant.PlayMode.PM_SINGLE_LOOP; // single loop, chosen in an earlier run
		user.app.writeLocalData("PlayMode", null);
		playOnPhone(0);
		// The same notification button pauses and then resumes.
		user.click(notification().findViewById(R.id.iv_pause_lo));
		user.waitUntil("paused", () -> player().getState() == State.PAUSED);
		user.click(notification().findViewById(R.id.iv_pause_lo));
		user.waitUntil("playing again", () -> player().getState() == State.STARTED);

		user.click(notification().findViewById(R.id.iv_next_lo));
		waitForSong(1);
		// The notification's title follows the new song.
		assertEquals(((DLNAMusicItem) list.getItemAtPosition(1)).title,
				((TextView) notification().findViewById(R.id.title)).getText().toString());
		user.click(notification().findViewById(R.id.iv_previous_lo));
		waitForSong(0);
	}

	/** The player screen's seek bar, volume bar and mute button act on the phone's player and music volume. */
	@Test
	public void thePlayerScreenSeeksSetsTheVolumeAndMutesOnThePhone() throws Exception {
		playOnPhone(0);
		DLNAPlayerActivity screen = openPlayer();
		AudioManager audio = (AudioManager) user.app.getSystemService(Context.AUDIO_SERVICE);

		SeekBar position = screen.findViewById(R.id.player_seebar_position);
		user.drag(position, 6);
		// The bar counts seconds: a drag to 6 means at least 6000 ms on the phone's player.
		user.waitUntil("the seek", () -> phone().getCurrentPosition() >= 6000 && position.getProgress() >= 6);
		user.drag(screen.findViewById(R.id.player_seebar_volume), 9);
		// The volume bar's value is the music stream's volume: 9 gives 9.
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		user.click(screen.findViewById(R.id.player_button_mute));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		user.click(screen.findViewById(R.id.player_button_mute));
		// A second mute click restores the volume from before muting, 9, not a default.
		assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// A pause fades the music out, then the volume comes back for the next song.
		user.click(screen.findViewById(R.id.player_button_play));
		user.waitUntil("paused", () -> player().getState() == State.PAUSED);
		user.waitUntil("the volume back", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 9);
	}

	/**
	 * At its end a song goes on by the play mode the player screen's mode button sets: in order to the
	 * next and then stops at the list's end, in a list loop from the end to the first, at random to any, in a single
	 * loop to itself.
	 */
	@Test
	public void atItsEndASongGoesOnByThePlayMode() throws Exception {
		// Row 3 is the one before the last: a single end reaches the last row.
		playOnPhone(3);
		int last = list.getCount() - 1;
		DLNAPlayerActivity screen = openPlayer();
		toTheEnd(screen);
		waitForSong(last);
		toTheEnd(screen);
		// In order mode the last song ends with the player completed and playingSong still on the
		// last row.
		user.waitUntil("stopped at the list's end", () -> player().getState() == State.PLAYBACK_COMPLETED);
		assertEquals(last, user.app.playingSong);

		// Each click moves the mode one step: list loop, then random, then single loop.
		user.click(screen.findViewById(R.id.player_button_playmode)); // list loop
		// Play restarts the completed last song, so its end can lead to row 0.
		user.click(screen.findViewById(R.id.player_button_play));
		waitForSong(last);
		toTheEnd(screen);
		waitForSong(0);

		user.click(screen.findViewById(R.id.player_button_playmode)); // random
		toTheEnd(screen);
		// Random may pick any row, even the same one, so only a start near the beginning is
		// checked; under 5000 ms tells it from staying at the end.
		user.waitUntil("a song from its start", () -> player().getState() == State.STARTED
				&& phone().getCurrentPosition() < 5000);

		user.click(screen.findViewById(R.id.player_button_playmode)); // single loop
		int song = user.app.playingSong;
		toTheEnd(screen);
		user.waitUntil("the song again from its start", () -> player().getState() == State.STARTED
				&& phone().getCurrentPosition() < 5000);
		assertEquals(song, user.app.playingSong);
		// The chosen mode is stored under "PlayMode" in the "LocalData" preferences.
		assertEquals(DLNAConstant.PlayMode.PM_SINGLE_LOOP, user.app.getSharedPreferences("LocalData", Context.MODE_PRIVATE).getInt("PlayMode", -1));
	}

	/** The player screen and the songs' list, closed by Android rather than with Back, let go of the UPnP service. */
	@Test
	public void thePlayerAndTheListClosedByAndroidLetGoOfTheUpnpService() throws Exception {
		playOnPhone(0);
		// Counted after playback starts, before the player screen opens.
		int bound = shadowOf(user.app).getBoundServiceConnections().size();
		user.close(openPlayer());
		// Closing the player screen leaves the count as it was before the screen opened.
		assertEquals(bound, shadowOf(user.app).getBoundServiceConnections().size());
		user.close(songs);
		// Closing the list leaves one connection fewer.
		assertEquals(bound - 1, shadowOf(user.app).getBoundServiceConnections().size());
	}

	/** A song that ends while Search (a screen without the play bar) is open is followed by the next one. */
	@Test
	public void aSongEndingUnderSearchIsFollowedByTheNext() throws Exception {
		playOnPhone(0);
		user.click(songs.findViewById(R.id.test_search_Button01));
		user.next(DLNASearchActivity.class);
		// The next song starts although the open screen has no play bar.
		waitForSong(1);
		user.waitUntil("no waiting dialog left", () -> !user.app.libraryActivity.isShowingWaitingDialog());
	}

	/**
	 * The notification pauses and resumes a station that VLC plays, and a song tapped after
	 * it plays in its place.
	 */
	@Test
	public void theNotificationPausesAStationAndASongTappedThenPlays() throws Exception {
		DLNALibraryActivity library = user.start();
		user.clickItem(library.gridview, 1); // Net radio
		user.clickItem(library.gridview, 0); // Internet radio
		DLNAPlayListActivity types = user.next(DLNAPlayListActivity.class);
		// The station types arrive later, so the test waits for the Rock row before using its
		// index.
		user.waitUntil("Rock listed", () -> AppUser.titles(types.mCurSongsArray).contains("Rock"));
		DLNAPlayListActivity rock = user.open(types.mListView, AppUser.titles(types.mCurSongsArray).indexOf("Rock"),
				DLNAPlayListActivity.class, "1. Old Road Classic Rock");
		user.choosePlayer(rock.findViewById(R.id.playlist_nav_button_player), 0);
		// A station plays through the VLC player held in this private field, not through
		// mMediaPlayer.
		VlcMediaPlayer vlc = ReflectionHelpers.getField(user.app.mService.GetMediaControl(), "mVlcMediaPlayer");
		PhoneHost.stream("http://updates.example/radio/4003", 60000);
		user.clickItem(rock.mListView, 0);
		// The notification must be shown too, since its buttons are clicked next.
		user.waitUntil("the station playing", () -> vlc.isPlaying() && user.app.mService.IsnotificationShow);
		user.click(notification().findViewById(R.id.iv_pause_lo));
		user.waitUntil("paused", () -> !vlc.isPlaying() && user.app.mService.GetPlayStatus() == MediaConstant.playstatus.pause);
		user.click(notification().findViewById(R.id.iv_pause_lo));
		user.waitUntil("playing again", () -> vlc.isPlaying() && user.app.mService.GetPlayStatus() == MediaConstant.playstatus.playing);

		// Back three times to the library's top before opening My Music.
		user.click(rock.findViewById(R.id.playlist_nav_button_back));
		user.click(types.findViewById(R.id.playlist_nav_button_back));
		user.click(library.library_nav_button_back);
		// songs and list are reassigned so waitForSong reads the rows of the new list.
		songs = user.songs(library);
		list = songs.findViewById(R.id.playlist_listview);
		user.clickItem(list, 0);
		// The tapped local file now plays on mMediaPlayer in the station's place.
		waitForSong(0);
	}

	/** Opens My Music, all songs, chooses the phone as the player and taps a song; returns it once it plays. */
	private DLNAMusicItem playOnPhone(int row) throws Exception {
		songs = user.songs(user.start());
		user.choosePlayer(songs.findViewById(R.id.playlist_nav_button_player), 0);
		list = songs.findViewById(R.id.playlist_listview);
		// Read before the tap so the caller gets the item that was tapped.
		DLNAMusicItem song = (DLNAMusicItem) list.getItemAtPosition(row);
		user.clickItem(list, row);
		waitForSong(row);
		return song;
	}

	private void waitForSong(int row) {
		// The path is read once; the condition is then checked on each poll.
		String path = ((DLNAMusicItem) list.getItemAtPosition(row)).filePath;
		user.waitUntil("song " + row + " playing", () -> player().getState() == State.STARTED
				&& DataSource.toDataSource(path).equals(player().getDataSource()));
	}

	private DLNAPlayerActivity openPlayer() {
		// Tapping the play bar opens the player screen.
		user.click(songs.findViewById(R.id.playlist_playbar_layout));
		return user.next(DLNAPlayerActivity.class);
	}

	/** Seeks the playing song to its last second. */
	private void toTheEnd(DLNAPlayerActivity screen) {
		user.waitUntil("playing", () -> player().getState() == State.STARTED);
		// Duration in ms is cut to whole seconds less one: 185400 ms gives 185, then 184.
		int end = phone().getDuration() / 1000 - 1;
		SeekBar bar = screen.findViewById(R.id.player_seebar_position);
		// Until the bar's maximum passes end, a drag there would be held short of it.
		user.waitUntil("the position bar", () -> bar.getMax() > end);
		user.drag(bar, end);
		// A seek to the last second may finish the song before the check, so a state other than
		// STARTED also ends the wait.
		user.waitUntil("the seek", () -> phone().getCurrentPosition() >= end * 1000 || player().getState() != State.STARTED);
	}

	/** The phone's player of local files. */
	private MediaPlayer phone() {
		return ReflectionHelpers.getField(user.app.mService.GetMediaControl(), "mMediaPlayer");
	}

	private ShadowMediaPlayer player() {
		return shadowOf(phone());
	}

	/** The notification as the phone shows it. */
	private View notification() {
		NotificationManager manager = (NotificationManager) user.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// apply inflates the notification's remote views into a new view with no parent, so each
		// call shows what was posted last.
		return shadowOf(manager).getNotification(402).contentView.apply(user.app, null);
	}
}
