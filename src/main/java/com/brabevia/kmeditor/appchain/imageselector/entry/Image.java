/*
 * Carries one selectable image, with its path, time added, name, MIME type and content Uri, and
 * passes it between components as a Parcelable.
 */
package com.brabevia.kmeditor.appchain.imageselector.entry;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describe:图片实体类
 */

public class Image implements Parcelable {

    // 图片地址
    private String path;
    private long dateAdded;
    private String name;
    private String mimeType;
    private Uri uri;

    /**
     * Reads the fields in the same order writeToParcel writes them, so changing one order without
     * the other misaligns every later field.
     */
    protected Image(Parcel in) {
        path = in.readString();
        dateAdded = in.readLong();
        name = in.readString();
        mimeType = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public Image(String path, long dateAdded, String name, String mimeType, Uri uri) {
        this.path = path;
        this.dateAdded = dateAdded;
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
    }

    public static final Parcelable.Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Exact, case-sensitive match on the stored MIME type, so a null type returns false.
     */
    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(dateAdded);
        dest.writeString(name);
        dest.writeString(mimeType);
        // The Uri is nested as a Parcelable and is read back with Uri's class loader.
        dest.writeParcelable(uri, flags);
    }
}
