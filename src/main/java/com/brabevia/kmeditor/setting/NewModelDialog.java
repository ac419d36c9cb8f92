/*
 * Collects the settings for a new label and hands them to the label editor activity: name, width,
 * height, paper kind, rotation and an optional tail. onCreate inflates the layout, then initViews
 * binds the widgets and fills in defaults. The option rows update shared fields through onClick,
 * and confirm packs those fields into an Intent. The proposed name is built from a counter kept in
 * preferences. That counter advances only when the confirmed name is empty or still equals the
 * proposal. While the name field has focus and the keyboard is open, the dialog body is hidden.
 */
package com.brabevia.kmeditor.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;

import app.util.MessageLog;
import app.util.PrefsHelper;

public class NewModelDialog extends Dialog implements View.OnClickListener{
    private LinearLayout continuousPaperLayout;
    private LinearLayout blackLabelPaperLayout;
    private LinearLayout interstitialPaperLayout;
    private LinearLayout normalLayout;
    private LinearLayout turnRightLayout;
    private LinearLayout reversalLayout;
    private LinearLayout turnLeftLayout;
    private EditText nameEdit;
    private KMQuantityEdit widthEdit;
    private KMQuantityEdit heightEdit;
    private Switch tailSwitch;
    private KMQuantityEdit tailLengthEdit;
    private KMMultiCheckView tailPosSelector;
    RelativeLayout bodyLayout;
    private String defaultName;
    /**
     * Orientation code sent to the editor: 0 normal, 1 turn right, 2 reversal, 3 turn left. Each
     * value is set by the matching row in onClick.
     */
    private int rotation = 0;
    /**
     * Paper code sent to the editor: 1 continuous, 2 black label, 3 interstitial. It starts at 2,
     * the black-label value.
     */
    private int paperType = 2;
    /**
     * The constructor casts the given context to this type, so the dialog must be created with an
     * Activity. It is used to start the editor and to watch the keyboard.
     */
    private Activity activity;


    public NewModelDialog(Context context) {
        super(context, R.style.RoundCornerDialog);

        activity = (Activity)context;
        // Computed once without advancing the counter; it only pre-fills the name field.
        defaultName = generateDefaultName(false);
    }

    /**
     * Reads the counter, which defaults to 1. With bUpdate true, it also stores the counter plus
     * one and commits. The returned name always uses the value read before the increment. For
     * example, with a stored 3, a call with true returns the name ending in 3 and leaves 4 stored.
     */
    private String generateDefaultName(boolean bUpdate) {
        int nCount = PrefsHelper.getInstance().getInt("LABELCOUNT", 1);
        MessageLog.logPlain("LABELCOUNT:" + nCount);
        if(bUpdate) {
            PrefsHelper.getInstance().putInt2("LABELCOUNT", nCount+1);
            PrefsHelper.getInstance().commit();
        }
        return "标签_" + nCount;
    }

    /**
     * Starts the editor with the given values plus the current rotation and paperType fields. The
     * Intent carries no flags here, and the dialog itself stays open until onClick dismisses it.
     */
    private void openLabelEdit(String lname, float wd, float hd, boolean hasTail, int tailPos, float tailLength) {
        Intent intent = new Intent(activity, LabelEditActivity.class);
        intent.putExtra("from", "MainActivity");
        intent.putExtra("action", "new");
        intent.putExtra("lname", lname);
        // Width and height are sent as strings, so 80f arrives as "80.0". Tail length and tail
        // position are sent as numbers.
        intent.putExtra("width", String.valueOf(wd));
        intent.putExtra("height", String.valueOf(hd));
        intent.putExtra("rotation", rotation);
        // Sends the tail choice as an int style: 1 with a tail, 0 without.
        intent.putExtra("style", hasTail ? 1:0);
        intent.putExtra("tailpos", tailPos);
        intent.putExtra("taillength", tailLength);
        intent.putExtra("papertype", paperType);
        activity.startActivity(intent);
    }

