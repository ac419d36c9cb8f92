// Stand-in for the AndroidJLaTeXMath library (served only outside the registry): init keeps the application
// context through which the formula renderer would load its font assets.
package com.brabevia.kmlib.prilefen.core;

import android.content.Context;

public class AjLatexMath {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
