/*
 * Contract for handing back a result object or reporting a cancel.
 */
package com.brabevia.kmeditor.pkgproject;

public interface ResultCallback {
    void onResult(Object r);
    void onCancel();
}
