/*
 * Contract for one onSave call carrying five string values.
 */
package com.brabevia.kmeditor.pkgproject;

public interface SaveCallback {
    void onSave(String typeTab, String name, String type, String mark, String opt);
}
