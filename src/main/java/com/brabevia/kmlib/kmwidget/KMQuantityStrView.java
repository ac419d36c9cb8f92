/*
 * Builds a horizontal quantity stepper from styled XML attributes: a text view showing the current
 * quantity as a string, an optional title, and minus and plus buttons, plus a dialog for typing a
 * value. Construction reads the attributes, creates the child views, pushes each value through its
 * setter so field and view agree, and adds the children in an order chosen by the layout mode. The
 * quantity, bounds and step are fields shared by the click handler and applyQuantity, and bounds
 * are checked with String.compareTo, so ordering is by character. Changes and limit hits go to an
 * optional OnMultiCheckChangedListener.
 */
package com.brabevia.kmlib.kmwidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.StyleableAttrs;

import app.util.StringUtils;
import app.screen.ScreenUtil;

/**
 * Clicks on the number and both buttons all land in onClick, which tells them apart by reference.
 */
public class KMQuantityStrView extends LinearLayout implements View.OnClickListener {

    private Drawable addButtonBackground;
    private Drawable addButtonImg;
    private String addButtonText;
    private int addButtonTextColor;
    // 最大值
    private String maxQuantity;
    // 最小值
    private String minQuantity;
    /**
     * Optional; every notification checks it for null first, so nothing is reported until a
     * listener is set, and nothing during construction.
     */
    OnMultiCheckChangedListener listener;
    private Button addButton;

    // 按钮样式
    private int layoutMode;
    private Button subButton;
    //  显示标题
    private String titleText;
    private TextView titleView;
    // 数量
    private String quantity;
    private TextView quantityView;
    private Drawable quantityBackground;
    private int quantityPadding;
    private int quantityTextColor;
    private Drawable subButtonBackground;
    private Drawable subButtonImg;
    private String removeButtonText;
    private int removeButtonTextColor;
    private int step = 1;
    /**
     * When true, a step past a bound jumps to the opposite bound instead of stopping with
     * onLimitReached.
     */
    private boolean wrapAround = false;

    /**
     * Only the XML-inflation constructor exists; all setup happens in initAttributes, with no
     * default style attribute.
     */
    public KMQuantityStrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // The indices below are positions in StyleableAttrs.KMQuantityView; every read must happen
        // before the recycle call further down.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableAttrs.KMQuantityView, defStyleAttr, 0);

        //布局方式: 0代表按钮在右边 1代表按钮在两边
        layoutMode = typedArray.getInt(7, 0);

        //增加按钮的文字
        addButtonText = getResources().getString(R.string.qv_add);
        // The string resource is the fallback, and hasValue lets an explicit attribute replace it.
        if (typedArray.hasValue(2))
            addButtonText = typedArray.getString(2);
        //加号按钮背景
        addButtonBackground = ContextCompat.getDrawable(getContext(), layoutMode == 0 ? R.drawable.mc_blue_stroke_right : R.drawable.qv_btn_selector);
        // The default background depends on layoutMode, so layoutMode must be read first: mode 0
        // uses the right-hand stroke shape, and any other mode uses the shared selector.
        if (typedArray.hasValue(0))
            addButtonBackground = typedArray.getDrawable(0);
        //加号按钮文字颜色
        addButtonTextColor = typedArray.getColor(3, Color.BLACK);
        //加号按钮图片
        addButtonImg = null;
        if (typedArray.hasValue(1))
            addButtonImg = typedArray.getDrawable(1);


        //减号按钮的文字
        removeButtonText = getResources().getString(R.string.qv_sub);
        if (typedArray.hasValue(17))
            removeButtonText = typedArray.getString(17);
        //减号按钮背景
        subButtonBackground = ContextCompat.getDrawable(getContext(), layoutMode == 0 ? R.drawable.mc_blue_stroke_left : R.drawable.qv_btn_selector);
        if (typedArray.hasValue(15))
            subButtonBackground = typedArray.getDrawable(15);
        //减号按钮文字颜色
        removeButtonTextColor = typedArray.getColor(18, Color.BLACK);
        //减号按钮图片
        subButtonImg = null;
        if (typedArray.hasValue(16))
            subButtonImg = typedArray.getDrawable(16);


