/*
 * Holds one font row as string keys such as name, id and url.
 */
package com.brabevia.kmeditor.font;

import java.util.HashMap;

public class FontEntry extends HashMap<String, String> {
}
