/*
 * Process-wide name-to-Typeface map. loadFonts fills it once with the four built-in families plus
 * each .TTF asset under font/, keyed by the file's base name. getTypeface looks names up and
 * returns null before loading or for an unknown name.
 */
package app.printer.ui;

import android.content.Context;
import android.graphics.Typeface;

import app.util.FileUtils2;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class FontCache {
    private static Map<String, Typeface> typefaces;

    public static Typeface getTypeface(String fontName) {
        return typefaces != null && typefaces.size() > 0 ? typefaces.get(fontName) : null;
    }

    public static void loadFonts(Context context) {
        // Later calls return at once, even with another Context, so assets are read only on the
        // first call.
        if (typefaces != null) {
            return;
        }

        typefaces = new HashMap<>();
        typefaces.put("DEFAULT", Typeface.DEFAULT);
        typefaces.put("MONOSPACE", Typeface.MONOSPACE);
        typefaces.put("SANS_SERIF", Typeface.SANS_SERIF);
        typefaces.put("SERIF", Typeface.SERIF);
        try {
            String[] fontFiles = context.getAssets().list("font");
            if (fontFiles != null && fontFiles.length > 0) {
                for (String fontFile : fontFiles) {
                    // The suffix check is case-sensitive, so files ending in lower-case .ttf are
                    // skipped.
                    if (fontFile.endsWith(".TTF")) {
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontFile);
                        String fontName = FileUtils2.getBaseName(fontFile);
                        typefaces.put(fontName, typeface);
                    }
                }
            }
        } catch (Exception e) {
            // The map stays non-null, keeping the built-ins and any fonts read before the failure,
            // and later calls do not retry.
            Logger.logError(e.getMessage());
        }
    }
}
