/*
 * Robolectric tests that open the wallpaper screen on a bundled picture, drive each way of
 * applying it, and check which slots of the shadow wallpaper manager then hold a bitmap and which
 * toast appears. The paths are the chooser dialog with its home, lock and both options, the
 * confirm dialog reached through dialogSetWallpaper, and SetWallpaperTask run directly. The screen
 * finishes part of its work on delayed main-looper messages, so each test idles the looper before
 * asserting. RefusingWallpaperManager is swapped in for one test so that every setBitmap throws,
 * which drives the failure toast.
 */
package com.evrenex.lightborderlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrenex.lightborderlivewallpaper.activity.WallpaperActivity;
import com.evrenex.lightborderlivewallpaper.config.Constant;
import com.evrenex.lightborderlivewallpaper.entity.Content;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetWallpaperTest {

    /**
     * Read after each action; the code treats a null getBitmap result for a flag as an empty slot.
     */
    private final ShadowWallpaperManager wallpapers =
            shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));

    /**
     * Returns only after the ImageView has a drawable, so callers never tap Set before the picture
     * has loaded, which would take the no-dialog branch instead.
     */
    private static WallpaperActivity open(String asset) throws InterruptedException {
        WallpaperActivity activity = Screen.open(
                new Content(4, "nature", "file:///android_asset/" + asset, Constant.WP_TYPE_IMAGE));
        ImageView image = activity.findViewById(R.id.iv_wallpaper);
        Screen.idleUntil(() -> image.getDrawable() != null);
        return activity;
    }

    /** Picks an option of the set-wallpaper dialog and tells which screens then hold a picture. */
    private String choose(int option) throws InterruptedException {
        // Tapping Set opens the chooser, which is then the most recent AlertDialog.
        open("wallpaper.png").findViewById(R.id.layout_set).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // MaterialRippleLayout hands its click listener to its one child, which the tap reaches.
        ((ViewGroup) dialog.findViewById(option)).getChildAt(0).performClick();
        // Two seconds of looper time lets the delayed dismissal and the toast run, so the checks
        // below see their final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals("Wallpaper applied", ShadowToast.getTextOfLatestToast());
        // Joins the names of the filled slots in a fixed order: only the system slot gives "home",
        // both give "homelock", neither gives "".
        return (wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) == null ? "" : "home")
                + (wallpapers.getBitmap(WallpaperManager.FLAG_LOCK) == null ? "" : "lock");
    }

    @Test
    public void homeOption() throws Exception {
        // Each option must fill exactly its own slot, so the expected string also shows that the
        // other slot stayed empty.
        assertEquals("home", choose(R.id.menu_set_home_screen));
    }

    @Test
    public void lockOption() throws Exception {
        assertEquals("lock", choose(R.id.menu_set_lock_screen));
    }

    @Test
    public void bothOption() throws Exception {
        assertEquals("homelock", choose(R.id.menu_set_both));
    }

    @Test
    public void preNougatDialogSetsTheWallpaper() throws Exception {
        // Calls the confirm-dialog path directly instead of going through the Set button.
        open("wallpaper.png").dialogSetWallpaper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The wallpaper is already stored while a dialog is still up; it closes only after more
        // looper time.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The refusing shadow replaces the default wallpaper shadow for this method only.
     */
    @Test
    @Config(shadows = RefusingWallpaperManager.class)
    public void preNougatDialogToastsAFailure() throws Exception {
        open("wallpaper.png").dialogSetWallpaper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This path reports failure with its own wording, unlike the chooser and task paths.
        assertEquals("Could not apply the wallpaper", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setBeforeThePictureHasLoadedOffersNoDialog() {
        // A picture that never decodes leaves the screen as it is before any picture has loaded.
        Screen.open(new Content(5, "nature", "file:///android_asset/broken.png", Constant.WP_TYPE_IMAGE))
                .findViewById(R.id.layout_set).performClick();
        // The screen checks for a loaded picture before building the chooser and reports the
        // failure as a toast instead.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Could not apply the wallpaper", ShadowToast.getTextOfLatestToast());
    }

    /** A wallpaper store that refuses every picture, as a full disk does. */
    @Implements(WallpaperManager.class)
    public static class RefusingWallpaperManager extends ShadowWallpaperManager {
        /**
         * Ignores its arguments and fails on every call, so every write to any slot fails.
         */
        @Override
        @Implementation
        protected int setBitmap(Bitmap image, Rect crop, boolean allowBackup, int which) {
            return RefusingWallpaperManager.<RuntimeException>raise(new IOException("No space left on device"));
        }

        /**
         * Lets a checked IOException leave a method that declares none. T is inferred as
         * RuntimeException at the call site, so the compiler asks for no throws clause. The cast
         * is erased at runtime, so the original IOException propagates unchanged. The int return
         * type lets the call stand in a return statement.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> int raise(Throwable checked) throws T {
            throw (T) checked;
        }
    }

    /**
     * Runs the task twice, once on a loaded picture and once on one that never decodes, and checks
     * the success and failure outcomes.
     */
    @Test
    public void setWallpaperTaskSetsOrToastsTheError() throws Exception {
        WallpaperActivity activity = open("wallpaper.png");
        activity.new SetWallpaperTask(activity).execute();
        Screen.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));

        // Without the reset, the wait below would end at once on the first run's toast.
        ShadowToast.reset();
        activity = Screen.open(new Content(5, "nature", "file:///android_asset/broken.png", Constant.WP_TYPE_IMAGE));
        activity.new SetWallpaperTask(activity).execute();
        Screen.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not set the wallpaper", ShadowToast.getTextOfLatestToast());
        // Even on failure, the most recent dialog must not be left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
