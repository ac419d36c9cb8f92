/*
 * A numeric stepper: a horizontal row with an EditText for the value, an optional label and minus
 * and plus buttons, ordered by layoutMode. initAttrs reads appearance, limits, step, wrap-around
 * and precision from styled attributes, builds the children and shows the initial value through
 * setQuantity. A value can change through the buttons (onClick), through the text field losing
 * focus (commitEditText), through the edit dialog, or through setQuantity. Each of these rewrites
 * the field with precision decimals and reports the old and new value to
 * OnMultiCheckChangedListener. The buttons and applyQuantity also call onLimitReached when a bound
 * stops the value. The getters and setters mirror each appearance field, and each setter pushes
 * its value to the matching child.
 */
package com.brabevia.kmlib.kmwidget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.StyleableAttrs;

import app.screen.ScreenUtil;
import app.util.StringUtils;

public class KMQuantityEdit extends LinearLayout implements View.OnClickListener {
    private EditText quantityEdit;
    private TextView labelView;

    private Button addButton;
    private Button subButton;

    /**
     * Package-private and null until setOnValueChangedListener is called; every notification
     * checks it for null first.
     */
    OnMultiCheckChangedListener valueListener;

    /**
     * The mode also picks the default button backgrounds: mode 0 uses the mc_blue stroke shapes
     * and a text size of 20, other modes use qv_btn_selector.
     */
    private int layoutMode;//0:布局为[数值 标签 - +] 1:布局为[- 数值 标签 +]

    /**
     * The last accepted value; the EditText can hold typed text that has not been committed yet.
     */
    private float quantity;//主数值
    private String label;//标签文字
    private String addButtonText;
    private int addButtonTextColor;
    private Drawable addButtonImg;
    private Drawable addButtonBackground;
    private Drawable subButtonImg;
    private Drawable subButtonBackground;
    private String removeButtonText;
    private int removeButtonTextColor;
    private Drawable quantityBackground;
    private int quantityPadding;
    private int quantityTextColor;
    private float minQuantity;
    private float maxQuantity;
    /**
     * This default is overwritten in initAttrs by the attribute read, which falls back to the same
     * 1.0.
     */
    private float stepSize = 1.0f;
    /**
     * Number of decimals shown; 0 from the attributes means the count is derived from stepSize.
     */
    private int precision;
    /**
     * When true, stepping past one bound jumps to the opposite bound instead of stopping.
     */
    private boolean loop = false;

    /**
     * Set when a dialog opens; showEditDialog returns at once while it is true.
     */
    private boolean dialogShowing=false;

