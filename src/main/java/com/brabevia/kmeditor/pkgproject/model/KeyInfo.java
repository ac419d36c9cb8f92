/*
 * Holds key fields as strings. toString emits attr, keyB, server and keyD joined by commas, and
 * leaves keyA and keyC out.
 */
package com.brabevia.kmeditor.pkgproject.model;

public class KeyInfo {
    public String keyA;
    public String keyB;
    public String keyC;
    public String keyD;
    public String attr;
    public String server;
    @Override
    public String toString() {
        // Null fields print as "null". For example, only attr "1" set gives "1,null,null,null".
        StringBuilder sb = new StringBuilder();
        return sb.append(attr).append(",").append(keyB).
                append(",").append(server).append(",").append(keyD).toString();
    }
}
