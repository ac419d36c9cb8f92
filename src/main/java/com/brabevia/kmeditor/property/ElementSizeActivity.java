/*
 * Activity that only shows the element size layout; it has no behaviour beyond setContentView.
 */
package com.brabevia.kmeditor.property;

import android.app.Activity;
import android.os.Bundle;

import com.brabevia.kmeditor.R;

public class ElementSizeActivity  extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_element_size);
    }

}
