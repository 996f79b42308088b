/*
 * Robolectric tests of ShowGallery, which gets a gallery link in its intent, downloads the page in
 * the background and shows its pictures in a Gallery strip above a large ImageView. The helpers
 * build the activity from the app's own intent and then wait on the main looper, because the
 * strip's adapter and the toasts appear only after a download posts back.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowGalleryTest {

	@BeforeClass
	public static void startSite() throws Exception {
		// Launches the page server for this class unless port 80 already answers.
		StandIn.start();
	}

	private static ActivityController<ShowGallery> start(String link) {
		return Robolectric.buildActivity(ShowGallery.class, new Intent("com.calviza.ShowGallery").putExtra("link", link))
				.setup();
	}

	private static ShowGallery open(String link) {
		return start(link).get();
	}

	private static Gallery strip(ShowGallery activity) throws Exception {
		Gallery strip = (Gallery) activity.findViewById(R.id.gallery);
		// A null adapter means the page hasn't been shown yet.
		StandIn.idleUntil(() -> strip.getAdapter() != null);
		return strip;
	}

	private static int shownWidth(ShowGallery activity) {
		// Widths tell the test pictures apart; this throws if no drawable is shown.
		return ((ImageView) activity.findViewById(R.id.image)).getDrawable().getIntrinsicWidth();
	}

	@Test
	public void thumbsPageShowsItsPicturesAndStripTapChangesImage() throws Exception {
		String link = "http://www.wwe.com/galleries/arena-night";
		ShowGallery activity = open(link);
		Gallery strip = strip(activity);
		assertEquals(3, strip.getAdapter().getCount());
		assertEquals(120, shownWidth(activity));
		// The first picture shows before any tap, and tapping strip position 2 switches the large
		// image to the third picture.
		strip.performItemClick(null, 2, 2);
		assertEquals(200, shownWidth(activity));

		Object shown = strip.getAdapter();
		shadowOf(activity).clickMenuItem(0);
		// Menu item 0 reloads the page, which shows up as a new adapter object on the same strip.
		StandIn.idleUntil(() -> strip.getAdapter() != shown);

		shadowOf(activity).clickMenuItem(1);
		// Menu item 1 passes the same link on to the web view screen.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.calviza.WebView", web.getAction());
		assertEquals(link, web.getStringExtra("link"));
	}

	@Test
	public void stagePageShowsItsPictures() throws Exception {
		ShowGallery activity = open("http://www.wwe.com/galleries/title-belts");
		// The stage markup gives the same three-picture strip, and its first picture is 140 px
		// wide.
		assertEquals(3, strip(activity).getAdapter().getCount());
		assertEquals(140, shownWidth(activity));
	}

	@Test
	public void pageWithNeitherMarkupGivesItsMessage() throws Exception {
		open("http://www.wwe.com/videos/match-recap-01");
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// A video page has neither gallery markup; the toast text must match exactly, spaces
		// included.
		assertEquals("Can't open the Gallery, click Menu button to Open the  WebView version",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void imageTapSavesItAndOpensItAlone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowGallery activity = open("http://www.wwe.com/galleries/ring-entrances");
		strip(activity).performItemClick(null, 1, 1);
		activity.findViewById(R.id.image).performClick();
		StandIn.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent single = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.calviza.showsingleimage", single.getAction());
		// The tap writes the shown picture to this fixed file, then passes on its path, the link's
		// last segment and the strip position.
		File saved = new File(Environment.getExternalStorageDirectory(), "WWE_Magazine/temporal.png");
		assertEquals(saved.getPath(), single.getStringExtra("imagen"));
		assertTrue(saved.length() > 0);
		assertEquals("ring-entrances", single.getStringExtra("nombre"));
		assertEquals(1, single.getIntExtra("selected", 0));

		// Opening ShowSingleImage from that intent checks that the saved file reads back at the
		// selected picture's width.
		ShowSingleImage shown = Robolectric.buildActivity(ShowSingleImage.class, single).setup().get();
		ImageView view = (ImageView) shown.findViewById(R.id.imageSingle);
		StandIn.idleUntil(() -> view.getDrawable() != null);
		assertEquals(120, view.getDrawable().getIntrinsicWidth());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the same tap reports the save error in a toast.
		activity.findViewById(R.id.image).performClick();
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("There was an error saving to SD Card", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageWithoutPicturesShowsEmptyStripAndTapGivesSaveMessage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShowGallery activity = open("http://www.wwe.com/galleries/coming-soon");
		assertEquals(0, strip(activity).getAdapter().getCount());
		assertNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
		// Clears earlier toasts so the wait below ends only on a toast from this tap.
		ShadowToast.reset();
		activity.findViewById(R.id.image).performClick();
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("There was an error saving to SD Card", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closingWhileLoadingStopsTheDownloadAndItsDialog() throws Exception {
		ActivityController<ShowGallery> controller = start("http://www.wwe.com/galleries/arena-night");
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog is up right after setup, before the download posts back.
		assertTrue(loading.isShowing());
		controller.pause().stop().destroy();
		assertFalse(loading.isShowing());
		// No pool thread may still be running once the activity is gone.
		StandIn.idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}
}
