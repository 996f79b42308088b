/*
 * Used by the tests that fetch pages: start() runs from @BeforeClass, and idleUntil() runs after
 * each step that starts background work.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts the site's stand-in (stubs/Site.java) for the test JVM, and waits for the app's tasks. */
final class StandIn {

	static void start() throws Exception {
		// A server already answering on port 80, such as one an earlier test class launched, is
		// reused.
		if (answers()) return;
		Process site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Site.java")
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(site::destroy));
		// Waits up to 30 s for the port, and returns without failing if it never answers.
		for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
	}

	private static boolean answers() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** AsyncTask work runs on real threads: runs the main looper until their results have posted. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A final idle runs any work posted during the last sleep before the assert.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}
}
