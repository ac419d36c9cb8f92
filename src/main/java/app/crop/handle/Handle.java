package app.crop.handle;

import android.graphics.RectF;

import app.crop.edge.Edge;

/**
 * Each handle names the edges a drag moves. Corners move one horizontal and one vertical edge,
 * sides move one edge, and CENTER moves all four.
 */
public enum Handle {

    TOP_LEFT(new HandleEdges(Edge.TOP, Edge.LEFT)),
    TOP_RIGHT(new HandleEdges(Edge.TOP, Edge.RIGHT)),
    BOTTOM_LEFT(new HandleEdges(Edge.BOTTOM, Edge.LEFT)),
    BOTTOM_RIGHT(new HandleEdges(Edge.BOTTOM, Edge.RIGHT)),
    LEFT(new HandleEdges(null, Edge.LEFT)),
    TOP(new HandleEdges(Edge.TOP, null)),
    RIGHT(new HandleEdges(null, Edge.RIGHT)),
    BOTTOM(new HandleEdges(Edge.BOTTOM, null)),
    CENTER(new CenterHandle());

    private HandleEdges edges;

    Handle(HandleEdges edges) {
        this.edges = edges;
    }
    /**
     * Moves the edges belonging to this handle to the given touch position,
     * limited by the image rectangle.
     */
    public void update(float lastX, float lastY, RectF imageRect) {
        // CENTER overrides this to translate the window instead of resizing it.
        edges.update(lastX, lastY, imageRect);
    }
}
