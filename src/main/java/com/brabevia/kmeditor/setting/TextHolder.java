/*
 * Holds a string, initially empty, and exposes it through a getter.
 */
package com.brabevia.kmeditor.setting;

public class TextHolder {
    private String text = "";

    public String getText() {
        return text;
    }
}
