/*
 * Counts serial numbers for one print element and keeps the position in preferences under the key
 * built by key(). The constructor loads the saved position, falling back to the start value.
 * generate returns the masked current value and then advances it by step in memory only. refresh
 * must be called to store the new position so the next run continues from it. reset returns to
 * start and saves, and init saves the loaded value.
 */
package app.element;

import android.text.TextUtils;

import app.util.PrefsHelper;
import app.util.StringUtils;

/**
 * 序号计数器：当前位置保存在配置中，键为 SERIAL.模板号.序号名
 */
public class SerialNumber {
    private final PrintElement element;
    private final String name;
    private final String format;
    private final int step;
    private final String start;
    // 当前位置，如 "0000000001"
    public String current;

    public SerialNumber(PrintElement element, String name, String format, String pos, int step) {
        this.element = element;
        this.name = name;
        this.format = format;
        this.step = step;
        // A null or empty start position becomes "0".
        this.start = TextUtils.isEmpty(pos) ? "0" : pos;
        this.current = PrefsHelper.getInstance().getString(key(), start);
    }

    /**
     * 没有序号名时用元素id；没有模板号时前缀为 GOBAL
     */
    public String key() {
        Label owner = element.elementContext;
        String prefix = (owner != null && !TextUtils.isEmpty(owner.modelId)) ? owner.modelId : "GOBAL";
        String n = TextUtils.isEmpty(name) ? element.elementId : name;
        // A name that already contains a dot is used as it is. For example, name "A.no" gives
        // "SERIAL.A.no", while "no" in model "M1" gives "SERIAL.M1.no".
        return "SERIAL." + (n.contains(".") ? n : prefix + "." + n);
    }

    /**
     * 返回按格式显示的当前序号，并向前步进
     */
    public String generate() {
        String text = StringUtils.formatWithMask(format, current);
        // The value is advanced after formatting, so the first call returns the loaded position
        // itself.
        current = StringUtils.rotateCharacters(null, current, step);
        return text;
    }

    // 保存当前位置，下次打印从这里继续
    public void refresh() {
        PrefsHelper.getInstance().putString2(key(), current).commit();
    }

    public void reset() {
        current = start;
        refresh();
    }

    public void init() {
        refresh();
    }

    @Override
    public String toString() {
        return key() + "=" + current;
    }
}
