/*
 * A segmented single-choice control: a horizontal row of TextViews built from a comma-separated
 * label list, with one item drawn as selected. initAttrs reads labels, optional integer values,
 * the initial index, icons, six segment drawables and two text colours from styled attributes,
 * then hands them to buildItems, which creates the children and records them in itemViews. Clicks
 * and both selection setters go through selectIndex. It restyles the old and new item and reports
 * the old and new value to OnMultiCheckChangedListener, using the index when no values exist, with
 * a flag saying whether a click caused it. onMeasure splits an exact width evenly across the
 * children.
 */
package com.brabevia.kmlib.kmwidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.StyleableAttrs;

import app.screen.ScreenUtil;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选项View（类似获取RadioView值这种效果）
 * */
public class KMMultiCheckView extends LinearLayout implements View.OnClickListener {
    private int selectedTextColor;
    private int unselectedTextColor;

    /**
     * Index into itemViews. It can lie outside 0..itemCount-1, for example from the initial
     * attribute or setSelection, and then no item is drawn as selected.
     */
    private int selectedIndex;
    private int itemCount;

    /**
     * Icons by position; attributes fill slots 0 to 4, and buildItems grows the array so it is
     * never shorter than itemCount.
     */
    private Drawable[] customIcons;

    /**
     * The value reported for each position, or null when no values attribute was given, in which
     * case positions serve as values.
     */
    private int[] values;

    //因为存在六个小格子需要加样式（配合实现单选功能）
    private Drawable solidLeft,strokeLeft ;
    /**
     * solid drawables mark the selected segment and stroke drawables the others; Left is used for
     * position 0, Right for the last position, Middle for everything between.
     */
    private Drawable solidMiddle,strokeMiddle;
    private Drawable solidRight,strokeRight;

    /**
     * Holds the children in position order, so a list index equals a selection index; onClick and
     * selectIndex look items up here.
     */
    private List<TextView> itemViews = new ArrayList<>();

    private OnMultiCheckChangedListener valueListener;

    public KMMultiCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    /**
     * Works in two steps. First the previous item, if its index is in range, goes back to its
     * stroke background and the unselected colour. Then the new item, if in range, gets its solid
     * background and the selected colour. Only after both does the listener hear old and new
     * values. Example: with values {10,20,30}, moving from 0 to 2 reports (10, 30).
     */
    private void selectIndex(int index, boolean fromUser) {
        // Selecting the current item again changes nothing and fires no callback.
        if (index == selectedIndex) {
            return;
        }
        //先检验到了上一个标志值,将其样式改变
        if (selectedIndex >= 0 && selectedIndex < itemCount) {
            TextView old = itemViews.get(selectedIndex);
            // Position picks the shape: index 0 is left, the last index is right, anything between
            // is middle; with a single item, index 0 takes the left shape.
            Drawable backgroud = (selectedIndex == 0) ? strokeLeft : ((selectedIndex < itemCount - 1) ? strokeMiddle : strokeRight);
            old.setBackground(backgroud);
            old.setTextColor(unselectedTextColor);
        }
        int originIndex = selectedIndex;
        // 再改变当前样式
        if (index >= 0 && index < itemViews.size()) {
            TextView cur = itemViews.get(index);
            Drawable background = (index == 0) ? solidLeft : ((index < itemCount - 1) ? solidMiddle : solidRight);
            cur.setBackground(background);
            cur.setTextColor(selectedTextColor);
        }
        selectedIndex = index;

        if (valueListener != null) {
            // A negative old or new index is passed through unchanged instead of being looked up
            // in values.
            int originValue = ((values != null && originIndex >= 0) ? values[originIndex] : originIndex);
            int value = ((values != null && index >= 0) ? values[index] : index);
            valueListener.onValueChanged(this, originValue, value, fromUser);
        }
    }

    @TargetApi(16)
    //为控件设置属性
    private void initAttrs(AttributeSet attrs, int defStyle) {
        //以下数字为KMMultiCheckView样式属性的下标
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.KMMultiCheckView, defStyle, 0);

        String items = "A,B,C";
        // Attribute indexes follow StyleableAttrs.KMMultiCheckView: 0 and 1 are text colours, 2
        // labels, 3 values, 4 initial index, 5 to 9 icons, 10 to 15 segment backgrounds.
        if (a.hasValue(2)) {
            String tempItem = a.getString(2);
            if (tempItem != null) {
                items = tempItem;
            }
        }
        String itemValues = null;
        if (a.hasValue(3)) {
            String temValues = a.getString(3);
            if (temValues != null) {
                itemValues = temValues;
            }
        }

        // Read before buildItems so the initial item is styled as selected when it is created,
        // without any callback.
        selectedIndex = a.getInt(4, 0);

