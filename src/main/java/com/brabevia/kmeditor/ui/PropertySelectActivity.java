/*
 * Shows the property selection layout through BaseActivity; setTitleRes writes a string resource
 * into the title view found inside the header layout, which that layout must contain.
 */
package com.brabevia.kmeditor.ui;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class PropertySelectActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_propertyselect;
    }

    /**
     * 设置子窗口标题文本
     **/
    public void setTitleRes(int resId) {
        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
        TextView t = (TextView) header.findViewById(R.id.title);
        t.setText(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
