/*
 * Callback for value changes in custom widgets. Only onValueChanged is abstract; the other
 * notifications have empty defaults.
 */
package com.brabevia.kmlib.kmwidget;

import android.view.View;

/*
 * 自定义控件(KMMultiCheckView、KMQuantityEdit、KMEDTextView 等)的数值变化回调,
 * onValueChanged 之外的通知都可以不实现
 */
public interface OnMultiCheckChangedListener extends OnValueChangedListener {
    /**
     * Values are passed as Object. KMEDTextView passes Strings and KMSelectView passes boxed int
     * selections.
     */
    void onValueChanged(View view, Object oldValue, Object newValue, boolean fromUser);

    default void onLimitReached(View view) {
    }

    default void onTouchStart(View view) {
    }

    default void onValueChanging(View view) {
    }

    default void onChangeStart(View view) {
    }

    default void onEditStart(View view) {
    }

    default void onViewClicked(View view) {
    }

    default void onClick(View view) {
    }
}