        // Five slots, one for each icon attribute 5 to 9.
        customIcons = new Drawable[5];
        if (a.hasValue(5)) {
            customIcons[0] = a.getDrawable(5);
        }
        if (a.hasValue(6)) {
            customIcons[1] = a.getDrawable(6);
        }
        if (a.hasValue(7)) {
            customIcons[2] = a.getDrawable(7);
        }
        if (a.hasValue(8)) {
            customIcons[3] = a.getDrawable(8);
        }
        if (a.hasValue(9)) {
            customIcons[4] = a.getDrawable(9);
        }
        //设置好要用到的样式
        strokeLeft = ContextCompat.getDrawable(getContext() , R.drawable.mc_blue_stroke_left);
        // Each segment drawable starts as a bundled mc_blue resource and is replaced only when its
        // attribute is set.
        if (a.hasValue(10)) {
            strokeLeft = a.getDrawable(10);
        }
        solidLeft = ContextCompat.getDrawable(getContext() , R.drawable.mc_blue_solid_left);
        if (a.hasValue(11)) {
            solidLeft = a.getDrawable(11);
        }
        strokeMiddle = ContextCompat.getDrawable(getContext() , R.drawable.mc_blue_stroke_middle);
        if (a.hasValue(12)) {
            strokeMiddle = a.getDrawable(12);
        }
        solidMiddle = ContextCompat.getDrawable(getContext() , R.drawable.mc_blue_solid_middle);
        if (a.hasValue(13)) {
            solidMiddle = a.getDrawable(13);
        }
        strokeRight = ContextCompat.getDrawable(getContext() , R.drawable.mc_blue_stroke_right);
        if (a.hasValue(14)) {
            strokeRight = a.getDrawable(14);
        }
        solidRight = ContextCompat.getDrawable(getContext() , R.drawable.mc_blue_solid_right);
        if (a.hasValue(15)) {
            solidRight = a.getDrawable(15);
        }

        unselectedTextColor = a.getColor(0, Color.BLACK);
        selectedTextColor = a.getColor(1, Color.BLACK);
        a.recycle();//一定一定要结束掉

        // 10 dp converted to pixels, split evenly above and below the row.
        int padding = ScreenUtil.dpToPx(getContext(), 10);

