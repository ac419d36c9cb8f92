/*
 * Keeps each width:height ratio in its lowest terms and shares one instance per reduced pair
 * through a two-level cache, so of(1920, 1080) and of(16, 9) return the same object. Parcels
 * rebuild a ratio through of(), and ratios are ordered by their float value. matches() reduces a
 * PictureSize the same way before it compares.
 */
package com.brabevia.kmeditor.appchain.camera;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SparseArrayCompat;

public class AspectRatio implements Comparable<AspectRatio>, Parcelable {

    /**
     * Intern cache keyed first by the reduced x and then by the reduced y, so each reduced pair
     * maps to a single shared instance.
     */
    private static final SparseArrayCompat<SparseArrayCompat<AspectRatio>> sCache = new SparseArrayCompat<>(16);

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {

        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Reads x then y, the order writeToParcel writes them, and goes through of() so the
            // value read back is the cached instance.
            return AspectRatio.of(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };

    private final int mX;

    private final int mY;

    private AspectRatio(int x, int y) {
        mX = x;
        mY = y;
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) passes through the remainders 840, 240 and 120, then
     * returns 120.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int c = a;
            a = b;
            b = c % b;
        }
        return a;
    }

    /**
     * Reduces before the cache lookup, so 32:18 and 16:9 resolve to the same stored entry.
     */
    public static AspectRatio of(int x, int y) {
        int gcd = gcd(x, y);
        x /= gcd;
        y /= gcd;
        SparseArrayCompat<AspectRatio> arrayX = sCache.get(x);
        AspectRatio ratio;
        if (arrayX == null) {
            ratio = new AspectRatio(x, y);
            arrayX = new SparseArrayCompat<>();
            arrayX.put(y, ratio);
            sCache.put(x, arrayX);
        } else {
            ratio = arrayX.get(y);
            if (ratio == null) {
                ratio = new AspectRatio(x, y);
                arrayX.put(y, ratio);
            }
        }
        return ratio;
    }

    @Override
    public int compareTo(AspectRatio another) {
        if (equals(another)) {
            return 0;
        } else if (getValue() - another.getValue() > 0) {
            return 1;
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A 1920x1080 size reduces to 16:9 and so matches of(16, 9).
     */
    public boolean matches(PictureSize size) {
        int gcd = gcd(size.getWidth(), size.getHeight());
        int x = size.getWidth() / gcd;
        int y = size.getHeight() / gcd;
        return mX == x && mY == y;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof AspectRatio) {
            AspectRatio ratio = (AspectRatio) obj;
            return mX == ratio.mX && mY == ratio.mY;
        }
        return false;
    }

    public float getValue() {
        return mX * 1.0f / mY;
    }

    @Override
    public int hashCode() {
        // Swaps the two 16-bit halves of mX and XORs in mY, so 16:9 gives (16 << 16) ^ 9 =
        // 1048585.
        return mY ^ ((mX << (Integer.SIZE / 2)) | (mX >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return mX + ":" + mY;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mX);
        dest.writeInt(mY);
    }
}
