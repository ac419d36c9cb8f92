/*
 * Drags the whole crop window so its center follows the touch point, keeping its size, and then
 * pushes it back inside the image rectangle along each axis.
 */
package app.crop.handle;

import android.graphics.RectF;

import app.crop.edge.Edge;

class CenterHandle extends HandleEdges {
    CenterHandle() {
        super(null, null);
    }

    /* Updates the crop window by directly offsetting the physical edges if the window remains in view, the window will "slide" along the respective edge.
     */
    @Override
    void update(float lastX, float lastY, RectF imageRect) {
        // These are the offsets from the current center to the touch. All four edges move by them,
        // so width and height stay the same.
        final float currX = (Edge.LEFT.getValue() + Edge.RIGHT.getValue()) / 2;
        final float currY = (Edge.TOP.getValue() + Edge.BOTTOM.getValue()) / 2;

        final float offsetX = lastX - currX;
        final float offsetY = lastY - currY;

        Edge.LEFT.shift(offsetX);
        Edge.TOP.shift(offsetY);
        Edge.RIGHT.shift(offsetX);
        Edge.BOTTOM.shift(offsetY);

        // When LEFT lands outside, it is pinned to the image left and RIGHT moves by the same
        // correction: with image left 0, LEFT -20 and RIGHT 180 become 0 and 200. Only one side
        // per axis is corrected.
        if (Edge.LEFT.isOutside(imageRect)) {
            float offset = Edge.LEFT.getValue();
            Edge.LEFT.setValue(imageRect.left);
            offset = Edge.LEFT.getValue() - offset;
            Edge.RIGHT.shift(offset);
        } else if (Edge.RIGHT.isOutside(imageRect)) {
            float offset = Edge.RIGHT.getValue();
            Edge.RIGHT.setValue(imageRect.right);
            offset = Edge.RIGHT.getValue() - offset;
            Edge.LEFT.shift(offset);
        }
        if (Edge.TOP.isOutside(imageRect)) {
            float offset = Edge.TOP.getValue();
            Edge.TOP.setValue(imageRect.top);
            offset = Edge.TOP.getValue() - offset;
            Edge.BOTTOM.shift(offset);
        } else if (Edge.BOTTOM.isOutside(imageRect)) {
            float offset = Edge.BOTTOM.getValue();
            Edge.BOTTOM.setValue(imageRect.bottom);
            offset = Edge.BOTTOM.getValue() - offset;
            Edge.TOP.shift(offset);
        }
    }
}
