/*
 * Shows a list of selectable options for one property, chosen by the caller's "action" extra, and
 * marks the row whose tag equals the "value" extra. onCreate sets the title and back button, then
 * loadActions inflates the matching option layout and gives every tagged row a click listener. A
 * click either writes the chosen number into the shared global font or print-values objects, or
 * sends it back to the caller as an activity result, mostly under the "type" key. The activity
 * then finishes. The action and from fields, set in loadActions, are what the click listeners
 * later read to decide which of these happens.
 */
package com.brabevia.kmeditor.property;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.font.font;
import com.brabevia.kmeditor.label.PrintValues;
import com.brabevia.kmeditor.ui.KMBaseActivity;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;

public class PropertySelectActivity extends KMBaseActivity {
    @Override
    protected int getLayoutId() {
        // Activity layout supplied through the base class hook; the option body itself is added
        // into its bodylayout at runtime.
        return R.layout.activity_propertyselect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The screen title comes from the caller's "title" extra.
        setTitle(intent.getStringExtra("title"));
        LinearLayout bodylayout = (LinearLayout) findViewById(R.id.bodylayout);
        ImageView goback = (ImageView) findViewById(R.id.goback);
        goback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goback();
            }
        });
        loadActions(bodylayout, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and routed to goback, so it closes the screen the same way
        // as the on-screen back arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both fields are filled by loadActions and read later inside the row click listeners, so they
     * must be set before any row can be clicked.
     */
    String action = "";
    String fromString = "";

    void goback() {
        finish();
    }

    /**
     * Inflates the option layout for the requested action, fills the optional spacing field, marks
     * the current value and attaches a click handler to each usable row, then adds the layout to
     * the body.
     */
    void loadActions(LinearLayout bodylayout, Intent intent) {
        action = intent.getStringExtra("action");
        fromString = intent.getStringExtra("from");
        // A missing "from" extra becomes empty, so the barcode1d branches treat it as not given
        // and set no result.
        if (fromString == null) fromString = "";
        String value = intent.getStringExtra("value");
        LinearLayout lay = null;
        // Paired keys such as "pagetype" and "pagetype2" share one layout; only the click handling
        // below tells them apart.
        switch (action) {
            case "fontsize":
            case "txtelementfontsize":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_fontsize, null);
                break;
            case "textmode":
            case "elementtextmode":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_textmode, null);
                break;
            case "linetype":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_linetype, null);
                break;
            case "filltype":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_filltype, null);
                break;
            case "linestyle":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_linestyle, null);
                break;
            case "barcode2dtype":
            case "elementbarcode2dtype":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode2d_barcodetype, null);
                break;
            case "barcode2dencoding":
            case "elementbarcode2dencoding":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode2d_encoding, null);
                break;
            case "blankspacewidth":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_elementbarcode2dblankwidth, null);
                break;
            case "errorcorrectionlevel":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_elementbarcode2d_errorcorrectionlevel, null);
                break;
            case "timertype":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_timeformat, null);
                break;
            case "elementtextrowspace":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_textrowspace, null);
                break;
            case "elementtextalignhorz":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_alignhorz, null);
                break;
            case "elementtextalignvert":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_alignvert, null);
                break;
            case "barcode1dtype":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode1d_barcodetype, null);
                break;
            case "barcode1dplace":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_barcode1d_readplace, null);
                break;
            case "pagetype":
            case "pagetype2":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_pagetype, null);
                break;
            case "printdirect":
            case "printdirect2":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printdirect, null);
                break;
            case "printquantity":
            case "printquantity2":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printquantity, null);
                break;
            case "printdestiny":
            case "printdestiny2":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printdestiny, null);
                break;
            case "printspeed":
            case "printspeed2":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printspeed, null);
                break;
            case "printertype":
                lay = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.select_printertype, null);
                break;
        }


        // The inflated layout is made to fill the body container.
        lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The row-spacing layout also holds a free-entry field, prefilled here from the "value2"
        // extra.
        if (this.action.equals("elementtextrowspace")) {
            EditText editText = (EditText) lay.findViewById(R.id.editLineSpace);
            if (editText != null) {
                String value2 = intent.getStringExtra("value2");
                editText.setText(value2);
            }
        }

        // Each tagged row is a selectable option; the row matching the current value is marked
        int count = lay.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout row = (LinearLayout) lay.getChildAt(i);
            if (row == null) continue;
            // Rows with no tag, an empty tag or the tag "-1" are skipped, so they are never marked
            // and get no listener.
            if (row.getTag() == null) {
                continue;
            }
            String val = row.getTag().toString();
            if (val.length() == 0 || val.equals("-1")) continue;

            // The match is a plain string comparison: a value of "2" marks the row tagged "2", but
            // a row tagged "02" would not match.
            if (value.equals(val)) {
                int dp9 = UnitConvert.dip2px(9f);
                // The row's second child is the indicator image; it is switched to the teal circle
                // with 9dp of padding on every side.
                ImageView image = (ImageView) row.getChildAt(1);
                image.setImageResource(R.drawable.pcircle_teal);
                image.setPadding(dp9, dp9, dp9, dp9);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked view is the row itself, so its tag holds the option's value.
                    String txt = v.getTag().toString();
                    font ft = KMEditorGlobal.gloablFont();
                    PrintValues pv = KMEditorGlobal.gloablOther();
                    Intent intent;
                    int val;
                    // These actions report the choice as an integer "type" extra; for example, a
                    // row tagged "3" returns type 3.
                    switch (action) {
                        case "timertype":
                        case "elementbarcode2dtype":
                        case "elementbarcode2dencoding":
                        case "errorcorrectionlevel":
                        case "blankspacewidth":
                        case "elementtextmode":
                        case "txtelementfontsize":
                        case "linetype":
                        case "pagetype2":
                        case "printdirect2":
                        case "printquantity2":
                        case "printdestiny2":
                        case "printspeed2":
                        case "printertype":
                        case "elementtextalignhorz":
                        case "elementtextalignvert":
                            val = Integer.parseInt(txt);
                            intent = new Intent();
                            intent.putExtra("type", val);
                            setResult(RESULT_OK, intent);
                            break;
                    }
                    // These branches cover the actions that update shared global state.
                    // "fontsize", "textmode", "filltype" and "linestyle" change only the global
                    // objects and set no result, while "linetype" also returned a result in the
                    // switch above.
                    if (action.equals("fontsize")) {
                        ft.FontIndex = Integer.parseInt(txt);
                    } else if (action.equals("textmode")) {
                        pv.textmode = Integer.parseInt(txt);
                    } else if (action.equals("filltype")) {
                        pv.filltype = Integer.parseInt(txt);
                    } else if (action.equals("linestyle")) {
                        pv.linestyle = Integer.parseInt(txt);
                    } else if (action.equals("linetype")) {
                        pv.linetype = Integer.parseInt(txt);
                    } else if (action.equals("barcode1dtype") && fromString.length() > 0) {
                        intent = new Intent();
                        intent.putExtra("type", 0);
                        intent.putExtra("value", Integer.parseInt(txt));
                        setResult(RESULT_OK, intent);
                    } else if (action.equals("barcode1dplace") && fromString.length() > 0) {
                        intent = new Intent();
                        intent.putExtra("type", 1);
                        intent.putExtra("value", Integer.parseInt(txt));
                        setResult(RESULT_OK, intent);
                    } else if (action.equals("txtelementfontsize")) {
                        float fontsize = Float.parseFloat(v.getTag().toString());
                        intent = new Intent();
                        intent.putExtra("type", fontsize);
                        setResult(RESULT_OK, intent);
                    } else if (action.equals("elementtextrowspace")) {
                        EditText editText = (EditText) findViewById(R.id.editLineSpace);
                        String txtval = editText.getText().toString().trim();
                        // An empty spacing field is allowed; non-empty text must pass
                        // KMString.isFloat, otherwise a message is shown.
                        if (txtval.length() > 0 && !KMString.isFloat(txtval)) {
                            KMToast.show(R.string.line_msg_1, 0);
                            // Returning here skips finish, so the screen stays open for the user
                            // to correct the entry.
                            return;
                        }
                        intent = new Intent();
                        // "type" carries the clicked row's tag and "val" carries the typed
                        // spacing, when one was typed.
                        intent.putExtra("type", KMView.ViewTag(v));
                        if (txtval.length() > 0) {
                            float spaceval = Float.parseFloat(txtval);
                            intent.putExtra("val", spaceval);
                        }
                        setResult(RESULT_OK, intent);
                    }
                    // Every path except an invalid spacing entry closes the screen, whether or not
                    // a result was set.
                    finish();
                }
            });

        }
        // The layout is added only after every row listener is attached.
        bodylayout.addView(lay);
    }
}
