package com.evrenex.lightborderlivewallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evrenex.lightborderlivewallpaper.activity.WallpaperActivity;
import com.evrenex.lightborderlivewallpaper.entity.Content;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Opens the detail screen as the app does, and waits for work on other threads. */
final class Screen {

    static WallpaperActivity open(Content content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class)
                .putExtra("key_content", content);
        // setup drives the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    }

    /** Runs the main looper, its clock following, until the condition holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Advancing the clock runs delayed main-thread posts, and the sleep gives background
            // threads real time. 200 × 50 ms gives the ten seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the last try.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
