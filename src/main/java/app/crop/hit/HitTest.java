/*
 * Maps a touch point to the crop-window handle it grabs and measures how far the touch lies from
 * that handle's exact point. findHandle gives corners priority, then the four sides, then the
 * interior. offsetForHandle records the gap, so a drag can move the handle point rather than the
 * finger position. Both methods take the window as plain left, top, right and bottom floats.
 */
package app.crop.hit;

import android.graphics.PointF;

import app.crop.handle.Handle;

/**
 * A utility class to determince which handle of the cropping rectangle is
 * pressed according to the touch position.
 */
public class HitTest {
    /**
     * 거리
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        // Euclidean distance between the two points, used to compare the corners.
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Calculates the offset of the touch point from the precise position of the specified handle.
     */
    public static void offsetForHandle(final Handle handle, float x, float y, float left, float top, float right, float bottom, PointF touchOffset) {
        // Each offset is the handle coordinate minus the touch coordinate, so adding it to later
        // touch positions gives the handle point: with left 100 and touch x 110, the x offset is
        // -10. Side handles leave the other axis at 0, and CENTER measures from the window's
        // middle.
        float pressOffsetX;
        float pressOffsetY;
        switch (handle) {
            case BOTTOM_LEFT:
                pressOffsetX = left - x;
                pressOffsetY = bottom - y;
                break;
            case BOTTOM_RIGHT:
                pressOffsetX = right - x;
                pressOffsetY = bottom - y;
                break;
            case TOP_LEFT:
                pressOffsetX = left - x;
                pressOffsetY = top - y;
                break;
            case TOP_RIGHT:
                pressOffsetX = right - x;
                pressOffsetY = top - y;
                break;
            case LEFT:
                pressOffsetX = left - x;
                pressOffsetY = 0;
                break;
            case TOP:
                pressOffsetX = 0;
                pressOffsetY = top - y;
                break;
            case RIGHT:
                pressOffsetX = right - x;
                pressOffsetY = 0;
                break;
            case BOTTOM:
                pressOffsetX = 0;
                pressOffsetY = bottom - y;
                break;
            case CENTER:
                float centerX = (right + left) / 2;
                float centerY = (bottom + top) / 2;
                pressOffsetX = centerX - x;
                pressOffsetY = centerY - y;
                break;
            // Reached only by a constant without its own case, which gets no offset.
            default:
                pressOffsetX = 0;
                pressOffsetY = 0;
        }
        touchOffset.x = pressOffsetX;
        touchOffset.y = pressOffsetY;
    }


    /**
     * Finds the handle of the crop rectangle at the given touch position.
     * @param x           the x-coordinate of the touch
     * @param y           the y-coordinate of the touch
     * @return the pressed handle, or null if none
     */

    public static Handle findHandle(float x, float y, float left, float top, float right, float bottom, float targetRadius) {
        Handle pressedHandle = null;

        // Find the handle closest to the touch position.
        float minimumDistance = Float.POSITIVE_INFINITY;
        // Corners are checked in a fixed order, and a later one wins only when strictly closer, so
        // on a tie the earlier corner is kept.
        float distance = distance(x, y, left, top);
        if (distance < minimumDistance) {
            minimumDistance = distance;
            pressedHandle = Handle.TOP_LEFT;
        }
        distance = distance(x, y, right, top);
        if (distance < minimumDistance) {
            minimumDistance = distance;
            pressedHandle = Handle.TOP_RIGHT;
        }
        distance = distance(x, y, left, bottom);
        if (distance < minimumDistance) {
            minimumDistance = distance;
            pressedHandle = Handle.BOTTOM_LEFT;
        }
        distance = distance(x, y, right, bottom);
        if (distance < minimumDistance) {
            minimumDistance = distance;
            pressedHandle = Handle.BOTTOM_RIGHT;
        }
        // The nearest corner counts only within targetRadius. With radius 30, a touch 25 from
        // TOP_LEFT returns TOP_LEFT even if it is also near the top side.
        if (minimumDistance <= targetRadius) {
            return pressedHandle;
        }

        // Sides are tried in the order TOP, BOTTOM, LEFT, RIGHT, and the first match wins; this
        // decides ties on a window thinner than twice the radius.
        if (isNearHorizontalEdge(x, y, left, right, top, targetRadius)) {
            return Handle.TOP;
        }
        if (isNearHorizontalEdge(x, y, left, right, bottom, targetRadius)) {
            return Handle.BOTTOM;
        }

        if (isNearVerticalEdge(x, y, left, top, bottom, targetRadius)) {
            return Handle.LEFT;
        }
        if (isNearVerticalEdge(x, y, right, top, bottom, targetRadius)) {
            return Handle.RIGHT;
        }
        // Touches inside the window, borders included, move the whole window; any other touch
        // returns null.
        if (isInsideRect(x, y, left, top, right, bottom)) {
            return Handle.CENTER;
        }
        return null;
    }

    private static boolean isNearHorizontalEdge(float x, float y, float left, float right, float edge, float targetRadius) {
        // x must lie strictly between left and right; touches beyond either end do not count as
        // this side.
        return x > left && x < right && Math.abs(y - edge) <= targetRadius;
    }

    private static boolean isNearVerticalEdge(float x, float y, float edge, float top, float bottom, float targetRadius) {
        return Math.abs(x - edge) <= targetRadius && y > top && y < bottom;
    }

    private static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
