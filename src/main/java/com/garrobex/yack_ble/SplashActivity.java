/*
 * Shows a timed splash screen built by the AwesomeSplash library. The screen closes when its
 * animations finish or when the user flings to the right. initSplash configures the colors, the
 * circular reveal, the logo and the title animations. It also creates a gesture detector that sees
 * each touch before the views do.
 */
package com.garrobex.yack_ble;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.daimajia.androidanimations.library.Techniques;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

public class SplashActivity extends AwesomeSplash {

    /**
     * Thresholds for a right fling: at least 120 px horizontally, no more than 250 px of vertical
     * drift and more than 200 px/s of horizontal speed.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private GestureDetector gestureDetector;

    @Override
    public void initSplash(ConfigSplash configSplash) {
        gestureDetector = new GestureDetector(new SwipeDetector());

        configSplash.setBackgroundColor(R.color.colorPrimary);

        // Durations passed to the configuration are in milliseconds.
        configSplash.setAnimCircularRevealDuration(1000);

        configSplash.setRevealFlagX(4);
        configSplash.setRevealFlagY(2);

        configSplash.setLogoSplash(R.drawable.logo_serialio);
        configSplash.setAnimLogoSplashDuration(2000);
        configSplash.setAnimLogoSplashTechnique(Techniques.Bounce);

        configSplash.setTitleSplash("yACK FAST is provided by Serialio.com");
        configSplash.setTitleTextColor(R.color.colorYellow);
        configSplash.setTitleTextSize(20f);
        configSplash.setAnimTitleDuration(3000);
        configSplash.setAnimTitleTechnique(Techniques.RubberBand);
    }

    @Override
    public void animationsFinished() {
        // Closes the splash when the library reports that the animations are done.
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // A touch the detector consumes, such as a completed right fling, is not passed on to
            // the child views.
            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return gestureDetector.onTouchEvent(event);
    }

    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Example: a drag from x=100 to x=300 with 50 px of vertical drift at 800 px/s gives
            // diff 200 > 120 and finishes; the same drag to the left gives diff -200 and is
            // ignored.
            float diffAbs = Math.abs(e1.getY() - e2.getY());
            float diff = e2.getX() - e1.getX();

            if (diffAbs > SWIPE_MAX_OFF_PATH)
                return false;

            // Right swipe
            if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                finish();
                return true;
            }

            return false;
        }
    }
}
