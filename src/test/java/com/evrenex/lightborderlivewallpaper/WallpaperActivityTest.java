/*
 * Robolectric tests of the wallpaper screen's two display modes and its close animation. An image
 * Content puts the decoded asset in the ImageView, hides the video surface and fades the buttons
 * in. A video Content shows the surface and starts a looping MediaPlayer once surfaceCreated is
 * called, replacing the player each time the surface is created again. Each test waits on the main
 * looper, or polls with Screen.idleUntil, before asserting.
 */
package com.evrenex.lightborderlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.evrenex.lightborderlivewallpaper.activity.WallpaperActivity;
import com.evrenex.lightborderlivewallpaper.config.Constant;
import com.evrenex.lightborderlivewallpaper.entity.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperActivityTest {

    @Test
    public void opensImageWallpaper() throws Exception {
        WallpaperActivity activity = Screen.open(
                new Content(1, "nature", "file:///android_asset/wallpaper.png", Constant.WP_TYPE_IMAGE));
        ImageView image = activity.findViewById(R.id.iv_wallpaper);

        // Decoding finishes asynchronously, so the drawable is only checked after it appears.
        Screen.idleUntil(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Checking one known pixel shows that the bitmap on screen is the decoded asset and not a
        // placeholder.
        assertEquals(0xFF2196F3, shown.getPixel(4, 4));
        assertEquals(View.GONE, activity.findViewById(R.id.surface_view).getVisibility());
        ImageView star = activity.findViewById(R.id.iv_fav);
        // The favourite view shows the icon_star resource.
        assertEquals(R.drawable.icon_star, shadowOf(star.getDrawable()).getCreatedFromResId());

        View buttons = activity.findViewById(R.id.layout_button);
        // The buttons start fully transparent and are fully opaque after two seconds of looper
        // time, so the fade-in ends within that window.
        assertEquals(0f, buttons.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1f, buttons.getAlpha(), 0f);
    }

    @Test
    public void playsVideoWallpaperInALoop() throws Exception {
        // Every source reports a 1000 ms length and zero preparation delay, so prepare completes
        // without extra waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A one-slot array lets the lambda store the player, since lambdas capture only
        // effectively final locals. Each new player overwrites the slot, so it always holds the
        // latest one.
        MediaPlayer[] players = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
        WallpaperActivity activity = Screen.open(
                new Content(2, "nature", "file:///android_asset/video.mp4", Constant.WP_TYPE_VIDEO));
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        View spinner = activity.findViewById(R.id.spinkit_progress);
        // In video mode the surface is shown while the image and share views are hidden.
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_wallpaper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_share).getVisibility());

        // Android tells the screen that its surface exists; playback starts from there.
        Runnable surfaceCreated = () -> {
            // The fake holder keeps the callbacks the screen registered, so calling them stands in
            // for the system's notice that the surface exists.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        };
        surfaceCreated.run();
        // The spinner hides once playback is under way, after which the player can be inspected.
        Screen.idleUntil(() -> spinner.getVisibility() == View.GONE);
        MediaPlayer first = players[0];
        assertTrue(first.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        // Back from the background, the surface is created again: a new player, the old one released.
        surfaceCreated.run();
        // The wait ends only when a different player has reached STARTED, not merely when the old
        // one stops.
        Screen.idleUntil(() -> players[0] != first && shadowOf(players[0]).getState() == ShadowMediaPlayer.State.STARTED);
        // END is the state of a released player, so the old one was released rather than left
        // running.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void backSlidesButtonsDownThenCloses() {
        WallpaperActivity activity = Screen.open(
                new Content(1, "nature", "file:///android_asset/wallpaper.png", Constant.WP_TYPE_IMAGE));
        // Lets the entry fade finish so the back animation starts from the settled layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View buttons = activity.findViewById(R.id.layout_button);

        activity.findViewById(R.id.vw_back).performClick();
        // Back does not finish at once; closing waits for the slide.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second the buttons sit 800 pixels lower and the activity is finishing, so
        // finish follows the end of the slide.
        assertEquals(800f, buttons.getTranslationY(), 0f);
        assertTrue(activity.isFinishing());
    }

}
