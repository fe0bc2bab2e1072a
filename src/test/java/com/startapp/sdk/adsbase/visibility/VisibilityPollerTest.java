/*
 * Tests VisibilityPoller's timing and VisibilityChecker's threshold on a 100 x 100 view clipped to
 * half its height by its frame. The poller reports visibility to its listener on a schedule driven
 * by the main looper. Polling ends when the listener returns false or when stop is called.
 */
package com.startapp.sdk.adsbase.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VisibilityPollerTest {

    private Activity activity;
    private View view;

    /** A 100 x 100 view in a 100 x 50 frame, so that half of it is on screen. */
    @Before
    public void showView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        view = new View(activity);
        frame.addView(view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(frame, new FrameLayout.LayoutParams(100, 50));
        // Runs the pending layout pass so the view has its size and position before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock, which drives every scheduled poll.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pollsEvery100msUntilTheListenerDeclines() {
        List<Boolean> updates = new ArrayList<>();
        // Returning visible means the first false answer ends the polling.
        new VisibilityPoller(view, 50, visible -> {
            updates.add(visible);
            return visible;
        });

        idleFor(250);
        // Two updates within 250 ms show polls at 100 and 200 ms, with none at time zero.
        assertEquals(List.of(true, true), updates);
        view.setVisibility(View.INVISIBLE);
        idleFor(100);
        assertEquals(List.of(true, true, false), updates);
        idleFor(500);
        // After the listener returned false at 300 ms, 500 ms more brings no further update.
        assertEquals(3, updates.size());
    }

    @Test
    public void stopEndsPolling() {
        List<Boolean> updates = new ArrayList<>();
        // List.add returns true, so the listener never declines and only stop can end polling.
        VisibilityPoller poller = new VisibilityPoller(view, 50, updates::add);

        idleFor(100);
        poller.stop();
        idleFor(500);
        // A single update at 100 ms, then nothing once stop has run.
        assertEquals(List.of(true), updates);
    }

    @Test
    public void checkerNeedsThePercentOnScreen() {
        // Exactly 50 percent on screen passes at 50 and fails at 51, so the threshold is
        // inclusive.
        assertTrue(VisibilityChecker.isVisible(view, 50));
        assertFalse(VisibilityChecker.isVisible(view, 51));
        assertFalse(VisibilityChecker.isVisible(null, 0));
        // A view that was never attached fails even at a threshold of 0.
        assertFalse(VisibilityChecker.isVisible(new View(activity), 0));
    }
}
