package com.brabevia.kmeditor.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.i_2;
import androidx.recyclerview.widget.j_2;

/**
 * A snap helper that advances at most one item per fling. A backward fling stays on the current
 * start item.
 */
public class LoopSnapHelper extends j_2 {
    private i_2 orientationHelper;
    private boolean loopEnabled = false;

    /**
     * Cached from the first layout manager passed in. Later calls reuse it even if given a
     * different manager.
     */
    private i_2 getOrientationHelper(RecyclerView.o_2 layoutManager) {
        if (orientationHelper == null) {
            orientationHelper = i_2.a(layoutManager);
        }
        return orientationHelper;
    }

    /**
     * Returns the attached child with the smallest helper.g value, or null when there are no
     * children.
     */
    private View findStartView(RecyclerView.o_2 layoutManager, i_2 helper) {
        int childCount = layoutManager.J();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        int startest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.I(i);
            int childStart = helper.g(child);
            if (childStart < startest) {
                startest = childStart;
                closestChild = child;
            }
        }
        return closestChild;
    }

    // Moves one item forward on a forward fling; past the last item it wraps to 0 when looping is enabled
    @Override
    public int h(RecyclerView.o_2 layoutManager, int velocityX, int velocityY) {
        // Returns -1 when there are no items, no attached child, or the child's position cannot be
        // resolved.
        final int itemCount = layoutManager.Y();
        if (itemCount == 0) {
            return -1;
        }
        final View currentView = findStartView(layoutManager, getOrientationHelper(layoutManager));
        if (currentView == null) {
            return -1;
        }
        final int currentPosition = layoutManager.h0(currentView);
        if (currentPosition == -1) {
            return -1;
        }
        // Uses velocityX when layoutManager.k() is true, otherwise velocityY. Zero velocity counts
        // as backward.
        final boolean forwardDirection = layoutManager.k() ? velocityX > 0
                : velocityY > 0;

        if (forwardDirection) {
            if (currentPosition == layoutManager.Y() - 1) {
                // Without looping, a forward fling on the last item stays there.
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
