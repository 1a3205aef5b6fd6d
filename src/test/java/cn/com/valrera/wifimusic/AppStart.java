/*
 * Starts the app on the PhoneHost phone, reports how long the library screen took to load, lists
 * the texts it shows and saves it as a PNG.
 */
package cn.com.valrera.wifimusic;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.com.valrera.wifimusic.activity.DLNALibraryActivity;

/**
 * The app's start (README): runs the app on the phone of PhoneHost until the library screen has loaded, prints the
 * texts it shows and saves a screenshot. Not a test of its own (surefire's default includes leave it out):
 * {@code stubs/lan.sh mvn -B -o test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Rule
	public final AppUser user = new AppUser();

	@Test
	public void start() throws Exception {
		long start = System.nanoTime();
		DLNALibraryActivity library = user.start();
		// The nanoTime difference divided by 1,000,000 gives milliseconds: 2,500,000,000 ns prints
		// 2500 ms.
		System.out.printf("%nThe library screen, after %d ms:%n", (System.nanoTime() - start) / 1000000);
		for (String text : user.texts(library))
			System.out.println("  " + text);
		// The drawing has content only because this class runs in native graphics mode.
		File png = user.screenshot(library, "library");
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
