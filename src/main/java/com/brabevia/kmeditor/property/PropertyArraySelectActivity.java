/*
 * Screen that lists the entries of a string-array resource, named by the "array" extra, as
 * tappable rows. The row whose text equals the "value" extra gets a teal circle. Tapping a row
 * returns RESULT_OK with the row index, as the string "type" and the int "tag", plus the entry
 * text as "value", then finishes. The back arrow and the back key both finish without setting a
 * result, so the caller gets the default cancelled result.
 */
package com.brabevia.kmeditor.property;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.BaseActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import app.screen.ScreenUtil;

public class PropertyArraySelectActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_property_array_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        setTitleText(title);
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.bodylayout);
        ImageView goback = findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSelect();
            }
        });
        // With no "array" extra, R.array.nodef is listed.
        int enrollObj = intent.getIntExtra("array", R.array.nodef);
        String selectedName = intent.getStringExtra("value");
        buildOptions(mLinearLayout, enrollObj, selectedName);
    }

    void finishSelect() {
        finish();
    }

    void buildOptions(LinearLayout bodyLayout, int enrollObj, String selectedName) {
        final Resources res = getResources();
        // An empty array builds no rows.
        final String[] options = res.getStringArray(enrollObj);
        for (int i = 0; i < options.length; i++) {
            // 分行
            LinearLayout optionlayout = new LinearLayout(this);
            LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.dpToPx(37.0f));
            optionlayout.setLayoutParams(parm);
            optionlayout.setBackgroundColor(res.getColor(R.color.colorBody));
            optionlayout.setClickable(true);
            optionlayout.setOrientation(LinearLayout.HORIZONTAL);
            // The row index is stored as a string tag and read back through ViewUtil.getTagInt in
            // the click handler; for example, the third row has tag "2".
            optionlayout.setTag(String.valueOf(i));

            TextView txt = new TextView(this);
            txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            txt.setPadding(20, 0, 0, 0);
            txt.setText(options[i]);
            txt.setTextColor(Color.WHITE);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.dpToPx(8.0f));
            optionlayout.addView(txt);

            // A zero-width view with weight 1 takes up the remaining width, which pushes the
            // circle icon to the right end of the row.
            LinearLayout hole = new LinearLayout(this);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lp2.weight = 1.0f;
            hole.setLayoutParams(lp2);
            hole.setOrientation(LinearLayout.HORIZONTAL);
            optionlayout.addView(hole);

            ImageView img = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtil.dpToPx(40.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            img.setLayoutParams(lp);
            img.setPadding(0, 10, 20, 10);
            // Matching uses exact text, so a null or differently spelled value leaves every row
            // white.
            if (options[i].equals(selectedName)) {
                img.setImageResource(R.drawable.pcircle_teal);
            } else {
                img.setImageResource(R.drawable.pcircle_white);
            }
            optionlayout.addView(img);
            bodyLayout.addView(optionlayout);

            // A 4-pixel strip in colorBody2 follows each row as a separator.
            LinearLayout ln = new LinearLayout(this);
            ln.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 4));
            ln.setBackgroundColor(res.getColor(R.color.colorBody2));
            ln.setOrientation(LinearLayout.HORIZONTAL);
            bodyLayout.addView(ln);

            optionlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tagVal = ViewUtil.getTagInt(v);
                    Log.d("KKK", "BEFORE= " + String.valueOf(tagVal));
                    Intent intent = new Intent();
                    intent.putExtra("type", String.valueOf(tagVal));
                    intent.putExtra("tag", tagVal);
                    // options is captured from the enclosing method, so the index from the tag
                    // picks the same text shown in the row.
                    intent.putExtra("value", options[tagVal]);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and goes through finishSelect, the same path as the back arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishSelect();
            return true;
        }
        // 其它照常
        return super.onKeyDown(keyCode, event);
    }

}
