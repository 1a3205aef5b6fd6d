/*
 * Acts as the app's user under Robolectric: tests call it to start the app, tap views, and read
 * screens, speakers and dialogs. Every screen the app starts is built through show, which keeps
 * its controller in screens so that resume, close, restart and after can find and end it. All
 * waiting goes through waitUntil, which alternates running the main looper with short real sleeps.
 * That way callbacks from background threads and the network reach the main thread while the app's
 * clock and the real one advance together, one STEP per turn.
 */
package cn.com.valrera.wifimusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.types.UDAServiceId;
import org.junit.rules.ExternalResource;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;
import cn.com.valrera.wifimusic.activity.DLNAPlayListActivity;
import cn.com.valrera.wifimusic.activity.DLNASettingsActivity;
import cn.com.valrera.wifimusic.activity.DLNASplashActivity;
import cn.com.valrera.wifimusic.global.WiFiMusicApp;
import cn.com.valrera.wifimusic.util.DLNADevice;
import cn.com.valrera.wifimusic.util.DLNAMusicItem;
import cn.com.valrera.wifimusic.util.DLNAPlayerDevice;

/**
 * The user of the app under Robolectric, shared by the tests and the start (AppStart): a JUnit rule,
 * {@code @Rule public final AppUser user = new AppUser();}. It starts the app as the launcher does and follows the
 * screens the app itself starts; it taps, waits and reads the screen. After each test it ends the app as its process
 * would end, so that the next test starts afresh.
 */
public final class AppUser extends ExternalResource {

	/** The longest any wait lasts; a wait ends as soon as its condition holds. */
	public static final Duration TIMEOUT = Duration.ofSeconds(30);
	/**
	 * Each turn of a wait moves the looper clock on by STEP and sleeps STEP of real time, so the
	 * 30 seconds of TIMEOUT are about 1500 turns.
	 */
	private static final Duration STEP = Duration.ofMillis(20);

	/**
	 * Every screen shown, oldest first; after() closes them newest first, and resume and close
	 * find them by their activity.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** The app (its Application object; Robolectric makes a new one for each test). */
	public WiFiMusicApp app;

