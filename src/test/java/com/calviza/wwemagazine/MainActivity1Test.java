/*
 * Robolectric tests of the launcher's tab screen: the launch intent opens MainActivity1, its
 * Photos and Videos tabs hold intents for WWEmagazineActivity and ShowVideos, and a horizontal
 * swipe moves between tabs. The same fling helper drives both tests, once through the activity's
 * touch dispatch and once straight into the host's intercept method.
 */
package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivity1Test {

	@Test
	public void launcherShowsPhotoAndVideoTabsAndFlingsSwitchThem() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calviza.wwemagazine");
		// The package's launch intent must name MainActivity1, so the manifest's launcher entry is
		// checked as well.
		assertEquals(MainActivity1.class.getName(), launch.getComponent().getClassName());
		MainActivity1 activity = Robolectric.buildActivity(MainActivity1.class, launch).setup().get();

		assertEquals(MainActivity1.FlingableTabHost.class, activity.findViewById(android.R.id.tabhost).getClass());
		TabHost tabs = activity.getTabHost();
		assertEquals(WWEmagazineActivity.class.getName(),
				shadowOf(shadowOf(tabs).getSpecByTag("Photos")).getContentAsIntent().getComponent().getClassName());
		assertEquals(ShowVideos.class.getName(),
				shadowOf(shadowOf(tabs).getSpecByTag("Videos")).getContentAsIntent().getComponent().getClassName());

		int first = tabs.getCurrentTab();
		fling(activity::dispatchTouchEvent, 400, 50);
		int second = tabs.getCurrentTab();
		// With two tabs, next and previous are the same tab, so each fling toggles, for example 0
		// to 1 and back to 0.
		assertEquals((first + 1) % 2, second);
		fling(activity::dispatchTouchEvent, 50, 400);
		assertEquals((second + 1) % 2, tabs.getCurrentTab());
	}

	/**
	 * On a device the layout's FlingableTabHost holds the tabs. The host's TabHost shadow keeps them
	 * to itself, so each tab's indicator is put in the TabWidget here, as the device's addTab does.
	 */
	@Test
	public void flingOnTheLayoutTabHostGoesToTheNextOrPreviousTab() {
		MainActivity1 activity = Robolectric.buildActivity(MainActivity1.class).setup().get();
		TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
		for (String tag : new String[] {"Photos", "Videos", "More"}) {
			host.addTab(host.newTabSpec(tag).setIndicator(tag).setContent(t -> new View(activity)));
			host.getTabWidget().addView(new View(activity));
		}
		fling(host::onInterceptTouchEvent, 400, 50);
		assertEquals(1, host.getCurrentTab());
		// The two backward flings go from 1 to 0 and then wrap around to 2, the last of the three
		// tabs.
		fling(host::onInterceptTouchEvent, 50, 400);
		fling(host::onInterceptTouchEvent, 50, 400);
		assertEquals(2, host.getCurrentTab());
	}

	/**
	 * DOWN, MOVE and UP share one down time and travel 350 px sideways over 40 ms with y held at
	 * 300; a swipe from 400 to 50 is the direction the tests expect to mean next.
	 */
	private static void fling(Consumer<MotionEvent> target, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		target.accept(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		target.accept(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		target.accept(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