        //中间数字TextView
        quantity = typedArray.getString(8);
        // A missing or empty attribute falls back to "0", so applyQuantity always gets text.
        if(TextUtils.isEmpty(quantity)){
            quantity = "0";
        }
        //最小值最大值
        maxQuantity = typedArray.getString(5);
        minQuantity = typedArray.getString(6);
        // Empty bounds fall back to ten-character strings; because compareTo is lexicographic, a
        // value's length affects where it falls between them.
        if(TextUtils.isEmpty(maxQuantity)){
            maxQuantity = "9999999999";
        }
        if(TextUtils.isEmpty(minQuantity)){
            minQuantity = "0000000000";
        }
        step = typedArray.getInt(13, 1);
        wrapAround = typedArray.getBoolean(4, false);
        // 文字颜色
        quantityTextColor = typedArray.getColor(12, Color.BLACK);
        //数字TextView的背景
        quantityBackground = ContextCompat.getDrawable(getContext(), R.drawable.qv_bg_selector);
        if (typedArray.hasValue(10))
            quantityBackground = typedArray.getDrawable(10);
        //数字TextView的左右边距
        int defautlEdgeSpace = ScreenUtil.dpToPx(getContext(), 24.0F);
        // getDimension returns pixels as a float and the cast truncates; the 24dp default is
        // converted to pixels first, so both paths give pixels.
        quantityPadding = (int) typedArray.getDimension(11, defautlEdgeSpace);

        // Releases the TypedArray; no attribute may be read after this.
        typedArray.recycle();

        //设置属性后再创建视图

        int subButtonWidth = ScreenUtil.dpToPx(getContext(), 10.0F);
        // subButtonWidth is a 10dp spacing unit. The layout gets half of it above and below: 5dp
        // each, which is 10px at density 2.
        setPadding(0, subButtonWidth / 2, 0, subButtonWidth / 2);

        quantityView = new TextView(getContext());
        quantityView.setGravity(Gravity.END);

        titleView = new TextView(getContext());

        subButton = new Button(getContext());
        subButton.setGravity(Gravity.TOP);
        // Buttons get the full unit left and right and half above and below. Zeroing both pairs of
        // minimum sizes lets each button shrink to that padding around its text.
        subButton.setPadding(subButtonWidth, subButtonWidth / 2, subButtonWidth, subButtonWidth / 2);
        subButton.setMinimumHeight(0);
        subButton.setMinimumWidth(0);
        subButton.setMinHeight(0);
        subButton.setMinWidth(0);
        // Setters are used instead of touching the view directly, so the field and the button stay
        // consistent.
        setSubButtonImg(subButtonImg);
        setSubButtonBackground(subButtonBackground);
        setRemoveButtonText(removeButtonText);
        setRemoveButtonTextColor(removeButtonTextColor);

        addButton = new Button(getContext());
        addButton.setGravity(Gravity.CENTER);
        addButton.setPadding(subButtonWidth, subButtonWidth / 2, subButtonWidth, subButtonWidth / 2);
        addButton.setMinimumHeight(0);
        addButton.setMinimumWidth(0);
        addButton.setMinHeight(0);
        addButton.setMinWidth(0);
        setAddButtonImg(addButtonImg);
        setAddButtonBackground(addButtonBackground);
        setAddButtonText(addButtonText);
        setAddButtonTextColor(addButtonTextColor);

        setQuantityTextColor(quantityTextColor);
        // setQuantity needs quantityView to exist and both bounds to be set, so it must stay after
        // them; the listener is still null here, so no callback fires.
        setQuantity(quantity);
        setQuantityBackground(quantityBackground);
        setQuantityPadding(quantityPadding);

        //设置整体LinearLayout内控件布局参数
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

