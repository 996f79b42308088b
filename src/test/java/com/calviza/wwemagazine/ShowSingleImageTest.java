/*
 * Robolectric tests of ShowSingleImage, which loads the picture file named by its imagen extra in
 * the background. Menu items 0 to 2 then set it as wallpaper, save a copy or share one. These menu
 * actions finish inside the click, as each check right after a click shows, and they need mounted
 * external storage to save or share.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShowSingleImageTest {

	private static ShowSingleImage open(String path) throws Exception {
		Intent intent = new Intent("com.calviza.showsingleimage").putExtra("imagen", path)
				.putExtra("nombre", "arena-night").putExtra("selected", 2);
		return Robolectric.buildActivity(ShowSingleImage.class, intent).setup().get();
	}

	@Test
	public void menuSetsWallpaperSavesAndShares() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		File picture = new File(storage, "WWE_Magazine/temporal.png");
		picture.getParentFile().mkdirs();
		// The third arena-night picture, 200 px wide, is put at the path ShowGallery saves to; the
		// source path is relative to the working directory.
		Files.copy(Paths.get("stubs/site/galleries/arena-night/03.png"), picture.toPath());
		ShowSingleImage activity = open(picture.getPath());
		ImageView view = (ImageView) activity.findViewById(R.id.imageSingle);
		StandIn.idleUntil(() -> view.getDrawable() != null);
		assertEquals(200, view.getDrawable().getIntrinsicWidth());

		shadowOf(activity).clickMenuItem(0);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		// Menu item 0 must report Success and also leave a system wallpaper in the shadow manager.
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		shadowOf(activity).clickMenuItem(1);
		File saved = new File(storage, "WWE_Magazine/arena-night2.png");
		assertTrue(saved.length() > 0);
		assertEquals("Wallpaper Saved in: " + saved.getPath(), ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(2);
		// Sharing writes a thumb_ copy under Shares and offers it through a chooser whose
		// image/png intent streams that file's URI.
		File shared = new File(storage, "WWE_Magazine/Shares/thumb_arena-night2.png");
		assertTrue(shared.length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertEquals(Uri.fromFile(shared), share.getParcelableExtra(Intent.EXTRA_STREAM));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(2);
		assertEquals("SD Card its not Mounted", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(1);
		assertEquals("There was a problem saving to SD card", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingFileGivesItsMessage() throws Exception {
		open(new File(Environment.getExternalStorageDirectory(), "WWE_Magazine/none.png").getPath());
		StandIn.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// A path with no file behind it gives the load error once the background read ends.
		assertEquals("There was an error loading from SD Card", ShadowToast.getTextOfLatestToast());
	}
}