        setOrientation(LinearLayout.HORIZONTAL);//设置
        setPadding(0, padding / 2, 0, padding / 2);//设置一下padding,使得当各个按钮同时出现的时候，不要紧紧的贴在一起
        buildItems(items, itemValues);//构建出每一个按钮

    }


    //构建出每一个按钮（文本）
    private void buildItems(String items, String itemValues) {

        // itemCount is the number of labels, e.g. "A,B,C" gives three items.
        String[] labels = StringUtils.splitByChars(items, ",");
        itemCount = labels.length;

        if (TextUtils.isEmpty(itemValues)) {
            values = null;//未指定取值时置为null
        } else {
            String[] vals = StringUtils.splitByChars(itemValues, ",");
            values = new int[itemCount];
            for (int i = 0; i < itemCount; i++) {
                // Positions with no matching entry fall back to their own index: labels "A,B,C"
                // with values "5,7" give {5,7,2}.
                values[i] = i < vals.length ? StringUtils.parseIntSafe(vals[i]) : i;
            }
        }
        //如果图标数组长度不足，扩容并复制原有内容
        if(itemCount>=customIcons.length){
            Drawable[] temp = new Drawable[itemCount];
            System.arraycopy(customIcons, 0, temp, 0, customIcons.length);
            customIcons = temp ;
        }

        int padding = ScreenUtil.dpToPx(getContext(), 4);//每个格子的左右内边距
        // A single params object is shared by every child; equal weights spread spare width across
        // them, and onMeasure evens the widths out further when the width is exact.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);//设置每一个小格按钮宽一致，且按整体。
        /**
         * Removes all views to start off clean slate.
         */
        removeAllViews();//清空原来的文字
        /**
         * Create options(TextView)
         */
        for (int i = 0; i < itemCount; i++) {
            TextView option = new TextView(getContext());
            itemViews.add(option);
            option.setGravity(Gravity.CENTER);
            option.setPadding(padding, 0, padding, 0);

            // Icons apply only at the first six positions. A label written as the literal text
            // null shows the icon alone, as an ImageSpan over four placeholder characters. Any
            // other label shows its text with the icon on the left.
            if (i < 6 && customIcons[i] != null) {
                if (labels[i].equals("null")) {
                    SpannableString sp = new SpannableString("span");
                    Drawable drawable = customIcons[i];
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());  //创建ImageSpan前先加上这一句
                    ImageSpan imageSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);    //根据需求选择ALIGN_BOTTOM或ALIGN_BASELINE
                    sp.setSpan(imageSpan, 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);  //0-4是要替换的内容的位置，这里是"span"这四个字母
                    option.setText(sp);
                }
                else {
                    option.setText(labels[i]);
                    option.setCompoundDrawablesWithIntrinsicBounds(customIcons[i], null, null, null);
                }

            } else {
                option.setText(labels[i]);
            }
            option.setTextColor(selectedIndex == i ? selectedTextColor : unselectedTextColor);
            option.setTextColor(selectedIndex == i ? selectedTextColor : unselectedTextColor);
            /**
             * A background according to the corresponding case.
             */
            Drawable background = (i == 0) ? (selectedIndex == i ? solidLeft : strokeLeft) : (i == itemCount - 1 ? (selectedIndex == i ? solidRight : strokeRight) : (selectedIndex == i ? solidMiddle : strokeMiddle));
            // Same shape rule as selectIndex, except that the position holding the initial
            // selectedIndex gets the solid variant.
            option.setBackground(background);
            option.setLayoutParams(params);
            addView(option);
            // Every child reports to this view's onClick, which finds the child's position by
            // identity.
            option.setOnClickListener(this);
        }
    }

    public OnMultiCheckChangedListener getOnValueChangedListener() {
        return this.valueListener;
    }

    /**
     * @return The index of the selected item. Note that it is 0 based.
     */
    public int getSelection() {
        return selectedIndex;
    }

    /**
     * @return The value assigned to the selected item. Equals <b>getSelection()</b> if
     * no values were assigned, i.e. the mc_itemValues attribute (and the values property)
     * were not set.
     */
    public int getSelectionValue() {
        // Example: with values {10,20,30} and index 1 this returns 20; with no values, or a
        // negative index, it returns the index itself.
        return (values == null || selectedIndex < 0) ? selectedIndex : values[selectedIndex];
    }

    @Override
    public void onClick(View v) {
        // Starting from the current index means a click on a view not in itemViews leads to a
        // same-index call, which selectIndex ignores.
        int newIndex = selectedIndex;
        //找到被点击的选项
        for (int i = 0; i < itemCount; i++) {
            if (v == itemViews.get(i))
                newIndex = i;
        }
        //通过点击选项改变时，均为isFromUser=true
        selectIndex(newIndex, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super fixes this view's own measured size first; the children are then measured again
        // below so their widths can be adjusted.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // EXACTLY forces every child to an equal share of the width at its measured height.
        // AT_MOST sets this view's width to the sum of the child widths and keeps super's height.
        // Any other mode keeps super's result.
        switch (widthMode){
            case MeasureSpec.EXACTLY:
                final int totalViews = getChildCount();
                if(totalViews==0)return;
                // Integer division: 300 px over 3 children gives 100 px each, and with 301 px the
                // leftover pixel is not assigned to any child.
                int assignedWidth = this.getMeasuredWidth()/totalViews;
                for(int i=0; i<totalViews; i++){
                    TextView view = (TextView) getChildAt(i);
                    view.measure(MeasureSpec.makeMeasureSpec(assignedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
                break;

            case MeasureSpec.AT_MOST:
                final int totalViewsAT = getChildCount();
                int height = 0;
                int width = 0;
                for(int i=0; i<totalViewsAT; i++){
                    View view = getChildAt(i);
                    int distributedWidth = view.getMeasuredWidth();
                    int distributedHeight = view.getMeasuredHeight();

                    if(distributedHeight>height)height = distributedHeight;
                    width += distributedWidth;
                }
                this.setMeasuredDimension(width ,this.getMeasuredHeight());
                break;
        }
    }

    public void setOnValueChangedListener(OnMultiCheckChangedListener listener) {
        valueListener = listener;
    }

    /**
     * Sets the selected item by its index. Note that the first item = 0.
     *
     * @param value index of the item to be selected
     */
    public void setSelection(int value) {
        // Programmatic selection: the listener is called with fromUser false.
        selectIndex(value, false);
    }

    /**
     * Selects the item according to the specified value. Can be used for programmatic use
     * when the "values" attribute is defined in the XML.
     *
     * @param value Value of the item to be selected.
     */
    public void setSelectionValue(int value) {
        // Without values, the argument is used as an index. With values, the first position
        // holding the argument is selected, and a value that matches nothing leaves the selection
        // unchanged.
        if (this.values == null) {
            this.selectIndex(value, false);
        } else {
            for (int i = 0; i < this.itemCount; i++) {
                if (this.values[i] == value) {
                    this.selectIndex(i, false);
                    return;
                }
            }
        }
    }
}