    public KMQuantityEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    /**
     * Opens a dialog with a field prefilled through String.valueOf, so 3 shows as 3.0, and an OK
     * image. OK parses the text and passes it to applyQuantity as a user change, then dismisses.
     * Text that cannot be parsed throws; the exception is swallowed and the dialog stays open.
     */
    private void showEditDialog()
   {
       if(dialogShowing)return; //防重入

       dialogShowing=true;
       AlertDialog.Builder dialog = new AlertDialog.Builder(this.getContext(),R.style.AADialog);
       final View view = LayoutInflater.from(this.getContext()).inflate(R.layout.qv_dialog_changequantity, null, false);
       TextView tvTitle=(TextView)view.findViewById(R.id.qv_tv_title);
       tvTitle.setText("编辑数值：");
       final  EditText editText=(EditText)view.findViewById(R.id.qv_et_change_qty);
       editText.setText(String.valueOf(quantity));
       final ImageView OK = (ImageView)view.findViewById(R.id.qv_ok);
       dialog.setView(view);
       final Dialog dlg = dialog.create();
       // Applied to the created dialog before show, so the window opens at full width with content
       // height.
       setDlgSize(dlg);

       OK.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {

               String value = editText.getText().toString();
               try {
                   float neededValue = Float.parseFloat(value);
                   applyQuantity(neededValue,true);
                   dlg.dismiss();
               } catch (Exception ignored) {
               }

           }
       });
       dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
           @Override
           public void onCancel(DialogInterface dialog) {
               dlg.dismiss();
           }
       });

       //弹出键盘
       editText.setFocusable(true);
       editText.setFocusableInTouchMode(true);

       // Focus and the keyboard are requested from a layout listener, so they run once the
       // dialog's views have been laid out.
       editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
           @Override
           public void onGlobalLayout() {
               editText.requestFocus();
               KeyboardUtils.showkeyboard(editText);
           }
       });

       dlg.show();
   }
    @TargetApi(16)
    //为控件设置属性
    private void initAttrs(AttributeSet attrs, int defStyle) {
        //以下数字为KMQuantityView样式属性的下标
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.KMQuantityView, defStyle, 0);

        //布局模式
        layoutMode = a.getInt(7, 0);

        //加数按钮的文字
        addButtonText = getResources().getString(R.string.qv_add);
        // Attribute indexes follow StyleableAttrs.KMQuantityView: 0 to 3 plus button, 4 loop, 5
        // and 6 limits, 7 layout mode, 8 precision, 9 initial value, 10 to 12 value field style,
        // 13 label, 14 step, 15 to 18 minus button.
        if (a.hasValue(2)) {
            addButtonText = a.getString(2);
        }

        //加数按钮的样式
        addButtonBackground = ContextCompat.getDrawable(getContext(), layoutMode == 0 ? R.drawable.mc_blue_stroke_right : R.drawable.qv_btn_selector);
        if (a.hasValue(0)) {
            addButtonBackground = a.getDrawable(0);
        }

        //加数按钮的图标
        addButtonImg = null ;
        if (a.hasValue(1)) {
            addButtonImg = a.getDrawable(1);
        }

        //加数按钮的字体颜色
        addButtonTextColor = a.getColor(3, Color.BLACK);


        //减数按钮样式
        removeButtonText = getResources().getString(R.string.qv_sub);
        if (a.hasValue(17)) {
            removeButtonText = a.getString(17);
        }
        subButtonBackground = ContextCompat.getDrawable(getContext(), layoutMode == 0 ? R.drawable.mc_blue_stroke_left : R.drawable.qv_btn_selector);
        if (a.hasValue(15)) {
            subButtonBackground = a.getDrawable(15);
        }
        subButtonImg = null ;
        if (a.hasValue(16)) {
            subButtonImg = a.getDrawable(16);
        }
        removeButtonTextColor = a.getColor(18, Color.BLACK);

        // 主数值区基准数值的样式
        quantity = a.getFloat(9, 0);
        stepSize = a.getFloat(14, 1.0f);
        loop = a.getBoolean(4, false);
        //默认上下限为int的最大、最小值
        maxQuantity = a.getFloat(5, 2.1474836E9f);
        minQuantity = a.getFloat(6, -2.1474836E9f);
        quantityTextColor = a.getColor(12, Color.BLACK);
        quantityBackground = ContextCompat.getDrawable(getContext(), R.drawable.qv_bg_selector);
        if (a.hasValue(10)) {
            quantityBackground = a.getDrawable(10);
        }

        // getDimension returns pixels; the 24 dp default is converted with dpToPx, and the result
        // is truncated to an int.
        quantityPadding = (int) a.getDimension(11,ScreenUtil.dpToPx(getContext(),24));//方便起见默认设为24dp
        label = "";
        if (a.hasValue(13)) {
            label = a.getString(13);
        }

        precision = a.getInt(8, 0);
        // A precision of 0, whether set explicitly or absent, is replaced by a count taken from
        // stepSize, so the display follows the step's decimals.
        if (precision == 0) {
            //不指定precision时自动推算
            precision = StringUtils.decimalPlaces(stepSize);
        }

        a.recycle();//一定一定要结束掉

        /**add the textview and the two button(minus／plus)*/

        int padding = ScreenUtil.dpToPx(getContext(), 10);
        this.setPadding(0, padding / 2, 0, padding / 2);//设置一下padding,使得当各个按钮同时出现的时候，不要紧紧的贴在一起

        // The children are created before the setter calls below, because those setters write
        // straight into them.
        quantityEdit = new EditText(getContext());
        quantityEdit.setGravity(Gravity.RIGHT);
        labelView = new TextView(getContext());
        labelView.setGravity(Gravity.START| Gravity.CENTER_VERTICAL);

        /**
         * Create subButton(Button)
         */
        subButton = new Button(getContext());
        subButton.setGravity(Gravity.TOP);
        subButton.setPadding(padding, padding/2, padding, padding/2);//设置内边距
        subButton.setMinimumHeight(0);//去除最小高度和最小宽度限制
        subButton.setMinimumWidth(0);
        subButton.setMinHeight(0);
        subButton.setMinWidth(0);

