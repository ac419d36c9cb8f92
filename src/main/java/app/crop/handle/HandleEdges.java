/*
 * Pairs up to one horizontal and one vertical edge that a handle moves. update passes the touch
 * position to each edge that is not null, so a side handle moves only one edge.
 */
package app.crop.handle;

import android.graphics.RectF;

import app.crop.edge.Edge;

class HandleEdges {

    private Edge horizontal;
    private Edge vertical;

    HandleEdges(Edge horizontal, Edge vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    void update(float x, float y, RectF imageRect) {
        if (horizontal != null) {
            horizontal.updateEdge(x, y, imageRect);
        }
        if (vertical != null) {
            vertical.updateEdge(x, y, imageRect);
        }
    }
}
