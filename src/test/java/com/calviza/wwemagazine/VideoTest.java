/*
 * Robolectric tests of Video, which fetches the page named by its linkvideo extra in the
 * background. It shows that page's <object> player inside a small page of its own in a WebView, or
 * a toast when the page has no player.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@BeforeClass
	public static void startSite() throws Exception {
		StandIn.start();
	}

	private static Video open(String link) {
		return Robolectric.buildActivity(Video.class, new Intent().putExtra("linkvideo", link)).setup().get();
	}

	@Test
	public void wrapsThePagePlayerInItsOwnPage() throws Exception {
		Video activity = open("/videos/match-recap-03");
		WebView view = (WebView) activity.findViewById(R.id.wvVideo);
		StandIn.idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
		assertTrue(page.startsWith("<html><title> WWE Video</title>"));
		assertTrue(page.contains("<object id=\"player\""));
		// The link given appears as the player's parameter value.
		assertTrue(page.contains("value=\"/videos/match-recap-03\" /></object>"));

		Object loaded = shadowOf(view).getLastLoadDataWithBaseURL();
		shadowOf(activity).clickMenuItem(0);
		// Menu item 0 loads again, which shows up as a new loadDataWithBaseURL record.
		StandIn.idleUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != loaded);
	}

	@Test
	public void pageWithoutPlayerGivesItsMessage() throws Exception {
		open("http://www.wwe.com/galleries/arena-night");
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only the start of the message is fixed; the rest of the text isn't checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There was a problem getting the video reference"));
	}
}
