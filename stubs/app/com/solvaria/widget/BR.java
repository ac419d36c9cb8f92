// Stand-in for the data binding ids that the build generates for the picker module (no data binding here).
package com.solvaria.widget;

public class BR {
    public static final int currentDir = 1;
}
