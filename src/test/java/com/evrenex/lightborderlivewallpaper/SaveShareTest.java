/*
 * Robolectric tests for the save and share buttons on the detail screen and for the permission
 * step before them. Save must copy the original bytes into a folder on external storage and pass
 * the path to the media scanner. The source can be an asset or an http URL served by a local JDK
 * HttpServer. Share must send a JPEG through the app's FileProvider, and each failure must end in
 * a toast. A step before each test empties FileProvider's cached roots so every test resolves its
 * own storage.
 */
package com.evrenex.lightborderlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.evrenex.lightborderlivewallpaper.activity.WallpaperActivity;
import com.evrenex.lightborderlivewallpaper.config.Constant;
import com.evrenex.lightborderlivewallpaper.entity.Content;
import com.evrenex.lightborderlivewallpaper.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    /**
     * Folder under external storage where saved wallpapers land; it is also quoted in the success
     * toast.
     */
    private static final String FOLDER = "Light Border Live Wallpaper";

    @Before
    public void forgetStorageOfEarlierTests() throws Exception {
        // FileProvider caches its roots in a static map, which outlives each test's storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection must open it; the map is static, so get takes a null
        // instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static WallpaperActivity open(String path) {
        // With the permission granted before the click, the action runs at once;
        // actionWaitsForThePermissionAnswer covers the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Screen.open(new Content(3, "nature", path, Constant.WP_TYPE_IMAGE));
    }

    private static byte[] asset(String name) throws Exception {
        return Utils.streamToBytes(RuntimeEnvironment.getApplication().getAssets().open(name));
    }

    private static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), FOLDER + "/" + name);
    }

    private static void awaitToast() throws InterruptedException {
        // Save outcomes and share failures are reported by toast, so its appearance marks the end
        // of the work on other threads.
        Screen.idleUntil(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void saveCopiesTheOriginalBytes() throws Exception {
        open("file:///android_asset/wallpaper.png").findViewById(R.id.layout_save).performClick();
        awaitToast();

        assertArrayEquals(asset("wallpaper.png"), Files.readAllBytes(saved("wallpaper.png").toPath()));
        assertEquals("Image saved in the " + FOLDER + " folder", ShadowToast.getTextOfLatestToast());
        // The first path handed to the media scanner must be the saved file.
        assertEquals(saved("wallpaper.png").getAbsolutePath(),
                ShadowMediaScannerConnection.getSavedPaths().iterator().next());
    }

    @Test
    public void saveDownloadsAnHttpWallpaper() throws Exception {
        byte[] png = asset("wallpaper.png");
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            // The saved file is named after the last segment of the URL path, so
            // ".../walls/sky.png" is saved as sky.png.
            open("http://127.0.0.1:" + server.getAddress().getPort() + "/walls/sky.png")
                    .findViewById(R.id.layout_save).performClick();
            awaitToast();
        } finally {
            // Stopping in finally frees the port even when waiting for the toast times out.
            server.stop(0);
        }
        assertArrayEquals(png, Files.readAllBytes(saved("sky.png").toPath()));
    }

    @Test
    public void failedSaveToastsTheError() throws Exception {
        open("file:///android_asset/missing.png").findViewById(R.id.layout_save).performClick();
        awaitToast();

        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAJpegThroughTheFileProvider() throws Exception {
        WallpaperActivity activity = open("file:///android_asset/wallpaper.png");
        activity.findViewById(R.id.layout_share).performClick();
        // A successful share is detected by the started chooser, not by a toast.
        Screen.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's FileProvider, not a file path.
        assertEquals("com.evrenex.lightborderlivewallpaper.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap jpeg = BitmapFactory.decodeStream(in, null, options);
            // outMimeType comes from the stream's own header, so this shows the shared file is
            // JPEG although the source asset is a PNG.
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(8, jpeg.getWidth());
        }
    }

    @Test
    public void undecodablePictureToastsTheShareError() throws Exception {
        WallpaperActivity activity = open("file:///android_asset/broken.png");
        activity.findViewById(R.id.layout_share).performClick();
        awaitToast();

        assertEquals("Could not share the image", ShadowToast.getTextOfLatestToast());
        // No chooser may be started when the picture cannot be decoded.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void actionWaitsForThePermissionAnswer() throws Exception {
        WallpaperActivity activity = Screen.open(
                new Content(3, "nature", "file:///android_asset/wallpaper.png", Constant.WP_TYPE_IMAGE));
        activity.findViewById(R.id.layout_save).performClick();

        // Without the permission, the click only requests it, with request code 10, and nothing is
        // saved yet.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(saved("wallpaper.png").exists());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test grants the permission and then delivers the answer itself, to show the pending
        // save runs afterwards.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        awaitToast();
        assertNotNull(Files.readAllBytes(saved("wallpaper.png").toPath()));
    }
}