        // Mode 0 puts the quantity, the title, then both buttons at the end, with 20sp button
        // text. Other modes flank the number with the buttons and stretch quantity and title to
        // full height (-1 is MATCH_PARENT, -2 is WRAP_CONTENT).
        if (layoutMode == 0) {
            subButton.setTextSize(20);
            addButton.setTextSize(20);
            addView(quantityView, -2, -2);
            addView(titleView, -2, -2);
            addView(subButton, -2, -2);
        } else {
            addView(subButton, -2, -2);
            addView(quantityView, -2, -1);
            addView(titleView, -2, -1);
        }
        // The plus button is the last child in both modes.
        addView(addButton, -2, -2);
        // A non-empty title reuses the quantity's background and text colour; an empty one is GONE
        // and takes no space.
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setText(titleText);
            titleView.setBackground(quantityBackground);
            titleView.setTextColor(quantityTextColor);
        }

        // All three children share this click handler, and onClick tells them apart by identity.
        addButton.setOnClickListener(this);
        subButton.setOnClickListener(this);
        quantityView.setOnClickListener(this);
    }


    /**
     * Normalises the text through StringUtils.rotateCharacters, clamps it to the bounds by string
     * comparison, stores and shows it, then reports the change. Out-of-range input fires
     * onLimitReached before onValueChanged, and onValueChanged fires even when the value has not
     * changed. userChanged is false from setQuantity and true from the edit dialog.
     */
    private void applyQuantity(String quantityStr, boolean userChanged) {
        quantityStr = StringUtils.rotateCharacters("##########", quantityStr, 0);
        // A value above maxQuantity in compareTo order is replaced by maxQuantity itself, not
        // rejected.
        if (quantityStr.compareTo(maxQuantity) > 0) {
            quantityStr = this.maxQuantity;
            if (listener != null) {
                listener.onLimitReached(this);
            }
        } else if (quantityStr.compareTo(minQuantity) < 0) {
            quantityStr = this.minQuantity;
            if (listener != null) {
                listener.onLimitReached(this);
            }
        }
        // The previous value is captured before it is overwritten, so the listener receives both.
        String oldQuantity = quantity;
        quantity = quantityStr;
        setQualityText(quantityStr);
        if (listener != null)
            listener.onValueChanged(KMQuantityStrView.this, oldQuantity, quantityStr, userChanged);
    }

    /**
     * Only updates the display; callers keep the quantity field in step themselves.
     */
    private void setQualityText(String quantityStr) {
        quantityView.setText(quantityStr);
    }


    //====输入框数字设置
    /***
     * get方法
     */
    public Drawable getAddButtonBackground() {
        return addButtonBackground;
    }

    public Drawable getAddButtonImg() {
        return addButtonImg;
    }

    public String getAddButtonText() {
        return addButtonText;
    }

    public int getAddButtonTextColor() {
        return addButtonTextColor;
    }

    public String getMaxQuantity() {
        return maxQuantity;
    }

    public String getMinQuantity() {
        return minQuantity;
    }

    public OnMultiCheckChangedListener getOnValueChangedListener() {
        return listener;
    }

    /**
     * After applyQuantity this holds the normalised, clamped form, not the raw input.
     */
    public String getQuantity() {
        return quantity;
    }

    public Drawable getQuantityBackground() {
        return quantityBackground;
    }

    public int getQuantityPadding() {
        return quantityPadding;
    }

    public int getQuantityTextColor() {
        return quantityTextColor;
    }

    public String getRemoveButtonText() {
        return removeButtonText;
    }

    public int getRemoveButtonTextColor() {
        return removeButtonTextColor;
    }

    public Drawable getSubButtonBackground() {
        return subButtonBackground;
    }

    public Drawable getSubButtonImg() {
        return subButtonImg;
    }

    /**
     * Plus and minus move by step through StringUtils.formatPattern. On crossing a bound they
     * either stop, report onLimitReached and keep the value, or, with wrapAround, jump to the
     * opposite bound. Tapping the number opens an edit dialog instead.
     */
    @Override
    public void onClick(View v) {
        // Kept so the listener can be told the value from before this click.
        String oldQuantity = this.quantity;
        if (v == addButton) {
            String newQuantity = StringUtils.formatPattern("##########", quantity, step);

            // Example: with wrapAround on and a result above maxQuantity, the value becomes
            // minQuantity, and onValueChanged still reports it as a user change.
            if (newQuantity.compareTo(maxQuantity) > 0) {
                if (!wrapAround) {
                    if (listener != null) listener.onLimitReached(this);
                    // Returning here skips onValueChanged, so a blocked step produces only the
                    // limit callback.
                    return;
                }
                quantity = minQuantity;
                setQualityText(this.quantity);
            } else {
                quantity = newQuantity;
                setQualityText(quantity);
            }
            if (listener != null) {
                listener.onValueChanged(this, oldQuantity, quantity, true);
            }
        } else if (v == subButton) {
            // The negated step reuses the same formatting call to count down.
            String newQuantity = StringUtils.formatPattern("##########", this.quantity, -step);
            if (newQuantity.compareTo(minQuantity) < 0) {
                if (!wrapAround) {
                    if (listener != null) listener.onLimitReached(this);
                    return;
                }
                quantity = this.maxQuantity;
                setQualityText(this.quantity);
            } else {
                quantity = newQuantity;
                setQualityText(this.quantity);
            }
            if (listener != null) {
                listener.onValueChanged(this, oldQuantity, quantity, true);
            }
        } else if (v == quantityView) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext(), R.style.RoundCornerDialog);
            final View dialog_view = LayoutInflater.from(this.getContext()).inflate(R.layout.qv_dialog_changequantity, null, false);
            TextView qv_tv_title = (TextView) dialog_view.findViewById(R.id.qv_tv_title);
            qv_tv_title.setText("编辑内容");

            EditText qv_et_change_qty = (EditText) dialog_view.findViewById(R.id.qv_et_change_qty);
            qv_et_change_qty.setText(String.valueOf(this.quantity));
            ImageView qv_ok = (ImageView) dialog_view.findViewById(R.id.qv_ok);

            alert.setView(dialog_view);

            final AlertDialog m_dlg = alert.show();

            // The listener is attached after show(); the inflated view reference is the one shown,
            // so the button still responds.
            qv_ok.setOnClickListener((view -> {
                String quantityStr = qv_et_change_qty.getText().toString();
                try {
                    // If applyQuantity throws, the exception is swallowed and dismiss is skipped,
                    // so the dialog stays open for another try; on success it closes.
                    applyQuantity(quantityStr, true);
                    m_dlg.dismiss();
                } catch (Exception e) {
                }
            }));

            alert.setCancelable(true);
        }
    }


    //====添加按钮设置
    /***
     * set方法
     */

    public void setAddButtonBackground(Drawable addButtonBackground) {
        this.addButtonBackground = addButtonBackground;
        addButton.setBackground(addButtonBackground);
    }

    public void setAddButtonImg(Drawable addButtonImg) {
        this.addButtonImg = addButtonImg;
        // A null image is stored, but the button's current compound drawable is left as it was.
        if (addButtonImg != null) {
            // setCompoundDrawables draws with the bounds already set on the drawable, so fixed
            // 64x64 pixel bounds are assigned first; the image goes on the left.
            addButtonImg.setBounds(0, 0, 64, 64);
            addButton.setCompoundDrawables(addButtonImg, null, null, null);
        }
    }

    public void setAddButtonText(String addButtonText) {
        this.addButtonText = addButtonText;
        addButton.setText(addButtonText);
    }

    /***颜色设置有两个方法*/
    public void setAddButtonTextColor(int addButtonTextColor) {
        this.addButtonTextColor = addButtonTextColor;
        addButton.setTextColor(addButtonTextColor);
    }

    /**
     * Resolves a colour resource through ContextCompat, then applies it like
     * setAddButtonTextColor.
     */
    public void setAddButtonTextColorRes(@ColorRes int colorRes) {
        addButtonTextColor = ContextCompat.getColor(getContext(), colorRes);
        addButton.setTextColor(addButtonTextColor);
    }

    /**
     * Stores the bound only; the current quantity is not re-clamped until the next applyQuantity
     * or click.
     */
    public void setMaxQuantity(String maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public void setMinQuantity(String minQuantity) {
        this.minQuantity = minQuantity;
    }


    public void setOnValueChangedListener(OnMultiCheckChangedListener listener) {
        this.listener = listener;
    }


    //====数量及减按钮设置
    /***
     * set方法
     */
    public void setQuantity(String quantity) {
        // Programmatic updates go through the same normalising and clamping as dialog input, but
        // report userChanged as false.
        applyQuantity(quantity, false);
    }

    public void setQuantityBackground(Drawable quantityBackground) {
        this.quantityBackground = quantityBackground;
        quantityView.setBackground(quantityBackground);
    }

    public void setQuantityPadding(int quantityPadding) {
        this.quantityPadding = quantityPadding;
        // Only horizontal padding is kept; top and bottom are reset to zero.
        quantityView.setPadding(quantityPadding, 0, quantityPadding, 0);
    }

    /***颜色设置有两个方法*/
    public void setQuantityTextColor(int quantityTextColor) {
        this.quantityTextColor = quantityTextColor;
        quantityView.setTextColor(quantityTextColor);
    }

    public void setQuantityTextColorRes(@ColorRes int colorRes) {
        quantityTextColor = ContextCompat.getColor(getContext(), colorRes);
        quantityView.setTextColor(quantityTextColor);
    }

    public void setRemoveButtonText(String removeButtonText) {
        this.removeButtonText = removeButtonText;
        subButton.setText(removeButtonText);
    }

    /***颜色设置有两个方法*/
    public void setRemoveButtonTextColor(int removeButtonTextColor) {
        this.removeButtonTextColor = removeButtonTextColor;
        subButton.setTextColor(removeButtonTextColor);
    }

    public void setRemoveButtonTextColorRes(@ColorRes int colorRes) {
        removeButtonTextColor = ContextCompat.getColor(getContext(), colorRes);
        subButton.setTextColor(removeButtonTextColor);
    }

    public void setSubButtonBackground(Drawable subButtonBackground) {
        this.subButtonBackground = subButtonBackground;
        subButton.setBackground(subButtonBackground);
    }

    public void setSubButtonImg(Drawable subButtonImg) {
        this.subButtonImg = subButtonImg;
        // Like the plus image: a null is stored without clearing the button, and a non-null image
        // gets 64x64 bounds on the left.
        if (subButtonImg != null) {
            subButtonImg.setBounds(0, 0, 64, 64);
            subButton.setCompoundDrawables(subButtonImg, null, null, null);
        }
    }
}
