/*
 * Robolectric tests for setting a wallpaper as a live wallpaper and for the two wallpaper engines.
 * Three tests press the set button on the detail screen and check the copied files, the stored
 * path, the picker intent or the failure toast. Two tests run an engine against a fake surface
 * holder and check the media player state or the drawn pixels. Native graphics mode makes Bitmap
 * and Canvas really draw, which the GIF test needs to read pixel colours.
 */
package com.evrenex.lightborderlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.evrenex.lightborderlivewallpaper.activity.WallpaperActivity;
import com.evrenex.lightborderlivewallpaper.config.Constant;
import com.evrenex.lightborderlivewallpaper.entity.Content;
import com.evrenex.lightborderlivewallpaper.services.MaterialLiveWallpaperService;
import com.evrenex.lightborderlivewallpaper.services.VideoLiveWallpaper;
import com.evrenex.lightborderlivewallpaper.util.HelperPref;
import com.evrenex.lightborderlivewallpaper.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the video engine reads video_wp.mp4 from; the set flow also copies the GIF here.
     */
    private final File cacheFolder = new File(app.getCacheDir(), "Light Border Live Wallpaper");

    private WallpaperActivity setAsWallpaper(String asset, int type) {
        // Granting the storage permission first makes the click run the action at once instead of
        // waiting for a permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WallpaperActivity activity = Screen.open(new Content(6, "nature", "file:///android_asset/" + asset, type));
        activity.findViewById(R.id.layout_set).performClick();
        return activity;
    }

    private static void assertPickerOpened(WallpaperActivity activity, Class<?> service) throws Exception {
        // Waits for the set flow to finish the activity before the started intent is read.
        Screen.idleUntil(activity::isFinishing);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // The picker must preselect the given service class from this app's package.
        assertEquals(new ComponentName(activity, service),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private byte[] asset(String name) throws Exception {
        return Utils.streamToBytes(app.getAssets().open(name));
    }

    @Test
    public void videoIsCopiedForTheVideoWallpaper() throws Exception {
        WallpaperActivity activity = setAsWallpaper("video.mp4", Constant.WP_TYPE_VIDEO);

        assertPickerOpened(activity, VideoLiveWallpaper.class);
        // The copy is checked byte for byte, at the exact path VideoLiveWallpaper builds.
        assertArrayEquals(asset("video.mp4"), Files.readAllBytes(new File(cacheFolder, "video_wp.mp4").toPath()));
        // The stored path is "<files dir>/<category>_<asset name>", here nature_video.mp4, even
        // for a video.
        assertEquals(app.getFilesDir() + "/nature_video.mp4", HelperPref.getWallpaperName(app));
    }

    @Test
    public void gifIsCopiedToTheStoredPathForTheGifWallpaper() throws Exception {
        WallpaperActivity activity = setAsWallpaper("frames.gif", Constant.WP_TYPE_GIF);

        assertPickerOpened(activity, MaterialLiveWallpaperService.class);
        String stored = HelperPref.getWallpaperName(app);
        assertEquals(app.getFilesDir() + "/nature_frames.gif", stored);
        assertArrayEquals(asset("frames.gif"), Files.readAllBytes(new File(stored).toPath()));
        // The GIF is written twice: to the stored path the GIF engine loads from, and to the cache
        // folder next to a .nomedia marker.
        assertArrayEquals(asset("frames.gif"), Files.readAllBytes(new File(cacheFolder, "frames.gif").toPath()));
        assertTrue(new File(cacheFolder, ".nomedia").exists());
    }

    @Test
    public void failedCopyToastsAndStays() throws Exception {
        WallpaperActivity activity = setAsWallpaper("missing.mp4", Constant.WP_TYPE_VIDEO);

        // For a missing asset the flow must end in the failure toast without finishing the screen.
        Screen.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Sorry, we failed to download the image!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** A wallpaper surface that draws on a bitmap. */
    private static final class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * 16 by 16 matches the size passed to onSurfaceChanged, so the GIF bounds cover the whole
         * bitmap and (15, 15) is its bottom-right pixel.
         */
        final Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            // Every lock draws onto the same bitmap, so each posted frame overwrites the pixels
            // the test reads.
            return new Canvas(bitmap);
        }

        @Override
        public Surface getSurface() {
            // Gives the video engine a real Surface to hand to MediaPlayer.setSurface.
            return new Surface(new SurfaceTexture(false));
        }
    }

    @Test
    public void videoEngineLoopsTheCopiedVideo() throws Exception {
        File video = Utils.createFile(asset("video.mp4"), cacheFolder, "video_wp.mp4");
        // Every data source gets a 1000 ms duration and no preparation delay, so prepare completes
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] players = new MediaPlayer[1];
        // Captures the player the engine creates, because the engine keeps it in a private field.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = player);
        WallpaperService.Engine engine = Robolectric.setupService(VideoLiveWallpaper.class).onCreateEngine();
        BitmapHolder holder = new BitmapHolder();

        engine.onSurfaceCreated(holder);
        assertEquals(DataSource.toDataSource(video.getAbsolutePath()), shadowOf(players[0]).getDataSource());
        assertTrue(players[0].isLooping());
        assertTrue(players[0].isPlaying());
        engine.onSurfaceDestroyed(holder);
        // END is the shadow state after release, which shows onSurfaceDestroyed released the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).getState());
    }

    @Test
    public void gifEngineDrawsEachFrame() throws Exception {
        File gif = Utils.createFile(asset("frames.gif"), app.getFilesDir(), "nature_frames.gif");
        HelperPref.setWallpaperName(app, gif.getAbsolutePath());
        WallpaperService.Engine engine = Robolectric.setupService(MaterialLiveWallpaperService.class).onCreateEngine();
        BitmapHolder holder = new BitmapHolder();

        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 0, 16, 16);
        // The corner pixel turning red and then green shows that more than one frame reached the
        // surface.
        Screen.idleUntil(() -> holder.bitmap.getPixel(15, 15) == Color.RED);
        Screen.idleUntil(() -> holder.bitmap.getPixel(15, 15) == Color.GREEN);
        engine.onSurfaceDestroyed(holder);
    }
}
