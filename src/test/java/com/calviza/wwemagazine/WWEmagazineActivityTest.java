/*
 * Robolectric tests of WWEmagazineActivity, which downloads the RSS feed named by its static RSS
 * field and lists each item's title, date and thumbnail. It opens ShowGallery on a row tap and
 * shows a toast when the feed can't be had. Its feed lives in static fields, so each test resets
 * them before and after it runs.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WWEmagazineActivityTest {
	/**
	 * RSS as first loaded, the photo feed, which every test returns to.
	 */
	private static final String PHOTOS = WWEmagazineActivity.RSS;

	@BeforeClass
	public static void startSite() throws Exception {
		StandIn.start();
	}

	@Before
	@After
	public void forgetFeed() {
		WWEmagazineActivity.RSS = PHOTOS;
		WWEmagazineActivity.xmlRss = "";
		// Statics outlive a test, so a feed fetched or parsed in one test would otherwise carry
		// into the next.
		WWEmagazineActivity._doc = null;
	}

	private static ListView list(WWEmagazineActivity activity) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.mainListView);
		StandIn.idleUntil(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void listsPhotoFeedRefreshesAndOpensGallery() throws Exception {
		WWEmagazineActivity activity = Robolectric.buildActivity(WWEmagazineActivity.class).setup().get();
		ListView list = list(activity);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("arena-night", ((TextView) row.findViewById(R.id.txt_description)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.FechaHora)).getText().toString()
				.matches("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}"));
		// 120 px is the width of arena-night's first picture, which serves as the row thumbnail.
		assertEquals(120, ((ImageView) row.findViewById(R.id.img_user)).getDrawable().getIntrinsicWidth());

		list.performItemClick(row, 0, 0);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.calviza.ShowGallery", gallery.getAction());
		assertEquals("http://www.wwe.com/galleries/arena-night", gallery.getStringExtra("link"));

		ListAdapter photos = list.getAdapter();
		// setFeed takes effect on the reload from menu item 0, which brings in the 9 video rows.
		activity.setFeed("http://www.wwe.com/feeds/rss/videos");
		shadowOf(activity).clickMenuItem(0);
		StandIn.idleUntil(() -> list.getAdapter() != photos);
		assertEquals(9, list.getAdapter().getCount());

		shadowOf(activity).clickMenuItem(1);
		assertEquals("market://details?id=com.calviza.wwemagazinepro",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void noConnectionUnreadableFeedAndNonXmlFeedGiveTheirMessages() throws Exception {
		// No server listens on this port, so the request fails and gives the connection message.
		WWEmagazineActivity.RSS = "http://www.wwe.com:9/feeds/rss/photos";
		assertMessage("Couldnt load the data,check your connection");
		WWEmagazineActivity.RSS = "http://www.wwe.com/feeds/rss/none";
		// The server answers this path with a 404 text page, which gives the server error message.
		assertMessage("Error getting info from server, please contact the develop");

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		WWEmagazineActivity.RSS = PHOTOS;
		// With no active network, even the working photo feed gives the connection message, so
		// connectivity is checked apart from the request.
		assertMessage("Couldnt load the data,check your connection");
	}

	private static void assertMessage(String message) throws Exception {
		// Cleared first so the wait ends only on the new activity's own message.
		ShadowToast.reset();
		Robolectric.buildActivity(WWEmagazineActivity.class).setup();
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}
}
