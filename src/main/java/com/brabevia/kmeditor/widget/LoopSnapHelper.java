/*
 * LinearSnapHelper whose fling target is the next item after the current one, where the current
 * item is the attached child with the smallest start edge. A forward fling moves one position and
 * any other fling stays on the current item. When looping is enabled, a forward fling from the
 * last item goes back to position 0.
 */
package com.brabevia.kmeditor.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;

public class LoopSnapHelper extends LinearSnapHelper {
    /**
     * Always a horizontal helper, created on first use and reused for later calls.
     */
    private OrientationHelper orientationHelper;
    /**
     * False by default, so a forward fling on the last item keeps it in place.
     */
    private boolean loopEnabled = false;

    private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
        if (orientationHelper == null) {
            orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return orientationHelper;
    }

    /**
     * Returns the attached child with the smallest getDecoratedStart value, or null when there are no
     * children.
     */
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int startest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childStart = helper.getDecoratedStart(child);
            if (childStart < startest) {
                startest = childStart;
                closestChild = child;
            }
        }
        return closestChild;
    }

    // Moves one item forward on a forward fling; past the last item it wraps to 0 when looping is enabled
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Returns -1 when there are no items, no attached child, or no adapter position for the
        // current child.
        final int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return -1;
        }
        final View currentView = findStartView(layoutManager, getOrientationHelper(layoutManager));
        if (currentView == null) {
            return -1;
        }
        final int currentPosition = layoutManager.getPosition(currentView);
        if (currentPosition == -1) {
            return -1;
        }
        // Uses velocityX when layoutManager.canScrollHorizontally() is true, otherwise velocityY. Zero velocity counts
        // as backward.
        final boolean forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0
                : velocityY > 0;

        if (forwardDirection) {
            // Example with 5 items and current position 4: looping returns 0, otherwise 4.
            if (currentPosition == layoutManager.getItemCount() - 1) {
                return loopEnabled ? 0 : currentPosition;
            }
            return currentPosition + 1;
        } else {
            return currentPosition;
        }

    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

}
