package com.brabevia.kmlib.kmwidget.wheelview;

/**
 * Wheel scrolled listener interface.
 * <p> The onScrollingStarted() method is called when the scrolling starts.
 * <p> The onScrollingFinished() method is called when the scrolling stops.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose scrolling started
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose scrolling ended
     */
    void onScrollingFinished(WheelView wheel);
}
