/*
 * Maps a name to a code by substring match, with a fallback.
 */
package app.element;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FieldMapping {

	public String name;
	public ArrayList<Rule> rules;

	public static class Rule implements Serializable {

		public Map<String, String> mappings;
		public String fallback;

		public Rule(int ignored) {
			this.mappings = new HashMap<>();
		}

		public void addMapping(String name, String code) {
			if (fallback == null) {
				fallback = code;
			}
			mappings.put(name, code);
		}

		/**
		 * Returns the code of the first key found inside name, in HashMap iteration order; a null
		 * or empty name, or no hit, gives fallback, the first code ever added, or null if none
		 * was.
		 */
		public String match(String name) {
			if (!TextUtils.isEmpty(name)) {
				for (String key : mappings.keySet()) {
					if (name.contains(key)) {
						return mappings.get(key);
					}
				}
			}
			return fallback;
		}
	}
}
