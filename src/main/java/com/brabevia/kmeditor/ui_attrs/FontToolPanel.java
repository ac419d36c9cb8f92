/*
 * Drives the font toolbar for the label's selected text-like elements. Its buttons step the size,
 * flip style flags, set horizontal alignment or open a typeface picker, and a seek bar picks a
 * size index directly. Each action walks label.elements and skips unselected ones. For a table, it
 * reaches the FontElement behind each origin cell's primary span through findElement. After a pass
 * the label is redrawn, and layoutDone is set once something changed. showFontInfo keeps the name
 * text and seek bar in step with the first element changed, using a seek position that runs
 * opposite to fontIndex.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.font.FontSelectDialog;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;

import app.element.Cell2;
import app.element.FontElement;
import app.element.PrintElement;
import app.element.TableElement;
import app.text.render.TextImageBase;

import java.util.List;

/**
 * 底部工具条 -> 字体工具
 */
public class FontToolPanel extends InflatedPanel {

    private TextView fontNameView;//字库及名称
    /**
     * Progress runs opposite to fontIndex: position = sizeCount() - fontIndex - 1. The seek bar's
     * maximum, sizeCount() - 1, therefore matches fontIndex 0.
     */
    private SeekBar fontSeekBar;


    /**
     * Inflates the font layout and binds it at once, so the name view and seek bar are assigned
     * before any listener or showFontInfo call reads them.
     */
    @SuppressLint("ClickableViewAccessibility")
    public FontToolPanel(LabelEditActivity activity, LinearLayout contentLl) {
        super(activity, contentLl, R.layout.labeledit_bottomtoolfont);
        LinearLayout ll = contentLl.findViewById(R.id.fonttool);
        bindFontTools(ll);
    }

    //------------------------------------字体工具具体控件绑定---------------------------------
    private View.OnClickListener toolClickListener = v -> {
        // This listener is shared by every font button. The two font-change ids open the picker.
        // Any other id goes through applyFontTool to each selected FontElement, or to each font
        // child of a selected table.
        if (activity.editorView.label.elements.size() == 0)//有控件，工具才可用
            return;
        if (activity.editorView.label.isLocked()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.ib_fontchg || id == R.id.ll_fontchg) {
            pickFont();
            return;
        }

        boolean changed = false;
        for (PrintElement element : activity.editorView.label.elements) {
            if (!element.selected) {
                continue;
            }
            if (element.type == PrintElement.ElementType2.TABLE) {
                TableElement te = (TableElement) element;
                // A table counts as changed once any origin cell with a primary span maps to a
                // FontElement, whatever applyFontTool then does. Only the table's bitmap is
                // rebuilt, not the children's.
                boolean applied = false;
                for (int row = 0; row < te.rowCount; row++) {
                    List<Cell2> cellRow = te.cells.getRow(row);
                    for (int col = 0; col < te.colCount; col++) {
                        Cell2 cell = cellRow.get(col);
                        if (!cell.isOrigin() || !cell.span.isPrimary) {
                            continue;
                        }
                        PrintElement children = activity.editorView.label.findElement(cell.span.elementId);
                        if (children == null || !(children instanceof FontElement)) {
                            continue;
                        }
                        applyFontTool(children, v);
                        applied = true;
                    }
                }
                if (!applied) {
                    continue;
                }
            } else {
                if (!(element instanceof FontElement)) {
                    continue;
                }
                applyFontTool(element, v);
            }
            element.buildBitmap();
            changed = true;
        }
        activity.editorView.redrawLabel();
        // This flag is set only when a selected element took the change.
        if (changed) {
            activity.editorView.label.layoutDone = true;
        }
    };

