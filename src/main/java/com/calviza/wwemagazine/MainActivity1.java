/*
 * Two-tab activity with a photo tab and a video tab, where a horizontal fling switches between
 * them. Every touch first goes through dispatchTouchEvent to a GestureDetector, which calls back
 * onFling in this class. onFling filters by vertical drift, distance and speed, then changeTab
 * flips to the other tab and animates the host. The nested FlingableTabHost is a TabHost for
 * layouts with its own detector. It intercepts touches, cycles through any number of tabs, and
 * animates both the outgoing and the incoming view.
 */
package com.calviza.wwemagazine;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TabHost;

@SuppressWarnings("deprecation")
public class MainActivity1 extends TabActivity implements GestureDetector.OnGestureListener {
	/**
	 * These limits are raw pixels, not scaled for screen density.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureScanner;
	Animation mLeftInAnimation, mLeftOutAnimation = null;
	Animation mRightInAnimation, mRightOutAnimation = null;
	  private TabHost tabHost;
	
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        
        // The activity is its own listener, so flings arrive at onFling below.
        gestureScanner = new GestureDetector(this);
        
        Resources res = getResources(); // Resource object to get Drawables
        tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, WWEmagazineActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("Photos").setIndicator("Photos",
                          res.getDrawable(R.drawable.ic_menu_gallery))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, ShowVideos.class);
        spec = tabHost.newTabSpec("Videos").setIndicator("Videos",
                          res.getDrawable(R.drawable.ic_media_video_poster))
                      .setContent(intent);
        tabHost.addTab(spec);

        tabHost.setCurrentTab(2);
        
		// Loaded once here and reused for every tab change.
		mRightInAnimation = AnimationUtils.loadAnimation(
				getBaseContext(), R.anim.slide_right_in);
		mRightOutAnimation = AnimationUtils.loadAnimation(
				getBaseContext(), R.anim.slide_right_out);
		mLeftInAnimation = AnimationUtils.loadAnimation(
				getBaseContext(), R.anim.slide_left_in);
		mLeftOutAnimation = AnimationUtils.loadAnimation(
				getBaseContext(), R.anim.slide_left_out);

    }

	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	
    public boolean dispatchTouchEvent (MotionEvent ev)
    {
            // The null check covers events that arrive before onCreate creates the detector. Only
            // events the detector reports as handled are consumed; the rest still reach the tab
            // content.
            return gestureScanner != null && gestureScanner.onTouchEvent (ev) ? true : super.dispatchTouchEvent (ev);
    }	
    
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// Drift over 250 px means the gesture was not horizontal. For example, a swipe from x=400
		// to x=200 (200 > 120) at velocityX -900 with 40 px drift counts as right to left.
		if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
			return false;
		}
		// right to left swipe
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
			// right to left
			changeTab(mRightInAnimation);
        	result = true;
	       
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY ) {
			// left to right
			
			changeTab(mLeftOutAnimation);
            result = true;
		} 		
		
		return result;
	}

	// Handles Right and Left Gestures on the Content View
	private void changeTab(Animation anim) {
		int curTab = tabHost.getCurrentTab();
		
		// With two tabs this toggles 0 to 1 and 1 to 0, so both directions land on the other tab
		// and only the animation differs.
		int nextTab = (curTab + 1) % 2;
		
		tabHost.setCurrentTab(nextTab);
		
		// Animates the whole host rather than the incoming and outgoing views separately.
		tabHost.startAnimation(anim);
		
		
	}

	public boolean onTouchEvent(MotionEvent me) {
		return gestureScanner.onTouchEvent(me);
	}


	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}
	
	/**
	 * Extends {@link TabHost} to allow fling events to change tabs
	 */
	public static class FlingableTabHost extends TabHost {
		
		/**
		 * Picked by fling direction: the in animation goes on the new view, the out animation on
		 * the old one.
		 */
		Animation mRightInAnimation, mRightOutAnimation = null;
		Animation mLeftInAnimation, mLeftOutAnimation = null;

	    GestureDetector mGestureDetector;

	    public FlingableTabHost(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        mRightInAnimation = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_right);
			mRightOutAnimation = AnimationUtils
					.loadAnimation(context, R.anim.slide_out_right);
			mLeftInAnimation = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_left);
			mLeftOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.slide_out_left);

	    	
	        // Ten times the system minimum fling speed, so only fast swipes count and the limit
	        // scales with density.
	        final int velocityThreshhold = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 10;
	        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

	            @Override
	            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	            	int tabCount = getTabWidget().getTabCount();
	            	final int currentTab = getCurrentTab();
	            	
	                // The fling must be fast horizontally and slow vertically.
	                if (Math.abs(velocityX) > velocityThreshhold && Math.abs(velocityY) < velocityThreshhold) {	
	        	         // Negative velocityX means the finger moved left, which shows the next
	        	         // tab.
	        	         final boolean isRightToLeft = velocityX < 0;
	        	        int newTab = 0;
	        	          if (isRightToLeft) {
	        	                newTab = (currentTab + 1) % tabCount;
	        	            } else {
	        	                // Adding tabCount keeps the value non-negative; with 3 tabs on tab
	        	                // 0, (0+3-1)%3 = 2 wraps to the last tab.
	        	                newTab = (currentTab + tabCount - 1) % tabCount;
	        	            }
	        	        // Only true with a single tab, where there is nothing to switch.
	        	        if (newTab == currentTab) {
	        	            return super.onFling(e1, e2, velocityX, velocityY);
	        	        }
	        	        
	        	        // The old view is captured before switching, so both views can be
	        	        // animated.
	        	        final View oldView = getCurrentView();
	        	        setCurrentTab(newTab);
	        	        final View newView = getCurrentView();
	        	        newView.startAnimation(isRightToLeft ? mRightInAnimation : mLeftInAnimation);
	        	        oldView.startAnimation(isRightToLeft ? mRightOutAnimation : mLeftOutAnimation);

	                }

	                return super.onFling(e1, e2, velocityX, velocityY);
	            }
	        });
	        
	    }

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        // Every touch bound for child views is shown to the detector first, so flings are seen
	        // even over children that handle touches.
	        return mGestureDetector.onTouchEvent(ev) ? true : super.onInterceptTouchEvent(ev);
	    }
	}
}
