/*
 * Robolectric tests for the favourite star on the detail screen. A click toggles a database row,
 * the star icon, a toast and a local broadcast, and rows are told apart by category as well as id.
 * Both tests reach the app's database through a DatabaseHandler built on the test application
 * context.
 */
package com.evrenex.lightborderlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenex.lightborderlivewallpaper.activity.WallpaperActivity;
import com.evrenex.lightborderlivewallpaper.config.Constant;
import com.evrenex.lightborderlivewallpaper.entity.Content;
import com.evrenex.lightborderlivewallpaper.util.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseHandler db = new DatabaseHandler(context);

    private static Content wallpaper(String category) {
        return new Content(7, category, "file:///android_asset/wallpaper.png", Constant.WP_TYPE_IMAGE);
    }

    /**
     * Reads which drawable resource the star ImageView was last given, so a filled star can be
     * told from an empty one.
     */
    private static int star(WallpaperActivity activity) {
        ImageView star = activity.findViewById(R.id.iv_fav);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starAddsThenRemovesTheFavourite() {
        // One-element array so the anonymous receiver can increment a counter the test reads
        // afterwards.
        int[] refreshes = new int[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh_list_fav"));
        WallpaperActivity activity = Screen.open(wallpaper("nature"));

        activity.findViewById(R.id.layout_fav).performClick();
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // counting broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/wallpaper.png", db.getFavRowByName("nature_7").get(0).getPath());
        assertEquals(R.drawable.icon_star_fill, star(activity));
        assertEquals("Added to Favorite", ShadowToast.getTextOfLatestToast());
        // One broadcast per toggle, so the count is 1 after adding and 2 after removing.
        assertEquals(1, refreshes[0]);

        activity.findViewById(R.id.layout_fav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getFavRowByName("nature_7").size());
        assertEquals(R.drawable.icon_star, star(activity));
        assertEquals("Removed from Favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(2, refreshes[0]);
    }

    @Test
    public void favouriteIsKeyedByCategoryAndId() {
        // Row "nature_7" is stored before any screen opens, so a filled star must come from
        // reading the database when the screen opens.
        db.addtoFavorite(wallpaper("nature"));

        assertEquals(R.drawable.icon_star_fill, star(Screen.open(wallpaper("nature"))));
        WallpaperActivity city = Screen.open(wallpaper("city"));
        assertEquals(R.drawable.icon_star, star(city));
        // Starring city 7 must add "city_7" and leave "nature_7" in place, though both have id 7.
        city.findViewById(R.id.layout_fav).performClick();
        assertEquals(1, db.getFavRowByName("nature_7").size());
        assertEquals(1, db.getFavRowByName("city_7").size());
    }
}
