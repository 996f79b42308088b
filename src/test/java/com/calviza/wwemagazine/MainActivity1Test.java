package com.calviza.wwemagazine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TabHost;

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
		assertEquals(MainActivity1.class.getName(), launch.getComponent().getClassName());
		MainActivity1 activity = Robolectric.buildActivity(MainActivity1.class, launch).setup().get();

		assertEquals(MainActivity1.FlingableTabHost.class, activity.findViewById(android.R.id.tabhost).getClass());
		TabHost tabs = activity.getTabHost();
		assertEquals(WWEmagazineActivity.class.getName(),
				shadowOf(shadowOf(tabs).getSpecByTag("Photos")).getContentAsIntent().getComponent().getClassName());
		assertEquals(ShowVideos.class.getName(),
				shadowOf(shadowOf(tabs).getSpecByTag("Videos")).getContentAsIntent().getComponent().getClassName());

		int first = tabs.getCurrentTab();
		fling(activity, 400, 50);
		int second = tabs.getCurrentTab();
		assertEquals((first + 1) % 2, second);
		fling(activity, 50, 400);
		assertEquals((second + 1) % 2, tabs.getCurrentTab());
	}

	private static void fling(MainActivity1 activity, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
