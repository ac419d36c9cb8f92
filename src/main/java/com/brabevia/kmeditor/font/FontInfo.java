/*
 * A font entry stored as a string map, keyed by name, id and url.
 */
package com.brabevia.kmeditor.font;

import java.util.HashMap;

/**
 * 字体信息
 *
 */

public class FontInfo extends HashMap<String, String> {
    public FontInfo(){
        super();
    }



}
