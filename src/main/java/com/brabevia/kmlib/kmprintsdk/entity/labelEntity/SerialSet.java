/*
 * Collects tag-to-value pairs in a HashMap; a repeated tag overwrites the earlier value, and
 * toString prints the map.
 */
package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import java.util.HashMap;
import java.util.Map;

public class SerialSet {
  private Map<String, String> mapset;

  public SerialSet() {
    mapset = new HashMap<>();
  }

  public void put(String tag, String val) {
    mapset.put(tag, val);
  }

  @Override
  public String toString() {
    return mapset.toString();
  }
}
