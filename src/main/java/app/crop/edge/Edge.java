/*
 * Holds the four sides of one crop window as mutable values on the enum constants, so every caller
 * shares a single window. A drag calls updateEdge on an edge, which clamps the touch coordinate to
 * the image rectangle and keeps at least 80 units between opposite edges. shift moves an edge with
 * no limits, and getWidth and getHeight read the current size. The clamp helpers read the opposite
 * edge, so that edge's value must already be set.
 */
package app.crop.edge;

import android.graphics.RectF;

public enum Edge {
    LEFT,
    TOP,
    RIGHT,
    BOTTOM;

    /**
     * Target horizontal or vertical coordinate of the edge.
     */
    private float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    /**
     * Limits a new bottom coordinate to the image rectangle; inside it, keeps
     * the minimum crop height below the top edge.
     */
    private static float clampBottom(float lastY, RectF imageRect) {
        // Past the image bottom, the image bottom is returned without the minimum-size check.
        // Otherwise, with TOP at 100, lastY 150 becomes 180 and lastY 200 stays 200.
        final float MIN_CROP_SIZE = 80.0f;

        if (imageRect.bottom - lastY < 0) {
            return imageRect.bottom;
        }

        if (lastY - Edge.TOP.getValue() <= MIN_CROP_SIZE) {
            lastY = Edge.TOP.getValue() + MIN_CROP_SIZE;
        }
        return lastY;
    }

    private static float clampLeft(float lastX, RectF imageRect) {
        final float MIN_CROP_SIZE = 80.0f;
        // A coordinate left of the image returns the image left unchanged. Otherwise the edge may
        // come no closer than 80 to RIGHT, so with RIGHT at 300, 250 becomes 220.
        if (lastX - imageRect.left < 0) {
            return imageRect.left;
        }
        if (lastX + MIN_CROP_SIZE >= Edge.RIGHT.getValue()) {
            lastX = Edge.RIGHT.getValue() - MIN_CROP_SIZE;
        }
        return lastX;
    }

    private static float clampRight(float lastX, RectF imageRect) {
        final float MIN_CROP_SIZE = 80.0f;
        if (imageRect.right - lastX < 0) {
            return imageRect.right;
        }
        if (lastX - Edge.LEFT.getValue() <= MIN_CROP_SIZE) {
            lastX = Edge.LEFT.getValue() + MIN_CROP_SIZE;
        }
        return lastX;
    }

    private static float clampTop(float lastY, RectF imageRect) {
        final float MIN_CROP_SIZE = 80.0f;
        if (lastY - imageRect.top < 0) {
            return imageRect.top;
        }
        if (lastY + MIN_CROP_SIZE >= Edge.BOTTOM.getValue()) {
            lastY = Edge.BOTTOM.getValue() - MIN_CROP_SIZE;
        }
        return lastY;
    }

    public static float getHeight() {
        return Edge.BOTTOM.getValue() - Edge.TOP.getValue();
    }

    public static float getWidth() {
        return Edge.RIGHT.getValue() - Edge.LEFT.getValue();
    }

    /**
     * True only when this edge lies beyond its own side of the image; an edge exactly on the
     * border counts as inside.
     */
    public boolean isOutside(RectF imageRect) {
        switch (this) {
            case TOP:
                return value - imageRect.top < 0;
            case BOTTOM:
                return imageRect.bottom - value < 0;
            case LEFT:
                return value - imageRect.left < 0;
            default: // RIGHT
                return imageRect.right - value < 0;
        }
    }
    /**
     * Adds 'offset' to this edge (or scoots the edge over by 'offset').
     */
    public void shift(float offset) {
        value += offset;
    }

    /**
     * Sets the specified coordinate of this edge.
     */
    public void updateEdge(float lastX, float lastY, RectF imageRect) {
        switch (this) {
            case TOP:
                // Each edge uses only the coordinate on its own axis: TOP and BOTTOM take lastY,
                // LEFT and RIGHT take lastX.
                value = clampTop(lastY, imageRect);
                break;
            case LEFT:
                value = clampLeft(lastX, imageRect);
                break;
            case RIGHT:
                value = clampRight(lastX, imageRect);
                break;
            case BOTTOM:
                value = clampBottom(lastY, imageRect);
                break;
        }
    }
}
