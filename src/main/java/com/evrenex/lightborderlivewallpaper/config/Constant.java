package com.evrenex.lightborderlivewallpaper.config;

public class Constant {

    // Wallpaper types, as stored in Content.getWpType()
    public static final int WP_TYPE_IMAGE = 0;
    /**
     * These values are stored in DatabaseHandler's type column, so renumbering them changes saved
     * favourites.
     */
    public static final int WP_TYPE_GIF = 1;
    public static final int WP_TYPE_VIDEO = 2;
}