//        为减数按钮设置样式
        setSubButtonBackground(subButtonBackground);
        setSubButtonImg(subButtonImg);
        setRemoveButtonText(removeButtonText);
        setRemoveButtonTextColor(removeButtonTextColor);
        /**
         * Create addButton(Button)
         */
        addButton = new Button(getContext());
        addButton.setGravity(Gravity.CENTER);
        addButton.setPadding(padding, padding/2, padding, padding/2);//设置内边距
        addButton.setMinimumHeight(0);//去除最小高度和最小宽度限制
        addButton.setMinimumWidth(0);
        addButton.setMinHeight(0);
        addButton.setMinWidth(0);
        setAddButtonBackground(addButtonBackground);
        setAddButtonImg(addButtonImg);
        setAddButtonText(addButtonText);
        setAddButtonTextColor(addButtonTextColor);

        /**
         * Set up quantityEdit(EditText)
         * 根据属性设定的基准数值来
         */
        setQuantityTextColor(quantityTextColor);
        // setQuantity runs applyQuantity with fromUser false, which clamps the initial value and
        // fills the text; no listener exists yet at this point, so nothing is reported.
        setQuantity(quantity);
        setQuantityBackground(quantityBackground);
        setQuantityPadding(quantityPadding);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL|Gravity.END);

        //compose合成
        if (layoutMode == 0) {
            subButton.setTextSize(20);
            addButton.setTextSize(20);
            addView(quantityEdit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(labelView,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            addView(subButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        } else {
            addView(subButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(quantityEdit, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            addView(labelView,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
        }
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // An empty label removes the label view from layout; otherwise it reuses the value field's
        // background and text colour.
        if (TextUtils.isEmpty(label))
        {
            labelView.setVisibility(GONE);
        }
        else{
            labelView.setText(label);
            labelView.setBackground(quantityBackground);
            labelView.setTextColor(quantityTextColor);
        }

        /**
         * Add a class that implements the onClickListener of the two buttons that realize the function of add/sub
         */
        addButton.setOnClickListener(this);
        subButton.setOnClickListener(this);

        /**
         * Add a monitor that implements the text box loss of focus update data
         */
        quantityEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Text typed into the field takes effect only when focus leaves it.
                    commitEditText();
                }
            }
        });
    }

    /**
     * Clamps to the limits, and if it clamps, calls onLimitReached before onValueChanged. It then
     * stores and shows the value. onValueChanged fires even when the value is unchanged. Example:
     * max 10 and input 12 give onLimitReached, then onValueChanged(old, 10, fromUser).
     */
    private void applyQuantity(float newQuantity,boolean fromUser){//fromUser代表由用户拨动控件变化的而不是外来的
        if (newQuantity > maxQuantity) {
            newQuantity = maxQuantity;
            if (valueListener != null) {
                valueListener.onLimitReached(this);
            }
        } else if (newQuantity < minQuantity) {
            newQuantity = minQuantity;
            if (valueListener != null) {
                valueListener.onLimitReached(this);
            }
        }

        float originQuantity = quantity;
        quantity = newQuantity;
        //刷新显示
        setQualityText(quantity);
        if (valueListener != null) {
            valueListener.onValueChanged(this, originQuantity, quantity, fromUser);
        }
    }

    private void setDlgSize(Dialog dlg) {
        WindowManager.LayoutParams params = null;
        Window dlgWindow = dlg.getWindow();
        if(dlgWindow != null) {
            params = dlg.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;//宽度
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度
            params.alpha = 0.89f;// dialog的透明度
            dlg.getWindow().setAttributes(params);
        }
    }

    private void setQualityText(float value) {
        // Builds the text from the quantity field, so callers store the new value first.
        quantityEdit.setText(StringUtils.formatFloat(Float.valueOf(quantity), precision));
    }

    /**
     * Parses the field's text and returns early if it equals the stored value. Otherwise it clamps
     * the value, stores it and rewrites the text, reporting a user change only when the clamped
     * value differs from the old one. Example: min 0, stored 0, typed -5: clamped to 0, text
     * reset, no callback. Unlike applyQuantity it never calls onLimitReached.
     */
    public void commitEditText() {
        try {
            float newquantity = StringUtils.parseFloatSafe(quantityEdit.getText().toString());
            if (newquantity != quantity) {
                float originQuantity = quantity;
                if (newquantity < minQuantity) {
                    newquantity = minQuantity;
                } else if (newquantity > maxQuantity) {
                    newquantity = maxQuantity;
                }
                quantity = newquantity;
                //刷新显示 (also when the typed number was clamped back to the stored value)
                setQualityText(quantity);
                if (newquantity != originQuantity && valueListener != null) {
                    valueListener.onValueChanged(this, originQuantity, quantity, true);
                }
            }
        } catch (Exception ignored) {}
    }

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

    public float getMaxQuantity() {
        return maxQuantity;
    }

    public float getMinQuantity() {
        return minQuantity;
    }

    public OnMultiCheckChangedListener getOnValueChangedListener() {
        return this.valueListener;
    }

    public float getQuantity() {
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



    @Override
    public void onClick(View v) {
        // Kept so that each branch can report the value from before the step.
        float originQuantity = quantity;

        //根据被点击的控件分别处理加、减或弹出编辑框
        if (v == addButton) {
            // Example: max 10, step 3, value 9. Since 12 exceeds max, loop wraps to min; without
            // loop the value moves to 10, reports 9 to 10, then calls onLimitReached. Pressing
            // again at 10 calls only onLimitReached.
            if (quantity + stepSize > maxQuantity) {
                if (loop) {
                    quantity = minQuantity;
                    setQualityText(quantity);
                    if (valueListener != null) {
                        valueListener.onValueChanged(this, originQuantity, quantity, true);
                    }
                } else {
                    if (originQuantity != maxQuantity) {
                        quantity = maxQuantity;
                        setQualityText(quantity);
                        if (valueListener != null) {
                            valueListener.onValueChanged(this, originQuantity, quantity, true);
                        }
                    }
                    if (valueListener != null) {
                        valueListener.onLimitReached(this);
                    }
                    return;
                }
            } else {
                // Float arithmetic: steps such as 0.1 can accumulate binary error in quantity,
                // while the text is rounded to precision.
                quantity += stepSize;
                setQualityText(quantity);
                if (valueListener != null) {
                    valueListener.onValueChanged(this, originQuantity, quantity, true);
                }
            }
        } else if (v == subButton) {
            // Mirrors the plus branch: going below min wraps to max when looping, otherwise
            // settles on min and signals the limit.
            if (quantity - stepSize < minQuantity) {
                if (loop) {
                    quantity = maxQuantity;
                    setQualityText(quantity);
                    if (valueListener != null) {
                        valueListener.onValueChanged(this, originQuantity, quantity, true);
                    }
                } else {
                    if (originQuantity != minQuantity) {
                        quantity = minQuantity;
                        setQualityText(quantity);
                        if (valueListener != null) {
                            valueListener.onValueChanged(this, originQuantity, quantity, true);
                        }
                    }
                    if (valueListener != null) {
                        valueListener.onLimitReached(this);
                    }
                    return;
                }
            } else {
                quantity -= stepSize;
                setQualityText(quantity);
                if (valueListener != null) {
                    valueListener.onValueChanged(this, originQuantity, quantity, true);
                }
            }
        }else if (v == quantityEdit || v == labelView){      //加入编辑数值的逻辑
            // Opens the edit dialog when this listener receives a click from the value field or
            // the label.
            showEditDialog();
        }else {
            return;
        }
    }

    public void setAddButtonBackground(Drawable addButtonBackground) {
        this.addButtonBackground = addButtonBackground;
        addButton.setBackground(addButtonBackground);
    }

    public void setAddButtonImg(Drawable addButtonImg) {
        this.addButtonImg = addButtonImg;
        if (addButtonImg != null){
            // setCompoundDrawables draws the drawable at its bounds as given, so fixed 64x64 px
            // bounds are set first.
            addButtonImg.setBounds(0, 0, 64, 64);
            addButton.setCompoundDrawables(addButtonImg,null,null,null);
        }
    }

    public void setAddButtonText(String addButtonText) {
        this.addButtonText = addButtonText;
        addButton.setText(addButtonText);
    }

    public void setAddButtonTextColor(int addButtonTextColor) {
        this.addButtonTextColor = addButtonTextColor;
        addButton.setTextColor(addButtonTextColor);
    }

    /**
     * Takes a colour resource id and resolves it through ContextCompat before applying it.
     */
    public void setAddButtonTextColorRes(int addButtonTextColorRes) {
        addButtonTextColor = ContextCompat.getColor(getContext(), addButtonTextColorRes);
        addButton.setTextColor(addButtonTextColor);
    }

    /**
     * Only the bound changes; the current quantity is checked against it at the next change.
     */
    public void setMaxQuantity(float maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public void setMinQuantity(float minQuantity) {
        this.minQuantity = minQuantity;
    }

    public void setOnValueChangedListener(OnMultiCheckChangedListener listener) {
        this.valueListener = listener;
    }

    /**
     * Programmatic change: clamps and notifies with fromUser false.
     */
    public void setQuantity(float quantity) {
        applyQuantity(quantity, false);
    }

    public void setQuantityBackground(Drawable quantityBackground) {
        this.quantityBackground = quantityBackground;
        quantityEdit.setBackground(quantityBackground);
    }

    /**
     * Sets horizontal padding only; top and bottom padding are set to 0.
     */
    public void setQuantityPadding(int quantityPadding) {
        this.quantityPadding = quantityPadding;
        quantityEdit.setPadding(quantityPadding, 0, quantityPadding, 0);
    }

    public void setQuantityTextColor(int quantityTextColor) {
        this.quantityTextColor = quantityTextColor;
        quantityEdit.setTextColor(quantityTextColor);
    }

    public void setQuantityTextColorRes(int quantityTextColorRes) {
        quantityTextColor = ContextCompat.getColor(getContext(), quantityTextColorRes);
        quantityEdit.setTextColor(quantityTextColor);
    }

    public void setRemoveButtonText(String removeButtonText) {
        this.removeButtonText = removeButtonText;
        subButton.setText(removeButtonText);
    }

    public void setRemoveButtonTextColor(int removeButtonTextColor) {
        this.removeButtonTextColor = removeButtonTextColor;
        subButton.setTextColor(removeButtonTextColor);
    }

    public void setRemoveButtonTextColorRes(int removeButtonTextColorRes) {
        removeButtonTextColor = ContextCompat.getColor(getContext(), removeButtonTextColorRes);
        subButton.setTextColor(removeButtonTextColor);
    }

    public void setSubButtonBackground(Drawable subButtonBackground) {
        this.subButtonBackground = subButtonBackground;
        subButton.setBackground(subButtonBackground);
    }

    public void setSubButtonImg(Drawable subButtonImg) {
        this.subButtonImg = subButtonImg;
        if (subButtonImg != null){
            // Uses the same 64 px bounds as the plus icon, so both buttons size their icons alike.
            subButtonImg.setBounds(0, 0, 64, 64);
            subButton.setCompoundDrawables(subButtonImg,null,null,null);
        }
    }
}