    /**
     * Looks up views through the dialog, so it must run after setContentView, as onCreate does.
     * Called earlier, the lookups have no content to search.
     */
    public void initViews() {

        bodyLayout = (RelativeLayout) findViewById(R.id.ll_body);
        nameEdit = (EditText) findViewById(R.id.et_name);
        nameEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });
        widthEdit = (KMQuantityEdit) findViewById(R.id.et_tag_width);
        heightEdit = (KMQuantityEdit) findViewById(R.id.et_tag_height);
        // Each option row sends its clicks to onClick below. The returned views are kept so
        // onClick can restyle the whole group at once.
        interstitialPaperLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_interstitial_paper, this);
        blackLabelPaperLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_black_label_paper, this);
        continuousPaperLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_continuous_paper, this);
        LinearLayout fixedHolePaperLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_fixed_hole_paper, this);
        normalLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_normal, this);
        turnRightLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_turn_right, this);
        reversalLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_reversal, this);
        turnLeftLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_turn_left, this);
        final LinearLayout tailLayout = (LinearLayout) findViewById(R.id.ll_tail);
        final ScrollView scrollLayout = (ScrollView) findViewById(R.id.ll_scroll);
        // The tail section starts hidden and is shown only while the tail switch is on.
        tailLayout.setVisibility(View.GONE);
        tailSwitch = (Switch) findViewById(R.id.switch_hastail);
        tailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tailLayout.setVisibility(b?View.VISIBLE:View.GONE);
                if(b) {
                    Handler handler = new Handler();
                    // The scroll is posted rather than run directly, so it happens after this
                    // callback returns, once the newly shown tail section can be laid out.
                    handler.post(new Runnable() {
                        public void run() {
                            scrollLayout.fullScroll(ScrollView.FOCUS_DOWN);//滚动到底部
                        }
                    });
                }
            }
        });
        tailLengthEdit = (KMQuantityEdit)findViewById(R.id.et_tail_length);
        tailPosSelector = (KMMultiCheckView)findViewById(R.id.mctailpos);

        LinearLayout previewLayout = (LinearLayout)ViewUtil.setOnClickListener(this, R.id.ll_preview, this);
        // The preview row appears only when AppConfig.a4Mode is on.
        previewLayout.setVisibility(AppConfig.a4Mode ? View.VISIBLE:View.GONE);
        ViewUtil.setOnClickListener(this, R.id.ll_cancel, this);
        ViewUtil.setOnClickListener(this, R.id.ll_confirm, this);
        // Cancel and confirm get touch feedback in addition to their click handling.
        ViewUtil.setTouchListener(this, R.id.ll_cancel, touchListener);
        ViewUtil.setTouchListener(this, R.id.ll_confirm, touchListener);

        nameEdit.setText(defaultName);
        // Selecting the whole proposed name means typing replaces it instead of appending to it.
        nameEdit.selectAll();
        // Initial quantities: width 80, height 50, tail length 40.
        widthEdit.setQuantity(80);
        heightEdit.setQuantity(50);
        tailLengthEdit.setQuantity(40);
    }

    @SuppressLint("ClickableViewAccessibility")
    View.OnTouchListener touchListener = (v, event) -> {
        int color = R.color.colorBlack;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                color = R.color.colorBlack;
                break;
            case MotionEvent.ACTION_MOVE:
                color = R.color.colorBody;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                color = R.color.colorBody2;
                break;
            default:
                // Any other action leaves the background unchanged.
                return false;
        }
        v.setBackgroundResource(color);
        // Returning false leaves the event unconsumed, so the click listener on the same row still
        // fires.
        return false;
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The three paper rows work as a segmented control: the chosen row gets the solid
            // drawable for its position, and the other two get the stroke variant.
            case R.id.ll_interstitial_paper: {
                continuousPaperLayout.setBackgroundResource(R.drawable.mc_blue_stroke_left);
                blackLabelPaperLayout.setBackgroundResource(R.drawable.mc_blue_stroke_middle);
                interstitialPaperLayout.setBackgroundResource(R.drawable.mc_blue_solid_right);
                paperType = 3;
                break;
            }
            case R.id.ll_black_label_paper: {
                continuousPaperLayout.setBackgroundResource(R.drawable.mc_blue_stroke_left);
                blackLabelPaperLayout.setBackgroundResource(R.drawable.mc_blue_solid_middle);
                interstitialPaperLayout.setBackgroundResource(R.drawable.mc_blue_stroke_right);
                paperType = 2;
                break;
            }
            case R.id.ll_continuous_paper: {
                continuousPaperLayout.setBackgroundResource(R.drawable.mc_blue_solid_left);
                blackLabelPaperLayout.setBackgroundResource(R.drawable.mc_blue_stroke_middle);
                interstitialPaperLayout.setBackgroundResource(R.drawable.mc_blue_stroke_right);
                paperType = 1;
                break;
            }
            case R.id.ll_fixed_hole_paper: {
                continuousPaperLayout.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
                blackLabelPaperLayout.setBackgroundColor(Color.TRANSPARENT);
                interstitialPaperLayout.setBackgroundResource(R.drawable.rectroundleft_fill_colorheader);
                break;
            }
            // The quantity fields are committed before their values are read in the openLabelEdit
            // call below.
            case R.id.ll_confirm: {
                String name = nameEdit.getText().toString();
                widthEdit.commitEditText();
                heightEdit.commitEditText();
                tailLengthEdit.commitEditText();
                // Decides whether the proposed name is used. If the field is empty, or still
                // equals the current proposal, the counter advances and the name built from the
                // pre-increment value is used. For example, with a stored 5 and the field
                // unchanged, the name ending in 5 is sent and 6 is stored. A custom name leaves
                // the counter untouched.
                if(TextUtils.isEmpty(name)) {
                    name = generateDefaultName(true);
                } else if(name.equals(generateDefaultName(false))) {
                    name = generateDefaultName(true);
                }
                // This case has no break, so control continues into the cancel case and the dialog
                // is dismissed right after the editor is started.
                openLabelEdit(name, widthEdit.getQuantity(), heightEdit.getQuantity(), tailSwitch.isChecked(), tailPosSelector.getSelection(), tailLengthEdit.getQuantity());
            }
            case R.id.ll_cancel: {
                dismiss();
                break;
            }
            // The rotation rows also act as a segmented control: only the chosen row is filled,
            // and the end rows fall back to their outlined drawables.
            case R.id.ll_normal: {
                normalLayout.setBackgroundResource(R.drawable.rectroundleft_fill_colorheader);
                turnRightLayout.setBackgroundColor(Color.TRANSPARENT);
                reversalLayout.setBackgroundColor(Color.TRANSPARENT);
                turnLeftLayout.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
                rotation = 0;
                break;
            }
            case R.id.ll_turn_right: {
                normalLayout.setBackgroundResource(R.drawable.rectroundleft_frame_colorheader);
                turnRightLayout.setBackgroundResource(R.color.colorHeader);
                reversalLayout.setBackgroundColor(Color.TRANSPARENT);
                turnLeftLayout.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
                rotation = 1;
                break;
            }
            case R.id.ll_reversal: {
                normalLayout.setBackgroundResource(R.drawable.rectroundleft_frame_colorheader);
                turnRightLayout.setBackgroundColor(Color.TRANSPARENT);
                reversalLayout.setBackgroundResource(R.color.colorHeader);
                turnLeftLayout.setBackgroundResource(R.drawable.rectroundright_frame_colorheader);
                rotation = 2;
                break;
            }
            case R.id.ll_turn_left: {
                normalLayout.setBackgroundResource(R.drawable.rectroundleft_frame_colorheader);
                turnRightLayout.setBackgroundColor(Color.TRANSPARENT);
                reversalLayout.setBackgroundColor(Color.TRANSPARENT);
                turnLeftLayout.setBackgroundResource(R.drawable.rectroundright_fill_colorheader);
                rotation = 3;
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_newmodel);

        initViews();

        Window window = getWindow();
        if(window!=null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;//如果不设置宽度，那么即使xml里设置的是充满屏幕也无效
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);//设置显示位置
        }

        // handles key shown keyboard action
        new KeyboardVisibilityObserver(activity).observe(isOpen -> {
            // The body is hidden only when the keyboard opens while the name field has focus.
            // Every other reported change, including the keyboard opening for another field, shows
            // the body again if it is hidden.
            if(nameEdit.hasFocus() && isOpen) {
                // auto hide bodyLayout when keyboard is shown
                bodyLayout.setVisibility(View.GONE);
            } else {
                // restore bodyLayout when keyboard is hidden
                if(bodyLayout.getVisibility()==View.VISIBLE) return;
                bodyLayout.setVisibility(View.VISIBLE);
            }
        }, activity);
    }
}