    /**
     * Every style and alignment toggle, and any unknown id, returns before showFieldHint. Only a
     * size step that reports success reaches it. ll_fontadd calls decreaseFontSize and ll_fontsub
     * calls increaseFontSize, and a false result from either ends the call.
     */
    private void applyFontTool(PrintElement element, View v) {
        FontElement fe = (FontElement) element;
        int id = v.getId();
        if (id == R.id.ll_fontadd) {   //加大
            if (!fe.decreaseFontSize())
                return;
        } else if (id == R.id.ll_fontsub) {   //减小
            if (!fe.increaseFontSize())
                return;
        } else if (id == R.id.ll_hollow) {
            fe.fontHollow = !fe.fontHollow;
            return;
        } else if (id == R.id.ll_bold) { //粗体
            // The integer flags flip between 1 and 0, and any value other than 1 becomes 1.
            fe.fontBold = fe.fontBold == 1 ? 0 : 1;
            return;
        } else if (id == R.id.ll_italic) { //斜体
            fe.fontItalic = fe.fontItalic == 1 ? 0 : 1;
            return;
        } else if (id == R.id.ll_underline) { //下划线
            fe.fontUnderline = fe.fontUnderline == 1 ? 0 : 1;
            return;
        } else if (id == R.id.ll_left) {//左对齐
            // horzAlignMode uses 0 for left, 1 for centre and 2 for right, matching the three
            // alignment buttons.
            fe.horzAlignMode = 0;
            return;
        } else if (id == R.id.ll_center) {//居中
            fe.horzAlignMode = 1;
            return;
        } else if (id == R.id.ll_right) {//右对齐
            fe.horzAlignMode = 2;
            return;
        } else {
            return;
        }

        activity.showFieldHint(fe);
    }


    /**
     * The dialog passes back the chosen family name. The callback returns false on a locked label
     * and true otherwise. Table children get the name plus resolveTypeface, and each changed
     * element, table or plain, gets a bitmap rebuild.
     */
    private void pickFont() {

        FontSelectDialog.show(activity, element -> {
            if (activity.editorView.label.isLocked()) {
                return false;
            }
            boolean isChecked = false;
            for (PrintElement one : activity.editorView.label.elements) {
                if (!one.selected) {
                    continue;
                }
                if (one.type == PrintElement.ElementType2.TABLE) {
                    TableElement te = (TableElement) one;
                    boolean haveText = false;
                    for (int row = 0; row < te.rowCount; row++) {
                        List<Cell2> cellRow = te.cells.getRow(row);
                        for (int col = 0; col < te.colCount; col++) {
                            Cell2 cell = cellRow.get(col);
                            if (!cell.isOrigin() || !cell.span.isPrimary) {
                                continue;
                            }
                            PrintElement child = activity.editorView.label.findElement(cell.span.elementId);
                            if (child == null) {
                                continue;
                            }
                            if (!(child instanceof FontElement)) {
                                continue;
                            }
                            FontElement fe = (FontElement) child;
                            fe.familyName = element;
                            fe.resolveTypeface();
                            // isChecked is still false only while this table is the first changed
                            // element. haveText stops later cells of the same table from replacing
                            // the shown font info.
                            if (!isChecked && !haveText) {
                                showFontInfo(fe);
                            }
                            haveText = true;
                        }
                    }
                    if (!haveText) {
                        continue;
                    }
                } else if (!(one instanceof FontElement)) {
                    continue;
                } else {
                    FontElement fe = (FontElement) one;
                    fe.familyName = element;
                    if (!isChecked) {
                        showFontInfo(fe);
                    }
                }
                one.buildBitmap();
                isChecked = true;
            }

            // Nothing is refreshed, redrawn or flagged when no selected element took the font.
            if (isChecked) {
                activity.refreshElementPanel();
                activity.editorView.redrawLabel();
                activity.editorView.label.layoutDone = true;
            }
            return true;
        });
    }