	@Override
	protected void before() {
		app = (WiFiMusicApp) RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the app from its launcher screen on the phone of PhoneHost: the splash checks for an update and starts
	 * the library, which binds the UPnP service, searches the LAN and imports the local library. Returns the library
	 * screen once its grid shows the top-level tiles.
	 */
	public DLNALibraryActivity start() throws Exception {
		// The phone's shadows must be in place before the first screen, since Robolectric resets
		// them after each test.
		PhoneHost.setUp();
		show(DLNASplashActivity.class, new Intent(app, DLNASplashActivity.class));
		DLNALibraryActivity library = next(DLNALibraryActivity.class);
		// The grid counts as loaded only with one child per folder and at least one folder; a
		// server must also have been found and the waiting dialog closed.
		waitUntil("the library loaded", () -> !app.serverDeviceArray.isEmpty() && !library.isShowingWaitingDialog()
				&& app.musicFolderArray.size() > 0 && library.gridview.getChildCount() == app.musicFolderArray.size());
		return library;
	}

	/** Waits until the app starts a screen, checks that it is a {@code type}, and shows it (the one started last). */
	public <T extends Activity> T next(Class<T> type) {
		// A one-element array, so the lambda can hand out the intent it took.
		Intent[] started = new Intent[1];
		waitUntil("a started " + type.getSimpleName(),
				() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// A screen of another type fails here, with both class names in the message.
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return show(type, started[0]);
	}

	/**
	 * Hands what a finished screen returns (setResult) to the screen that started it for a result, as Android does
	 * when the user goes back.
	 */
	public void back(Activity finished, Activity parent) {
		// Only a finishing screen has a final result to hand back.
		assertTrue(finished.isFinishing());
		// receiveResult finds the pending request by the finished screen's intent, so parent gets
		// onActivityResult with that request's code.
		shadowOf(parent).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	/**
	 * Brings a screen up as the phone does, in one main-thread message: what was posted before goes first, and what
	 * the app's threads post meanwhile waits (behind a sync barrier) until the screen has been laid out.
	 */
	private <T extends Activity> T show(Class<T> type, Intent intent) {
		// Messages posted before this run first, ahead of the barrier.
		idle();
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		MessageQueue queue = Looper.getMainLooper().getQueue();
		// postSyncBarrier is hidden in MessageQueue, so it is called by reflection; the token it
		// returns is what removes it.
		int barrier = ReflectionHelpers.callInstanceMethod(queue, "postSyncBarrier");
		try {
			// setup takes the screen through create, start and resume and makes it visible, all
			// while the barrier holds other messages back.
			screen.setup();
			View window = screen.get().getWindow().getDecorView();
			// A screen that finishes during setup never lays out, so finishing also ends the wait
			// instead of a timeout.
			waitUntil(type.getSimpleName() + " laid out", () -> window.isLaidOut() || screen.get().isFinishing());
		} finally {
			// Removed in finally, because a barrier left in place would stall the main queue's
			// ordinary messages for the rest of the test.
			ReflectionHelpers.callInstanceMethod(queue, "removeSyncBarrier", ClassParameter.from(int.class, barrier));
		}
		// The messages held back now run, against the laid-out screen.
		idle();
		return screen.get();
	}

	public void click(View view) {
		view.performClick();
		idle();
	}

	/** Taps row or tile {@code position} of a list or grid. */
	public void clickItem(AdapterView<?> list, int position) {
		// Child indices start at the first visible row, so position 7 with row 5 first is child 2.
		// An off-screen row yields null, and the adapter then makes a view for the click.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position,
				list.getItemIdAtPosition(position));
		idle();
	}

	/** The popup window shown last (the renderer and playing-list popups, the rename and delete dialogs). */
	public PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps row {@code position} of the list in the popup shown last. */
	public void clickPopupRow(int position) {
		// The popup's first ListView in tree order is the one tapped.
		clickItem(find(popup().getContentView(), ListView.class, new ArrayList<>()).get(0), position);
	}

	/**
	 * Runs the main looper (where jUPnP, Jetty and the app's threads post their callbacks) and lets the app's clock
	 * and the real one go on together, until {@code condition} holds; fails after TIMEOUT.
	 */
	public void waitUntil(String what, BooleanSupplier condition) {
		// The deadline is real time, not the looper's clock.
		long end = System.nanoTime() + TIMEOUT.toNanos();
		while (!holds(condition)) {
			// The condition is checked before any idle, so a wait that already holds returns
			// without running the looper.
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle();
			try {
				// The real sleep gives the app's threads and the network time to work between
				// looper runs.
				Thread.sleep(STEP.toMillis());
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
	}

	/** Whether {@code condition} holds; not yet while an app thread is still filling a list that it reads. */
	private static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (ConcurrentModificationException e) {
			return false;
		}
	}

	/** Runs what is due on the main looper, the app's clock one step on. */
	public void idle() {
		// idleFor moves the looper clock STEP ahead and runs every message due by then.
		shadowOf(Looper.getMainLooper()).idleFor(STEP);
	}

	/** The texts a screen shows, top to bottom. */
	public List<String> texts(Activity screen) {
		return texts(screen.getWindow().getDecorView());
	}

	/** The texts a view shows (for a popup: {@code texts(popup().getContentView())}). */
	public List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		for (TextView text : find(view, TextView.class, new ArrayList<>()))
			if (text.isShown() && text.length() > 0)
				texts.add(text.getText().toString());
		return texts;
	}

	/**
	 * Draws a screen into target/screenshots/{@code name}.png. It needs Robolectric's native graphics mode
	 * ({@code @GraphicsMode(NATIVE)} on the test class, as AppStart has); the default mode draws next to nothing.
	 */
	public File screenshot(Activity screen, String name) throws IOException {
		View view = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the screen must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", name + ".png");
		// mkdirs creates target/screenshots when needed, and the stream below overwrites any
		// earlier file of that name.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The views of a type in a view tree, top to bottom. */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view))
			found.add(type.cast(view));
		// Depth-first with the parent before its children and children in index order, which gives
		// the top-to-bottom order the callers rely on.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			find(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	/**
	 * Ends the app as its process ends on the phone (ExitApplication.exit). First the speaker goes back as the world
	 * started it (stopped, at its starting volume, not muted), so that no test depends on another; with the phone as its
	 * player the app drops the speaker's events meanwhile and starts no song. Then the screens close, and the services
	 * that are still bound are unbound, which shuts the UPnP service down and frees its port; the speaker's UDP port and the media server close, and the media
	 * server that the library keeps in a static field goes.
	 */
	@Override
	protected void after() {
		// The speakers are reset only while a library screen still runs, since invoke reaches them
		// through its UPnP service; with no speaker found there is nothing to reset.
		if (app.libraryActivity != null && !app.libraryActivity.isFinishing() && !app.playerDeviceArray.isEmpty()) {
			app.IsLocalPlayer = true;
			for (DLNAPlayerDevice speaker : app.playerDeviceArray) {
				invoke(speaker, "AVTransport", "Stop");
				// invoke blocks until each action has answered, so every speaker is back in its
				// starting state before any screen closes.
				invoke(speaker, "RenderingControl", "SetVolume", "DesiredVolume", world("speaker/speaker.properties").getProperty("volume"));
				invoke(speaker, "RenderingControl", "SetMute", "DesiredMute", "0");
			}
		}
		// Newest first, as a back stack unwinds; screens that close() already destroyed are
		// skipped.
		for (int i = screens.size() - 1; i >= 0; i--)
			if (!screens.get(i).get().isDestroyed())
				screens.get(i).pause().stop().destroy();
		// A copy, because unbinding removes connections from the list being walked.
		for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
			app.unbindService(connection);
		try {
			// Runs what the unbinding and destroying posted.
			idle();
		} finally { // the ports close even when the app fails here, so that one failure stays one
			app.mUdp.stopWork();
			if (DLNALibraryActivity.mMediaServer != null) {
				DLNALibraryActivity.mMediaServer.stop();
				// The static field outlives the test, so it is cleared along with stopping the
				// server.
				DLNALibraryActivity.mMediaServer = null;
			}
		}
	}

	/** Brings a screen to the front again once the screens over it have gone, as Android does (onPause, onResume). */
	public void resume(Activity screen) {
		for (ActivityController<?> controller : screens)
			if (controller.get() == screen)
				controller.pause().resume();
		idle();
	}

	/** Long-presses row or tile {@code position} of a list or grid (its OnItemLongClickListener, as a long press does). */
	public void longClickItem(AdapterView<?> list, int position) {
		// A row scrolled off the screen reaches the listener as null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Ends the app as after() does and starts it again from the launcher, as after a restart of the phone's app. The
	 * app object itself stays under Robolectric, so what a new process would not hold is dropped first; the lists and
	 * settings then come back from what the app saved (LocalData).
	 */
	public DLNALibraryActivity restart() throws Exception {
		after();
		// after() has destroyed these, and the new start adds its own.
		screens.clear();
		app.MainInterface_Type = 0;
		app.isAppStarted = false;
		app.NetworkChangedReceiver = app.HeadsetPlugReceiver = null;
		app.serverDeviceArray.clear();
		app.playerDeviceArray.clear();
		app.savedServerNameMap.clear();
		app.savedPlayerNameMap.clear();
		app.musicFolderArray.clear();
		app.musicMyfavoriteFolderArray.clear();
		app.musicRecentFolderArray.clear();
		app.musicNewListFolderArray.clear();
		app.resetPlayingData();
		return start();
	}

	/** The position of a library tile (a folder of musicFolderArray) by its title. */
	public int tile(String title) {
		// The first folder whose title matches exactly, case included, is returned.
		for (int i = 0; i < app.musicFolderArray.size(); i++)
			if (title.equals(app.musicFolderArray.get(i).title))
				return i;
		throw new AssertionError("no tile " + title);
	}

	/** Waits until a dialog shows that holds the view {@code id} (a login or search dialog), and returns it. */
	public Dialog dialog(int id) {
		Dialog[] shown = new Dialog[1];
		// Only dialogs still showing count, and of those the first that holds the view.
		waitUntil("a dialog with view " + id, () -> (shown[0] = ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.isShowing() && d.findViewById(id) != null).findFirst().orElse(null)) != null);
		return shown[0];
	}

	/**
	 * Invokes an action of a UPnP device on the LAN through the app's control point, as any control point would
	 * (InstanceID 0 and Channel Master where the action has them, then the name and value pairs of inputs), and
	 * returns its output arguments as text; "failure" holds the error code and message of a failed one.
	 */
	public Map<String, String> invoke(DLNADevice device, String serviceId, String action, String... inputs) {
		// Looks up the service by its UDA service id, such as AVTransport, and then the action by
		// its name.
		org.jupnp.model.meta.Action<?> called = device.device.unwrap().findService(new UDAServiceId(serviceId)).getAction(action);
		ActionInvocation<?> invocation = new ActionInvocation<>(called);
		if (called.getInputArgument("InstanceID") != null)
			invocation.setInput("InstanceID", "0");
		if (called.getInputArgument("Channel") != null)
			invocation.setInput("Channel", "Master");
		// inputs alternate name and value, so ("DesiredMute", "0") sets one argument; they are set
		// after InstanceID and Channel, and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < inputs.length; i += 2)
			invocation.setInput(inputs[i], inputs[i + 1]);
		Map<String, String> out = new HashMap<>();
		try {
			// mUpnpService is a private field of the library screen, read by reflection; get()
			// blocks until the callback has run, so out is complete on return.
			ReflectionHelpers.<AndroidUpnpService>getField(app.libraryActivity, "mUpnpService").getControlPoint()
					.execute(new ActionCallback(invocation) {
						@Override
						public void success(ActionInvocation done) {
							for (ActionArgumentValue<?> value : done.getOutput())
								out.put(value.getArgument().getName(), value.toString());
						}

						@Override
						public void failure(ActionInvocation failed, UpnpResponse response, String message) {
							// A failed action lands in out instead of throwing, so callers check
							// for the failure entry.
							out.put("failure", failed.getFailure().getErrorCode() + ": " + failed.getFailure().getMessage());
						}
					}).get();
		} catch (Exception e) {
			// Interruptions and execution errors become test failures.
			throw new AssertionError(e);
		}
		return out;
	}

	/** A data file of the world program (stubs/world/data/{@code name}), such as the speaker's starting state. */
	public static Properties world(String name) {
		Properties properties = new Properties();
		// The path is relative to the working directory, which is the project root when Maven runs
		// the tests.
		try (Reader in = new InputStreamReader(new FileInputStream("stubs/world/data/" + name), StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	/** The current renderer's own state, asked over UPnP: its current URI and transport state. */
	public List<String> renderer() {
		DLNADevice renderer = app.getCurrentDeviceObject(false);
		// Two actions in turn: the URI comes from GetMediaInfo and the state from
		// GetTransportInfo, giving for example [uri, "PLAYING"].
		return Arrays.asList(invoke(renderer, "AVTransport", "GetMediaInfo").get("CurrentURI"),
				invoke(renderer, "AVTransport", "GetTransportInfo").get("CurrentTransportState"));
	}

	/** Saves a player as the one chosen in an earlier run: the speaker's udn, or "LocalDevice" for the phone. */
	public void choseBefore(String uuid) {
		// Set on the app and then written out under the key CurPlayerUUID.
		app.savedCurPlayerUUID = uuid;
		app.writeLocalData("CurPlayerUUID", null);
	}

	/** Opens My Music's songs from the library (its first tile, then that one's first). */
	public DLNAPlayListActivity songs(DLNALibraryActivity library) {
		clickItem(library.gridview, 0);
		// The same grid is tapped twice: the first tap fills it with My Music's tiles, and the
		// second opens the first of those.
		clickItem(library.gridview, 0);
		return next(DLNAPlayListActivity.class);
	}

	/** Opens Settings with the library's button. */
	public DLNASettingsActivity settings(DLNALibraryActivity library) {
		click(library.settingsButton);
		return next(DLNASettingsActivity.class);
	}

	/** Taps row {@code item} of Settings (DLNASettingsActivity.ITEM_...) and returns the screen it starts. */
	public <T extends Activity> T setting(DLNASettingsActivity settings, int item, Class<T> type) {
		clickItem(settings.findViewById(R.id.settings_listview), item);
		return next(type);
	}

	/** Taps row {@code position} of a list and returns the screen it starts, once that shows the texts. */
	public <T extends Activity> T open(AdapterView<?> list, int position, Class<T> type, String... texts) {
		clickItem(list, position);
		T screen = next(type);
		// containsAll ignores order and any extra texts on the screen.
		waitUntil(type.getSimpleName() + " showing " + List.of(texts), () -> texts(screen).containsAll(List.of(texts)));
		return screen;
	}

	/** Chooses a player with a Player button: row 0 of its popup is the phone, the rows after it the renderers found. */
	public void choosePlayer(View button, int row) {
		// Row n needs n renderers: row 0, the phone, waits for none, and row 1 for one found
		// speaker.
		waitUntil("the renderers found", () -> app.playerDeviceArray.size() >= row);
		click(button);
		clickPopupRow(row);
	}

	/** Types into the edit popup shown last and taps its OK. */
	public void edit(String text) {
		View popup = popup().getContentView();
		((EditText) popup.findViewById(R.id.popup_edittext_edittext)).setText(text);
		click(popup.findViewById(R.id.popup_edittext_button_ok));
	}

	/** Signs in on the login dialog of a streaming catalogue, once it shows. */
	public void signIn(String name, String password) {
		Dialog login = dialog(R.id.password);
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		click(login.findViewById(R.id.ok_btn));
	}

	/** Waits until an alert dialog with this title shows, and returns it (the one shown last). */
	public AlertDialog alert(String title) {
		AlertDialog[] shown = new AlertDialog[1];
		// Of the showing alert dialogs with exactly this title, reduce keeps the last in the shown
		// list.
		waitUntil("the dialog " + title, () -> (shown[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString()))
				.reduce((first, last) -> last).orElse(null)) != null);
		return shown[0];
	}

	/** Drags a seek bar to a value and lets go, as a finger does. */
	public void drag(SeekBar bar, int value) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The calls come in a finger's order: start, move to the value, report the change as from
		// the user, stop.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(value);
		listener.onProgressChanged(bar, value, true);
		listener.onStopTrackingTouch(bar);
		idle();
	}

	/** Touches an A-Z bar ("#" and A to Z, top to bottom) on a letter. */
	public void touch(View bar, char letter) {
		// The bar has 27 equal bands with # first, and the touch lands in the middle of one. For
		// V, at index 22, y = 22.5 × height / 27, which is 450 on a 540-pixel bar. A letter not in
		// the string gives index -1, half a band above the bar.
		float y = ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter) + 0.5f) * bar.getHeight() / 27;
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap, not a drag.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
		idle();
	}

	/** The drawable resource a view's background was made from (a button's icon). */
	public static int drawn(View view) {
		// The shadow remembers which resource id the drawable was created from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The titles of songs or stations, in list order. */
	public static List<String> titles(List<? extends DLNAMusicItem> items) {
		// toList returns an unmodifiable list.
		return items.stream().map(item -> item.title).toList();
	}

	/** The title in the current renderer's metadata (its DIDL-Lite), read by an XML parser as a renderer reads it. */
	public String rendererTitle() throws Exception {
		String didl = invoke(app.getCurrentDeviceObject(false), "AVTransport", "GetMediaInfo").get("CurrentURIMetaData");
		// The default parser is not namespace-aware, so dc:title is matched as written, and
		// entities such as &amp; come back decoded.
		return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader(didl))).getElementsByTagName("dc:title").item(0).getTextContent();
	}

	/** Closes a screen as Android does when it frees one while the app lives on (onPause, onStop, onDestroy). */
	public void close(Activity screen) {
		// A screen closed here stays in screens; after() then skips it as already destroyed.
		for (ActivityController<?> controller : screens)
			if (controller.get() == screen)
				controller.pause().stop().destroy();
		idle();
	}
}
