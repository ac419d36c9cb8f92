/*
 * An immutable width and height pair for camera picture sizes. Ordering goes by pixel area, while
 * equality and hashing use both dimensions.
 */
package com.brabevia.kmeditor.appchain.camera;

import androidx.annotation.NonNull;

public class PictureSize implements Comparable<PictureSize> {

    private final int width;

    private final int height;

    public PictureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the area difference, so smaller areas sort first. For example, 640x480 (307200)
     * against 800x600 (480000) gives -172800. Two sizes with the same area, such as 4x3 and 3x4,
     * compare as 0 even though equals is false.
     */
    @Override
    public int compareTo(@NonNull PictureSize size) {
        return width * height - size.width * size.height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof PictureSize) {
            PictureSize size = (PictureSize) obj;
            return width == size.width && height == size.height;
        }
        return false;
    }

    /**
     * For example, 640x480 hashes to (640 << 16) ^ 480.
     */
    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @NonNull
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
