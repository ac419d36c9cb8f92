/*
 * Groups picture sizes into buckets keyed by aspect ratio, and each bucket is a TreeSet ordered by
 * PictureSize.compareTo. addSize files each size under the first existing ratio that matches it,
 * or starts a new bucket keyed by AspectRatio.of(width, height). findBucket then returns the
 * bucket for a requested ratio, falling back to the nearest ratio by getValue() when there is no
 * exact key.
 */
package com.brabevia.kmeditor.appchain.camera;

import android.util.ArrayMap;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SizeBucketMap {

    private final ArrayMap<AspectRatio, SortedSet<PictureSize>> buckets = new ArrayMap<>();

    /**
     * Returns false only when an equal size is already in the matching bucket. A size goes into
     * the first matching ratio the key iteration reaches and is never added to a second bucket.
     */
    public boolean addSize(PictureSize size) {

        for (AspectRatio ratio : buckets.keySet()) {
            if (ratio.matches(size)) {
                final SortedSet<PictureSize> sizes = buckets.get(ratio);
                if (sizes.contains(size)) {
                    return false;
                } else {
                    sizes.add(size);
                    return true;
                }
            }
        }

        // No existing ratio matched, so this size becomes the first member of a new bucket.
        SortedSet<PictureSize> sizeSortedSet = new TreeSet<>();
        sizeSortedSet.add(size);
        buckets.put(AspectRatio.of(size.getWidth(), size.getHeight()), sizeSortedSet);
        return true;
    }

    void clearBuckets() {
        buckets.clear();
    }

    Set<AspectRatio> getRatios() {
        return buckets.keySet();
    }

    /**
     * Picks the ratio with the smallest absolute difference below 1.0. For example, a request of
     * 1.7 against keys 1.33 and 1.78 gives differences of 0.37 and 0.08, so the 1.78 bucket is
     * chosen. When the map is empty, or no key lies within 1.0, selectedRatio stays as the request
     * and the method returns null.
     */
    SortedSet<PictureSize> findBucket(AspectRatio ratio) {
        SortedSet<PictureSize> sizeSortedSet;
        if (buckets.get(ratio) != null) {
            sizeSortedSet = buckets.get(ratio);
        } else {
            // no exact match: use the bucket whose ratio is closest
            float minValue = 1.0f;
            AspectRatio selectedRatio = ratio;
            for (AspectRatio item : getRatios()) {
                if (Math.abs(ratio.getValue() - item.getValue()) < minValue) {
                    minValue = Math.abs(ratio.getValue() - item.getValue());
                    selectedRatio = item;
                }
            }
            sizeSortedSet = buckets.get(selectedRatio);
        }
        return sizeSortedSet;
    }
}
