/*
 * Immutable value for one wallpaper that can be passed between screens in a Parcel. writeToParcel
 * and the Parcel constructor must use the same field order, because the Parcel carries no field
 * names.
 */
package com.evrenex.lightborderlivewallpaper.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One wallpaper: its id within its category, the category, the path (a file:///android_asset/ path
 * or an http(s) URL) and its type, one of Constant.WP_TYPE_*.
 */
public class Content implements Parcelable {

    private final int id;
    private final String category;
    private final String path;
    private final int wpType;

    public Content(int id, String category, String path, int wpType) {
        this.id = id;
        this.category = category;
        this.path = path;
        this.wpType = wpType;
    }

    protected Content(Parcel in) {
        // Reads in the exact order writeToParcel writes: int, string, string, int. Reordering
        // either side would swap category and path or mix up id and type.
        this(in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public String getPath() {
        return path;
    }

    public int getWpType() {
        return wpType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(category);
        dest.writeString(path);
        dest.writeInt(wpType);
    }
}