    /**
     * Wires the seek bar and the button views to their listeners. It then fills the name and size
     * display from the first selected FontElement, using a table's getSelectedElement when that
     * returns one. With no such element, the views keep their layout contents.
     */
    private void bindFontTools(LinearLayout ll) {
        fontNameView = ll.findViewById(R.id.tv_fontname);
        fontSeekBar = ll.findViewById(R.id.seekfont);
        // A maximum of sizeCount() - 1 means every progress value reverses into a valid index from
        // 0 to sizeCount() - 1.
        fontSeekBar.setMax(TextImageBase.sizeCount() - 1);
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress called from showFontInfo reports fromUser false, so programmatic
                // updates never loop back into resizing elements.
                if (!fromUser) {
                    return;
                }
                if (activity.editorView.label.isLocked()) {
                    return;
                }

                // Reverses the seek position into a fontIndex. With sizeCount() of 10, progress 0
                // gives index 9 and progress 9 gives index 0.
                int progressIndex = TextImageBase.sizeCount() - fontSeekBar.getProgress() - 1;
                boolean sizeChanged = false;
                FontElement fe;
                for (PrintElement one : activity.editorView.label.elements) {
                    if (!one.selected) {
                        continue;
                    }
                    if (one.type == PrintElement.ElementType2.TABLE) {
                        TableElement te = (TableElement) one;
                        boolean haveText = false;
                        for (int row = 0; row < te.rowCount; row++) {
                            List<Cell2> cellRow = te.cells.getRow(row);
                            for (int col = 0; col < te.colCount; col++) {
                                Cell2 cell = cellRow.get(col);
                                if (!cell.isOrigin() || !cell.span.isPrimary) {
                                    continue;
                                }
                                PrintElement child = activity.editorView.label.findElement(cell.span.elementId);
                                if (child == null) {
                                    continue;
                                }
                                // Table cells are limited to TEXT and BARCODE1D children before
                                // the cast. A false result from selectFontIndex skips the cell, so
                                // no bitmap is rebuilt for it.
                                if (child.type != PrintElement.ElementType2.TEXT && child.type != PrintElement.ElementType2.BARCODE1D) {
                                    continue;
                                }
                                fe = (FontElement) child;
                                if (!fe.selectFontIndex(progressIndex)) {
                                    continue;
                                }
                                child.buildBitmap();
                                if (!sizeChanged && !haveText) {
                                    showFontInfo(fe);
                                }
                                haveText = true;
                            }
                        }
                        if (!haveText) {
                            continue;
                        }
                        one.buildBitmap();
                        sizeChanged = true;
                        continue;
                    }

                    // Outside tables, RING elements are also accepted. Each changed element gets
                    // showFieldHint, and the first one sets the shown font info.
                    if ((one.type != PrintElement.ElementType2.TEXT && one.type != PrintElement.ElementType2.BARCODE1D && one.type != PrintElement.ElementType2.RING))
                        continue;
                    fe = (FontElement) one;
                    if (!fe.selectFontIndex(progressIndex))
                        continue;
                    one.buildBitmap();
                    activity.showFieldHint(fe);
                    if (!sizeChanged) {
                        sizeChanged = true;
                        showFontInfo(fe);
                    }
                }
                // The element panel is refreshed and the label redrawn on every user move, even
                // when nothing changed. Only layoutDone depends on sizeChanged.
                activity.refreshElementPanel();
                activity.editorView.redrawLabel();
                if (sizeChanged) {
                    activity.editorView.label.layoutDone = true;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ViewUtil.setOnClickListener(ll, R.id.ll_fontadd, toolClickListener); //加大
        ViewUtil.setOnClickListener(ll, R.id.ll_fontsub, toolClickListener); //减小
        ViewUtil.setOnClickListener(ll, R.id.ll_fontchg, toolClickListener);
        ViewUtil.setOnClickListener(ll, R.id.ib_fontchg, toolClickListener);
        ViewUtil.setOnClickListener(ll, R.id.ll_bold, toolClickListener); //粗体
        ViewUtil.setOnClickListener(ll, R.id.ll_italic, toolClickListener); //斜体
        ViewUtil.setOnClickListener(ll, R.id.ll_underline, toolClickListener); //下划线

        ViewUtil.setOnClickListener(ll, R.id.ll_left, toolClickListener); //左对齐
        ViewUtil.setOnClickListener(ll, R.id.ll_center, toolClickListener); //居中
        ViewUtil.setOnClickListener(ll, R.id.ll_right, toolClickListener); //右对齐

        //更新选中对象的字体名称和大小级别
        for (PrintElement one : activity.editorView.label.elements) {
            if (!one.selected)
                continue;
            if (one.type == PrintElement.ElementType2.TABLE) {
                PrintElement child = ((TableElement) one).getSelectedElement();
                if (child != null)
                    one = child;
            }
            if (!(one instanceof FontElement))
                continue;
            FontElement fe = (FontElement) one;
            showFontInfo(fe);
            break;
        }
    }

    /**
     * 显示字体信息
     */
    public void showFontInfo(FontElement fe) {
        // Shows familyName followed by the size name in parentheses. The seek position uses the
        // listener's reversal, so fontIndex 0 with sizeCount() of 10 puts the thumb at 9.
        String str = fe.familyName + "(" + TextImageBase.nameForIndex(fe.fontIndex) + ")";
        fontNameView.setText(str);

        int seekPos = TextImageBase.sizeCount() - fe.fontIndex - 1;
        fontSeekBar.setProgress(seekPos);
    }

}
