/*
 * Robolectric test of ShowVideos: a notice dialog comes back on each resume until it is accepted.
 * Then the video feed fills a list whose early rows open the web view and whose row 7 only shows
 * the Pro message, and the menu either reloads or opens the market link. The test changes the
 * default time zone for the date check and puts it back after each test.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowVideosTest {

	@BeforeClass
	public static void startSite() throws Exception {
		StandIn.start();
	}

	/**
	 * Captured before the test changes the zone, since a changed JVM default would otherwise leak
	 * into later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void noticeOnEachResumeUntilOkThenRowsOpenPagesUpToRowSix() throws Exception {
		// A zone whose short name is neither GMT nor CST.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		ActivityController<ShowVideos> controller = Robolectric.buildActivity(ShowVideos.class).setup();
		ShowVideos activity = controller.get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Read", shadowOf(notice).getTitle().toString());
		notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog dismisses itself through a posted message, so the looper must run before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(notice.isShowing());
		controller.pause().resume();
		// Declining only hides the notice: the same dialog shows again on the next resume.
		assertTrue(notice.isShowing());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting sets TOS in misPref, and from then on a resume leaves the notice hidden.
		assertTrue(activity.getSharedPreferences("misPref", 0).getBoolean("TOS", false));
		controller.pause().resume();
		assertFalse(notice.isShowing());

		ListView list = (ListView) activity.findViewById(R.id.mainListView);
		StandIn.idleUntil(() -> list.getAdapter() != null);
		assertEquals(9, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.FechaHora)).getText().toString()
				.matches("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}"));
		list.performItemClick(row, 0, 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.calviza.WebView", page.getAction());
		assertEquals("http://www.wwe.com/videos/match-recap-01", page.getStringExtra("link"));

		list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
		// Row 7 starts nothing and shows the Pro message instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("This Video its Available only on Pro Version", ShadowToast.getTextOfLatestToast());

		Object videos = list.getAdapter();
		shadowOf(activity).clickMenuItem(0);
		StandIn.idleUntil(() -> list.getAdapter() != videos);
		shadowOf(activity).clickMenuItem(1);
		assertEquals("market://details?id=com.calviza.wwemagazinepro",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
