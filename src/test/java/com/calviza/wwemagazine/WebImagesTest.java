/*
 * Robolectric tests of WebImages, the web view screen opened with a link extra. It loads web
 * links, keeps link clicks inside its WebView and steps back through history on the back key. It
 * also closes from its back button and lets go of the activity once destroyed.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebImagesTest {

	private static WebImages open(String link) {
		return Robolectric.buildActivity(WebImages.class, new Intent("com.calviza.WebView").putExtra("link", link))
				.setup().get();
	}

	@Test
	public void showsLinkStepsBackThroughHistoryAndCloses() {
		String link = "http://www.wwe.com/videos/match-recap-01";
		WebImages activity = open(link);
		WebView view = (WebView) activity.findViewById(R.id.webView1);
		assertEquals(link, shadowOf(view).getLastLoadedUrl());

		String next = "https://www.wwe.com/videos/match-recap-02";
		// Returning true tells the WebView that the client handled the link, here by loading it in
		// the same view.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next));
		assertEquals(next, shadowOf(view).getLastLoadedUrl());
		// The host's WebView keeps no history of its own: it is given the two pages.
		shadowOf(view).pushEntryToHistory(link);
		shadowOf(view).pushEntryToHistory(next);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back, when there is history to go back through, is consumed and calls goBack once.
		assertEquals(1, shadowOf(view).getGoBackInvocations());

		activity.findViewById(R.id.mnuBack).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loadsNoLinkThatIsNotWeb() {
		WebImages activity = open("file:///sdcard/WWE_Magazine/temporal.png");
		WebView view = (WebView) activity.findViewById(R.id.webView1);
		// Neither a file: link in the intent nor a javascript: link reaching the client gets
		// loaded.
		assertNull(shadowOf(view).getLastLoadedUrl());
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "javascript:alert(1)");
		assertNull(shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void closedScreenIsNotKeptAlive() throws Exception {
		ActivityController<WebImages> controller = Robolectric.buildActivity(WebImages.class,
				new Intent("com.calviza.WebView").putExtra("link", "http://www.wwe.com/galleries/arena-night")).setup();
		WeakReference<WebImages> closed = new WeakReference<>(controller.get());
		controller.pause().stop().destroy();
		// The controller also holds the activity, so it is dropped before collecting.
		controller = null;
		for (int i = 0; i < 20 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		// If the activity is still reachable after about a second of collections, something
		// outlives the destroyed screen.
		assertNull(closed.get());
	}
}
