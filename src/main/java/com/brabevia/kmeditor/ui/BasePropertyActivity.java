/*
 * Base activity for property screens built on activity_propertyselect, with helpers to set the
 * header title and to inflate a content layout into the body container. mysetActivityTitle needs a
 * header view containing a title TextView. mysetContentLayout needs a bodylayout LinearLayout.
 */
package com.brabevia.kmeditor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class BasePropertyActivity extends KMBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    public void mysetActivityTitle(int resid)
    {
        RelativeLayout toprl = (RelativeLayout) findViewById(R.id.header);
        TextView title = toprl.findViewById(R.id.title);
        title.setText(resid);
    }

    /**
     * The inflated layout's root must be a LinearLayout, or the cast throws ClassCastException.
     * Each call appends one more view to bodylayout, filling its full width and height.
     */
    public LinearLayout mysetContentLayout( int layout )
    {
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.bodylayout);
        View contentView = View.inflate(this, layout, null);
        contentView.setLayoutParams(vlp);
        bodyLayout.addView(contentView);
        return (LinearLayout)contentView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_propertyselect;
    }
}
