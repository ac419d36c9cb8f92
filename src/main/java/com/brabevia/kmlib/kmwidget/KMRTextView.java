/*
 * Text view with a state-dependent compound icon and text colour. Every setter, including the
 * alias setters, stores its value and calls updateState. drawableStateChanged also calls
 * updateState, so pressed, enabled and selected changes are picked up. updateState chooses the
 * icon, applies its size and disabled mask, and sets it on the side given by iconPosition.
 */
package com.brabevia.kmlib.kmwidget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 带图标的文字按钮:按常态、按下、不可用、选中四种状态显示不同的图标和文字颜色,
 * 图标位置 1左 2上 3右 4下
 */
public class KMRTextView extends AppCompatTextView {
    /**
     * Any state icon left null falls back to normalIcon.
     */
    private Drawable normalIcon, pressedIcon, disabledIcon, selectedIcon;
    /**
     * A value of 0 or less uses the drawable's intrinsic size for that dimension.
     */
    private int iconWidth, iconHeight;
    /**
     * 1 is left, 2 top, 3 right and 4 bottom. Any other value places the icon on no side.
     */
    private int iconPosition = 1;
    private int normalTextColor, selectedTextColor;
    /**
     * Stays false until a text colour is set, so by default the view's own text colour is left
     * untouched.
     */
    private boolean hasTextColors;
    /**
     * Both 0 and -1 mean no mask.
     */
    private int maskColor;

    public KMRTextView(Context context) {
        this(context, null);
    }

    public KMRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setIcon(Drawable icon) {
        setNormalIcon(icon);
    }

    public void setNormalIcon(Drawable icon) {
        normalIcon = icon;
        updateState();
    }

    public void setIconNormal(Drawable icon) {
        setNormalIcon(icon);
    }

    public void setPressedIcon(Drawable icon) {
        pressedIcon = icon;
        updateState();
    }

    public void setIconPressed(Drawable icon) {
        setPressedIcon(icon);
    }

    public void setDisabledIcon(Drawable icon) {
        disabledIcon = icon;
        updateState();
    }

    public void setIconUnable(Drawable icon) {
        setDisabledIcon(icon);
    }

    public void setSelectedIcon(Drawable icon) {
        selectedIcon = icon;
        updateState();
    }

    public void setIconWidth(int width) {
        iconWidth = width;
        updateState();
    }

    public void setIconHeight(int height) {
        iconHeight = height;
        updateState();
    }

    public void setIconPosition(int position) {
        iconPosition = position;
        updateState();
    }

    public void setIconDirection(int position) {
        setIconPosition(position);
    }

    public void setIconMode(int position) {
        setIconPosition(position);
    }

    public void setTextColorNormal(int color) {
        normalTextColor = color;
        hasTextColors = true;
        // A selected colour of 0 counts as unset, so the selected state initially reuses the
        // normal colour.
        if (selectedTextColor == 0) {
            selectedTextColor = color;
        }
        updateState();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        // If no normal colour has been set yet, the current text colour becomes the normal colour,
        // so deselecting restores it.
        if (!hasTextColors) {
            normalTextColor = getCurrentTextColor();
            hasTextColors = true;
        }
        updateState();
    }

    // 不可用时盖在图标上的颜色,-1 表示不加
    public void setMaskColor(int color) {
        maskColor = color;
        updateState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateState();
    }

    private void updateState() {
        Drawable icon = normalIcon;
        // The order sets priority: disabled first, then pressed, then selected. A disabled view
        // shows disabledIcon even while pressed.
        if (!isEnabled() && disabledIcon != null) {
            icon = disabledIcon;
        } else if (isPressed() && pressedIcon != null) {
            icon = pressedIcon;
        } else if (isSelected() && selectedIcon != null) {
            icon = selectedIcon;
        }
        if (hasTextColors) {
            int color = isSelected() ? selectedTextColor : normalTextColor;
            if (getCurrentTextColor() != color) {
                setTextColor(color);
            }
        }
        boolean resized = false;
        if (icon != null) {
            // mutate gives this view its own drawable state, so the bounds and colour filter set
            // below do not change other users of the same drawable.
            icon = icon.mutate();
            int w = iconWidth > 0 ? iconWidth : icon.getIntrinsicWidth();
            int h = iconHeight > 0 ? iconHeight : icon.getIntrinsicHeight();
            // Compares against the bounds from the previous call before overwriting them, so a
            // size change forces the drawables to be set again.
            resized = icon.getBounds().width() != w || icon.getBounds().height() != h;
            icon.setBounds(0, 0, w, h);
            // SRC_ATOP tints only the icon's opaque pixels with the mask colour.
            if (!isEnabled() && maskColor != 0 && maskColor != -1) {
                icon.setColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                icon.clearColorFilter();
            }
        }
        Drawable[] current = getCompoundDrawables();
        // Clamps the side index into 0..3. Position 7 reads the bottom slot and position 0 reads
        // the left slot.
        Drawable old = current[Math.max(0, Math.min(3, iconPosition - 1))];
        // Skips setCompoundDrawables when the same icon is already in place at the same size,
        // because updateState runs on every state change.
        if (old == icon && !resized) {
            return;
        }
        setCompoundDrawables(iconPosition == 1 ? icon : null, iconPosition == 2 ? icon : null,
                iconPosition == 3 ? icon : null, iconPosition == 4 ? icon : null);
    }
}
