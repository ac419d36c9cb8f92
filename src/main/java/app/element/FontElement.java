/*
 * Holds the font settings that font-based elements such as RingElement copy into their renderers:
 * style flags, family name, alignment, spacing and size, each mapped to XML by its annotation.
 * Size is kept as a pair: fontIndex into the size table of TextImageBase, and the matching
 * fontSize. decreaseFontSize, increaseFontSize and selectFontIndex each change the index and then
 * refresh fontSize from the table, so the two stay in step. resolveTypeface turns familyName into
 * a Typeface for rendering.
 */
package app.element;

import android.graphics.Typeface;

import app.AppPaths;
import app.printer.ui.FontCache;
import app.text.render.TextImageBase;
import app.zennovan.XmlFieldAlias;

import java.io.File;

/**
 * 对字体有直接呈现要求的元素, 有属性可以修改字体集.
 * 
 * @see app.text.render.TextImageBase 
 * @see app.printer.ui.FontCache 
 */
public abstract class FontElement extends PrintElement {

    /**
     * 采用是否为点
     */
    @XmlFieldAlias(name = "useDot", def = "0", type = "Integer")
    public int useDot;

    /**
     * 粗体
     */
    @XmlFieldAlias(name = "fontBold", name2 = "fontBlod", def = "0", type = "Integer")
    public int fontBold;
    /**
     * 倾斜
     */
    @XmlFieldAlias(name = "fontItalic", def = "0", type = "Integer")
    public int fontItalic;
    /**
     * 字型
     */
    @XmlFieldAlias(name = "familyName", def = "黑体")
    public String familyName = "黑体";
    /**
     * 下划线
     */
    @XmlFieldAlias(name = "fontUnderline", def = "0", type = "Integer")
    public int fontUnderline;
    /**
     * 空心
     */
    @XmlFieldAlias(name = "fontHollow", def = "false", type = "Boolean")
    public boolean fontHollow;
    /**
     * 排列方式
     */
    @XmlFieldAlias(name = "horzAlignMode", def = "0", type = "Integer")
    public int horzAlignMode;
    /**
     * 字间距
     */
    @XmlFieldAlias(name = "cellSpace", def = "0.0", type = "Float")
    public float cellSpace;
    /**
     * 字符缩放比例
     */
    @XmlFieldAlias(name = "cellScale", def = "1.0", type = "Float")
    public float cellScale;
    /**
     * 控制采用哪种字体大小的选项.
     */
    @XmlFieldAlias(name = "useSize", def = "0", type = "Integer")
    public int useSize;
    /**
     * 字体大小.
     */
    @XmlFieldAlias(name = "fontSize", def = "0", type = "Float")
    public float fontSize;
    /**
     * 字号表中的索引.
     */
    @XmlFieldAlias(name = "fontIndex", def = "16", type = "Integer")
    public int fontIndex;

    /**
     * Sets the starting font state after the base constructor: scale 1, family name, useSize 0,
     * size index 16 and fontSize 10. The constructor writes fontSize directly rather than looking
     * up index 16 in the table.
     */
    public FontElement(Label label, ElementType2 type, String content, float left, float top, float breadth, float height, float scale) {
        super(label, type, content, left, top, breadth, height, scale);

        cellScale = 1f;
        familyName = "黑体";
        useSize = 0;
        fontSize = 10;
        fontIndex = 16;
    }

    /**
     * ⊖
     */
    public boolean decreaseFontSize() {
        // Stops at index 0 and returns false there, leaving fontIndex and fontSize unchanged. For
        // example, from index 16 it moves to 15 and fontSize becomes the table size for 15.
        if (fontIndex > 0) {
            fontIndex--;
            fontSize = TextImageBase.sizeForIndex(fontIndex);
            return true;
        } else {
            return false;
        }
    }

    /**
     * ⊕
     */
    public boolean increaseFontSize() {
        // The upper bound is sizeCount() - 1, so on the last index the call returns false and
        // changes nothing.
        if (fontIndex < TextImageBase.sizeCount() - 1) {
            fontIndex++;
            fontSize = TextImageBase.sizeForIndex(fontIndex);
            return true;
        } else {
            return false;
        }
    }

    public Typeface resolveTypeface() {
        // 先尝试应用目录下的字体文件, 再查字体缓存, 最后使用内置字体.
        File file = new File(AppPaths.getRootDir() + familyName);
        // The family name is appended directly to the root directory string, so a name matching a
        // font file under that directory is loaded from disk.
        Typeface typeface = file.exists() ? Typeface.createFromFile(file) : null;

        if (typeface == null) {
            typeface = FontCache.getTypeface(familyName);
            if (typeface == null) {
                // Reached only when neither the file nor FontCache gave a face; NORMAL and any
                // unknown name both fall back to Typeface.DEFAULT.
                switch (familyName) {
                case "SANS":
                    typeface = Typeface.SANS_SERIF;
                    break;
                case "SERIF":
                    typeface = Typeface.SERIF;
                    break;
                case "MONOSPACE":
                    typeface = Typeface.MONOSPACE;
                    break;
                case "NORMAL":
                    typeface = Typeface.DEFAULT;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
                }
            }
        }

        return typeface;
    }

    public boolean selectFontIndex(int selected) {
        // A negative or out-of-table index returns false instead of being clamped; a valid index
        // sets both fontIndex and fontSize.
        if (selected >= 0 && selected < TextImageBase.sizeCount()) {
            fontIndex = selected;
            fontSize = TextImageBase.sizeForIndex(selected);
            return true;
        } else {
            return false;
        }
    }
}
// end class
