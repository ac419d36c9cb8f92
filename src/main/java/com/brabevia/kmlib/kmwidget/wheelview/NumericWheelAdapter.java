/*
 * Wheel adapter that lists every integer from minValue to maxValue as text.
 */
package com.brabevia.kmlib.kmwidget.wheelview;

/**
 * 数字滚轮的数据:从 minValue 到 maxValue 的整数
 */
public class NumericWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // The range is inclusive: 1..12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        // An index outside 0..count-1 returns null.
        if (index < 0 || index >= getItemsCount())
            return null;
        return String.valueOf(minValue + index);
    }

    @Override
    public int getMaximumLength() {
        // The minus sign counts toward the length: -10..5 gives 3.
        return Math.max(String.valueOf(maxValue).length(), String.valueOf(minValue).length());
    }
}
