/*
 * Shows two tabs, register and login, in one screen. A tap on a tab swaps the highlight colours of
 * both tabs and replaces the shared content container with that tab's layout. The register content
 * is loaded at start, and the back icon finishes the activity.
 */
package com.brabevia.kmeditor.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;

public class YunActvity extends Activity {

    /**
     * Holds exactly one inflated tab layout at a time; each load empties it first.
     */
    LinearLayout llcontent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activty_yun);
        llcontent=(LinearLayout)findViewById(R.id.content34);
        final LinearLayout register=(LinearLayout)findViewById(R.id.registercontent);
        final TextView tv1=(TextView)register.findViewById(R.id.textView1);
        final LinearLayout login=(LinearLayout)findViewById(R.id.logincontent);
        final TextView tv2=(TextView)login.findViewById(R.id.textViewprintname);
        // The two tab listeners use mirror-image colours: the chosen tab gets the selected
        // background and dark text, the other the unselected background and white text.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setBackgroundResource(R.color.pagebkgunselected);
                tv2.setTextColor(Color.parseColor("#ffffff"));
                register.setBackgroundResource(R.color.pagebkgselected);
                tv1.setTextColor(Color.parseColor("#333333"));
                loadRegisterWindow();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login.setBackgroundResource(R.color.pagebkgselected);
                tv2.setTextColor(Color.parseColor("#333333"));
                register.setBackgroundResource(R.color.pagebkgunselected);
                tv1.setTextColor(Color.parseColor("#ffffff"));
                loadLoginWindow();
            }
        });
        // Only the content is loaded here; the tab colours stay as the layout defines them until
        // the first tap.
        loadRegisterWindow();
        ImageView ivgoback=(ImageView)findViewById(R.id.goback);
        ivgoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YunActvity.this.finish();
            }
        });

    }
    /**
     * Inflating with a null parent means the layout's own root layout_* attributes are ignored,
     * and addView gives the view default layout parameters.
     */
    void loadRegisterWindow()
    {
        llcontent.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(YunActvity.this);
        View viewgroup= inflater.inflate(R.layout.yun_register, null);
        llcontent.addView(viewgroup);
    }
    /**
     * Same steps as loadRegisterWindow, but with the login layout; a tap inflates a new copy, so
     * anything typed in the earlier copy is lost.
     */
    void loadLoginWindow()
    {
        llcontent.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(YunActvity.this);
        View viewgroup= inflater.inflate(R.layout.yun_login, null);
        llcontent.addView(viewgroup);
    }
}
