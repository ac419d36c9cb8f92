/*
 * Binds the font bottom toolbar of the label editor to the selected, unlocked label elements. A
 * seek bar sets the size index, a dialog sets the font family, and click handlers step the size,
 * toggle bold, italic and underline, and set horizontal alignment. Each handler walks the label's
 * element list. A plain font element is edited directly, while a table is edited through its bound
 * header cells: their elements are looked up by id and edited, then the table bitmap is rebuilt.
 * The first edited element is echoed back into the toolbar through showCurrStatus, and any edit
 * marks the label as needing a save.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.font.DialogSelectFont;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFont;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.KMCell;

import java.util.List;

public class LabelEditBottomToolFont extends SubFrameViews {
    /* 字体 */
    private SeekBar seekfont;   // 字体大小
    /**
     * Shows the family name followed by the size tip of the current element; it is set only when
     * the toolbar layout has children.
     */
    private TextView tv_fontname;

    /**
     * When the fonttool container has no children the constructor returns early, leaving seekfont
     * and tv_fontname null, so showCurrStatus must not run in that case.
     */
    public LabelEditBottomToolFont(LabelEditActivity labelActivity, LinearLayout container) {
        super(labelActivity, container, R.layout.labeledit_bottomtoolfont);

        LinearLayout fonttool = (LinearLayout) container.findViewById(R.id.fonttool);
        if (fonttool.getChildCount() == 0) return;
        tv_fontname = (TextView) fonttool.findViewById(R.id.tv_fontname);

        seekfont = (SeekBar) fonttool.findViewById(R.id.seekfont);
        // Bar positions map one-to-one onto the fontSizept entries, so the bar has as many steps
        // as there are sizes.
        seekfont.setMax(DrawsFont.fontSizept.length - 1);
        seekfont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic moves such as the setProgress call in showCurrStatus, which
                // would otherwise re-enter this loop and rewrite every selected element.
                if (!fromUser)
                    return;
                // changed records whether any element was edited, so only the first edited element
                // updates the toolbar and needSave is set only after a real edit.
                boolean changed = false;
                int progress0 = seekfont.getProgress();
                for (ElementBase e : _labelActivity.m_labelview.m_lb.Elements) {
                    if (!e.isselected || e.isLock)
                        continue;
                    if (e.type == ElementBase.ELEMENTTYPE.TABLE) {
                        boolean subchg = false;
                        ElementTable et = (ElementTable) e;
                        for (int r = 0; r < et.rowcount; r++) {
                            List<KMCell> rv = et.cells.getRow(r);
                            for (int c = 0; c < et.colcount; c++) {
                                KMCell kmcell = rv.get(c);
                                // Only header cells with a binding are followed; the element they
                                // point to is found by id in the label, and here only text and 1D
                                // barcode elements take the new size.
                                if (!kmcell.isHeader() || !kmcell.body.hasBinding) continue;
                                ElementBase eb = _labelActivity.m_labelview.m_lb.findBElement(kmcell.body.elementId);
                                if (eb == null) continue;
                                if (eb.type != ElementBase.ELEMENTTYPE.TEXT && eb.type != ElementBase.ELEMENTTYPE.BARCODE1D) continue;
                                ElementFont ef = (ElementFont) eb;
                                // The bar runs opposite to the index: with 19 sizes the max is 18,
                                // so progress 18 gives fontIndex 0 and progress 0 gives fontIndex
                                // 18; fontSize is then read from the same table.
                                ef.fontIndex = (DrawsFont.fontSizept.length - progress0 - 1);
                                ef.fontSize = (DrawsFont.fontSizept[ef.fontIndex]);
                                eb.buildBitmap();
                                if (!changed && !subchg)   // 只处理第一个字体信息
                                {
                                    showCurrStatus(ef);
                                }
                                subchg = true;
                                changed = true;
                            }
                        }
                        // A table with no edited bound cell is left untouched; otherwise its
                        // bitmap is rebuilt after its cell elements so it draws their new sizes.
                        if (!subchg)
                            continue;
                        e.buildBitmap();
                    } else if (e.type == ElementBase.ELEMENTTYPE.TEXT || e.type == ElementBase.ELEMENTTYPE.BARCODE1D || e.type == ElementBase.ELEMENTTYPE.RING) {
                        ElementFont ef = (ElementFont) e;
                        ef.fontIndex = (DrawsFont.fontSizept.length - progress0 - 1);
                        ef.fontSize = (DrawsFont.fontSizept[ef.fontIndex]);
                        e.buildBitmap();
                         _labelActivity.fontAnimation(ef);

                        if (!changed)   // 只处理第一个字体信息
                        {
                            showCurrStatus(ef);
                        }
                        changed = true;
                    }
                }
                // Attributes and view are refreshed on every user move, even when nothing changed,
                // while needSave is set only after an edit.
                _labelActivity.refreshCurrentAttr();
                _labelActivity.m_labelview.refresh(true);
                if (changed)
                    _labelActivity.m_labelview.m_lb.needSave = true;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        KMView.setOnclicker(fonttool, R.id.ll_fontadd, onClicker);
        KMView.setOnclicker(fonttool, R.id.ll_fontsub, onClicker);
        KMView.setOnclicker(fonttool, R.id.ll_fontchg, onClicker);
        KMView.setOnclicker(fonttool, R.id.ib_fontchg, onClicker);

        KMView.setOnclicker(fonttool, R.id.ll_bold, onClicker);
        KMView.setOnclicker(fonttool, R.id.ll_italic, onClicker);
        KMView.setOnclicker(fonttool, R.id.ll_underline, onClicker);

        KMView.setOnclicker(fonttool, R.id.ll_left, onClicker);
        KMView.setOnclicker(fonttool, R.id.ll_center, onClicker);
        KMView.setOnclicker(fonttool, R.id.ll_right, onClicker);

        // 展示当前属性的状态
        for (ElementBase e : _labelActivity.m_labelview.m_lb.Elements) {
            if (!e.isselected)
                continue;
            // For a selected table the toolbar shows the element returned by firstSelectedCell
            // when there is one; otherwise the table itself is checked and skipped unless it is a
            // font element. Locked elements count here, unlike in the edit handlers.
            if (e.type == ElementBase.ELEMENTTYPE.TABLE) {
                ElementTable et = (ElementTable) e;
                ElementBase eb = et.firstSelectedCell();
                if (eb != null)
                    e = eb;
            }
            if (e == null || !(e instanceof ElementFont))
                continue;
            showCurrStatus((ElementFont) e);
            break;
        }
    }

    /**
     * Writes the family name with the size tip for fontIndex and moves the bar to the reversed
     * position, e.g. fontIndex 0 with 19 sizes gives progress 18. fontIndex must be a valid index
     * into both fontTip and fontSizept.
     */
    public void showCurrStatus(ElementFont ef) {
        tv_fontname.setText(ef.familyName + "(" + DrawsFont.fontTip[ef.fontIndex] + ")");
        int progress = DrawsFont.fontSizept.length - ef.fontIndex - 1;
        seekfont.setProgress(progress);
    }

    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With an empty label nothing is done, not even opening the font dialog.
            if(_labelActivity.m_labelview.m_lb.Elements.size() == 0)
                return;
            int vid = v.getId();
            // Either font-change control opens the family picker; the new name is applied only in
            // the dialog's positive callback, so the walk over elements happens after the user
            // confirms.
            if (vid == R.id.ib_fontchg || vid == R.id.ll_fontchg) {
                DialogSelectFont.exec(_labelActivity, new OnDialogReturn() {
                    @Override
                    public boolean onPositiveReturn(String newval) {
                        boolean changed = false;
                        for (ElementBase e : _labelActivity.m_labelview.m_lb.Elements) {
                            if (e.isselected == false || e.isLock)
                                continue;
                            if (e.type == ElementBase.ELEMENTTYPE.TABLE) {
                                ElementTable et = (ElementTable) e;
                                boolean subchg = false;
                                for (int r = 0; r < et.rowcount; r++) {
                                    List<KMCell> rv = et.cells.getRow(r);
                                    for (int c = 0; c < et.colcount; c++) {
                                        KMCell kmcell = rv.get(c);
                                        if (!kmcell.isHeader() || !kmcell.body.hasBinding)
                                            continue;
                                        ElementBase eb = _labelActivity.m_labelview.m_lb.findBElement(kmcell.body.elementId);
                                        if (eb == null) continue;
                                        // Unlike the seek bar, the family name goes to any bound
                                        // element that is a font element, not just text and 1D
                                        // barcodes.
                                        if (!(eb instanceof ElementFont)) continue;
                                        ElementFont ef = (ElementFont) eb;
                                        ef.familyName = (newval);
                                        ef.refreshFont();
                                        if (!changed && !subchg) {
                                            showCurrStatus(ef);
                                        }
                                        subchg = true;
                                        changed = true;
                                    }
                                }
                                if (!subchg)
                                    continue;
                                e.buildBitmap();
                            } else if (e instanceof ElementFont) {
                                ElementFont ef2 = (ElementFont) e;
                                ef2.familyName = (newval);
                                ef2.refreshFont();
                                if (!changed)   // 只处理第一个字体信息
                                {
                                    showCurrStatus(ef2);
                                }
                                e.buildBitmap();
                                changed = true;
                            }
                        }
                        // Refresh and the save flag are skipped when no selected element took the
                        // new family.
                        if (changed) {
                            _labelActivity.refreshCurrentAttr();
                            _labelActivity.m_labelview.refresh(true);
                            _labelActivity.m_labelview.m_lb.needSave = true;
                        }
                        return true;
                    }
                });
            } else {

                // Every other button goes through ChangeFontStyle for each selected, unlocked font
                // element and for the bound header-cell elements of tables, keyed on the clicked
                // view's id.
                for (ElementBase e : _labelActivity.m_labelview.m_lb.Elements) {
                    if (e.isselected && !e.isLock) {
                        if (e.type == ElementBase.ELEMENTTYPE.TABLE) {
                            boolean subchg = false;
                            ElementTable et = (ElementTable) e;
                            for (int r = 0; r < et.rowcount; r++) {
                                List<KMCell> rv = et.cells.getRow(r);
                                for (int c = 0; c < et.colcount; c++) {
                                    KMCell kmcell = rv.get(c);
                                    if (!kmcell.isHeader() || !kmcell.body.hasBinding) continue;
                                    ElementBase eb = _labelActivity.m_labelview.m_lb.findBElement(kmcell.body.elementId);
                                    if (eb == null) continue;
                                    if (!(eb instanceof ElementFont)) continue;
                                    ChangeFontStyle(eb, v);
                                    subchg = true;
                                }
                            }
                            if (subchg)
                                e.buildBitmap();
                        } else if (e instanceof ElementFont) {
                            ChangeFontStyle(e, v);
                            e.buildBitmap();
                        }
                    }
                }
                // The view is refreshed and needSave set after any such click, whether or not an
                // element was selected.
                _labelActivity.m_labelview.refresh(true);
                _labelActivity.m_labelview.m_lb.needSave = true;
            }
        }
    };

    /**
     * Applies one edit, chosen by the clicked view's id, to a single element; the caller must pass
     * an ElementFont or the cast throws.
     */
    private void ChangeFontStyle(ElementBase e, View v) {
        ElementFont ef = (ElementFont) e;

        switch (v.getId()) {

            case R.id.ll_fontsub:
                // Size buttons step fontIndex by one and stop at 0 and 18; add moves toward index
                // 0, the right end of the seek bar, and sub toward 18. E.g. fontIndex 18 with sub
                // stays 18, and the animation still runs.
                if (ef.fontIndex < 18)
                    ef.fontIndex++;
                _labelActivity.fontAnimation(ef);
                break;
            case R.id.ll_fontadd:
                if (ef.fontIndex > 0)
                    ef.fontIndex--;
                _labelActivity.fontAnimation(ef);
                break;
            case R.id.ll_bold:
                // Style flags toggle between 1 and 0; any value other than 1 becomes 1.
                ef.fontBold = (ef.fontBold == 1 ? 0 : 1);
                break;
            case R.id.ll_italic:
                ef.fontItalic = (ef.fontItalic == 1 ? 0 : 1);
                break;
            case R.id.ll_hollow:
                ef.fontHollow = (ef.fontHollow == 1 ? 0 : 1);
                break;
            case R.id.ll_underline:
                ef.fontUnderline = (ef.fontUnderline == 1 ? 0 : 1);
                break;
            case R.id.ll_left:
                // Alignment is set, not toggled: left is 0, center 1, right 2.
                ef.horzAlignMode = 0;
                break;
            case R.id.ll_center:
                ef.horzAlignMode = 1;
                break;
            case R.id.ll_right:
                ef.horzAlignMode = 2;
                break;
        }
    }
}
