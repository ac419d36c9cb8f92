/*
 * Builds the insert bottom toolbar as rows of five icon buttons from the user's chosen insert
 * functions, followed by a "more" button and blank fillers, and turns a button tap into an action.
 * Each button stores its function id as a string tag. The click handler parses that tag back and
 * opens the tool manager, opens data source field selection, or passes the id to CreateEelement.
 * CreateEelement either creates an element for the current label and adds it to the view, or
 * starts a picker, scanner, import dialog or drawing screen. reload redraws the buttons from the
 * current used-function list.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.brushdraw.BrushesActivity;
import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvity;
import com.brabevia.kmeditor.kmimport.DialogFileImport;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmeditor.ui.LogoSelectActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMResource;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode1d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode2d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementLine;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementObject;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementParam;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementRfid;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementRing;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementShape;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmwidget.KMRTextView;
import com.scan.view.MipcaActivityCapture;

import java.io.Serializable;
import java.util.List;

public class LabelEditBottomToolInsert extends SubFrameViews {
    /**
     * Holds the generated rows; kept so reload can rebuild into the same container.
     */
    private android.widget.LinearLayout ll_tools;

    public LabelEditBottomToolInsert(LabelEditActivity labelActivity, LinearLayout container) {
        super(labelActivity, container, R.layout.labeledit_bottomtoolinsert);

        ManagerTools.initTools();
        ll_tools = (LinearLayout) container.findViewById(R.id.ll_inserttools);
        buildTools(labelActivity, ll_tools, ManagerTools.listInsertUsed);
    }

    private void buildTools(Context mContext, LinearLayout lintool, List<Integer> userfunclist) {
        // Old rows are removed first, so calling this again, as reload does, replaces the buttons
        // rather than appending to them.
        lintool.removeAllViews();
        //循环建立几行工具条
        for (int i = 0; i < userfunclist.size() + 1; i += 5) {
            // One row per five slots, counting one extra slot for the "more" button: with 7 used
            // functions i takes 0 and 5, giving slots 0-6 for functions, slot 7 for "more" and
            // slots 8-9 blank; with 5 functions the second row holds "more" and four blanks; with
            // none, a single row holds "more" and four blanks.
            LinearLayout lyv = new LinearLayout(mContext);
            lyv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConvert.dip2px(60)));
            lyv.setOrientation(LinearLayout.HORIZONTAL);
            lyv.setGravity(2);
            lyv.setVisibility(View.VISIBLE);
            //填入5个工具按钮
            for (int j = 0; j < 5; j++) {
                // Slots past the used list are still added, with id -1, so every row holds five
                // cells of equal weight.
                if (i + j < userfunclist.size()) {
                    buildTool(mContext, lyv, userfunclist.get(i + j));
                } else if (i + j == userfunclist.size()) {
                    // "更多"按钮
                    buildTool(mContext, lyv, 99);
                } else {
                    buildTool(mContext, lyv, -1);
                }
            }
            lintool.addView(lyv);
        }
    }

    private void buildTool(Context mContext, LinearLayout lyv, int funcid) {
        // The id is looked up in the full insert list, not the used list; if nothing matches and
        // the id is not 99, the view gets no text, tag or click listener and only fills space.
        ManagerTools.UserFunc uf = ManagerTools.findUFfromsrc(ManagerTools.listInsert, funcid);
        KMRTextView kmrtextview = new KMRTextView(mContext);
        // Width 90dip with weight 1, so the five cells share the row's spare width evenly.
        kmrtextview.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(90), LinearLayout.LayoutParams.MATCH_PARENT, 1));
        kmrtextview.setPadding(0, UnitConvert.dip2px(10), 0, 0);
        kmrtextview.setTextColor(4095);
        kmrtextview.setTextSize(12);
        kmrtextview.setIconDirection(2);
        kmrtextview.setIconHeight(UnitConvert.dip2px(30));
        kmrtextview.setIconWidth(UnitConvert.dip2px(30));
        kmrtextview.setFocusable(true);   /*设置可以获得焦点*/
        kmrtextview.setEnabled(true);     /*设置能够触发事件*/
        kmrtextview.setClickable(true);   /*设置处于可点击状态*/
        kmrtextview.setTextColorNormal(Color.WHITE);

        if (uf != null) {
            kmrtextview.setText(String.valueOf(uf.title));
            // The tag carries the function id as text for onClicker to parse back, and only tagged
            // views get the listener.
            kmrtextview.setTag(String.valueOf(funcid));
            kmrtextview.setIconNormal(KMResource.getDrawable(uf.drawable));
            kmrtextview.setIconPressed(KMResource.getDrawable(uf.drawable));
            kmrtextview.setIconUnable(KMResource.getDrawable(uf.drawable));
            kmrtextview.setVisibility(View.VISIBLE);
            kmrtextview.setOnClickListener(onClicker);
        } else if (funcid == 99) {
            kmrtextview.setText("更多");
            kmrtextview.setTag(String.valueOf(funcid));
            kmrtextview.setIconNormal(KMResource.getDrawable(R.drawable.n_more_white));
            kmrtextview.setIconPressed(KMResource.getDrawable(R.drawable.n_more_white));
            kmrtextview.setIconUnable(KMResource.getDrawable(R.drawable.n_more_white));
            kmrtextview.setVisibility(View.VISIBLE);
            kmrtextview.setOnClickListener(onClicker);
        }
        kmrtextview.setGravity(Gravity.CENTER);
        lyv.addView(kmrtextview);
    }

    private View.OnClickListener onClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are set only on views that have this listener, so getTag is non-null here.
            int sel = KMString.parseStringToInt(v.getTag().toString());
            // 99 opens the tool manager for the insert group with request code 2001; 98 opens data
            // source field selection for the label's dataUrl with request code 77.
            switch (sel) {
                case 99:
                    Intent iManager = new Intent();
                    iManager.putExtra("group",  "insert");
                    iManager.setClass(_labelActivity, ManagerTools.class);
                    _labelActivity.startActivityForResult(iManager, 2001);
                    break;
                case 98:
                    Intent intent = new Intent();
                    intent.putExtra("action", "SELECT_FIELD");
                    intent.putExtra("url", _labelActivity.m_labelview.m_lb.dataUrl);
                    intent.setClass(_labelActivity, KMDatasourceLabelActvity.class);
                    _labelActivity.startActivityForResult(intent, 77);
                    break;
                default:
                    CreateEelement(sel);
                    break;
            }
        }
    };

    /**
     * Creates or requests a new element of the given kind. stoprefresh serves as a busy flag: a
     * call while it is set returns at once, and it is set for the switch and cleared at the end.
     */
    private void CreateEelement(int kind) {
        if (_labelActivity.m_labelview == null)
            return;
        if(_labelActivity.m_labelview.stoprefresh)
            return;
        _labelActivity.m_labelview.stoprefresh = true;

        ModelLabel m_lb = _labelActivity.m_labelview.m_lb;
        ElementBase elesrc = null;
        switch (kind) {
            // The import, image pick, logo select, scan and brush kinds start another screen or
            // dialog and create nothing here; request codes 101, 104 and 111 identify their
            // results.
            case 13:
                new DialogFileImport().show(_labelActivity, 3);
                break;
            case 4: {
                Intent lintent = new Intent("android.intent.action.PICK");
                lintent.setType("image/*");
                lintent.putExtra("return-data", true);
                _labelActivity.startActivityForResult(lintent, 101);
            }
            break;
            case 9: {
                Intent lintent = new Intent(_labelActivity, LogoSelectActivity.class);
                _labelActivity.startActivityForResult(lintent, 101);
                return;
            }
            case 1:
                elesrc = ElementText.newText(m_lb, _labelActivity.getString(R.string.newtext), 0);
                break;
            case 12:
                elesrc = ElementText.newTextSerial(m_lb, _labelActivity.getString(R.string.label_top_text), 0);
                break;
            case 14:
                elesrc = ElementText.newTextDatetime(m_lb, _labelActivity.getString(R.string.dateformatdefault), 0);
                break;
            case 41: {
                elesrc = ElementParam.newElementParam(m_lb, 0, "VAR1");
            }
            break;
            case 5:
                elesrc = ElementBarcode1d.newBarcode1d(m_lb, KMConfig.barcod1d_value, 0);
                break;
            case 6:
                elesrc = ElementBarcode2d.newBarcode2d(m_lb, KMConfig.barcode2d_value, 0);
                break;
            case 11: {
                Intent lintent = new Intent();
                lintent.putExtra("from", "LabelEditActivity"); //我的扫描
                lintent.putExtra("action", "edit");
                lintent.setClass(_labelActivity, MipcaActivityCapture.class);
                _labelActivity.startActivityForResult(lintent, 104);
                return;
            }
            case 2:
                elesrc = ElementTable.newTable(m_lb, 3, 3, 0);
                break;
            case 31:
                // An RFID element is created only when the label has none; otherwise a toast is
                // shown and elesrc stays null, so nothing is added.
                if(m_lb.hasRFID() == null) {
                    elesrc = ElementRfid.newElementRfid(m_lb, 0, "11111111111111", "PSWDPSWD");
                }
                else
                    KMToast.show("已有电子标签字段");
                break;
            case 3:
                elesrc = ElementLine.newLine(m_lb, 0);
                break;
            case 8:
                elesrc = ElementShape.newShape(m_lb, 0);
                break;
            case 17:
                elesrc = ElementRing.newRing(m_lb, _labelActivity.getString(R.string.newtext), 0);
                break;
            case 15:
                elesrc = ElementObject.newElement(m_lb, 0);
                break;
            case 16: {
                Intent intent = new Intent();
                intent.putExtra("from", "LabelEditActivity");
                intent.putExtra("action", "edit");
                intent.putExtra("image", (Serializable)null);
                intent.putExtra("trace", "");
                intent.setClass(_labelActivity, BrushesActivity.class);
                _labelActivity.startActivityForResult(intent, 111);
            }
            break;
        }
        // Kinds that only launch another screen, and any kind not listed, leave elesrc null.
        if (elesrc != null)
            _labelActivity.m_labelview.addToList(elesrc);

        // chkShowRFID runs after every creation attempt that reaches this point, RFID or not.
        _labelActivity.chkShowRFID();

        _labelActivity.m_labelview.stoprefresh = false;
    }

    /**
     * Rebuilds all rows into ll_tools from the current listInsertUsed, discarding the previous
     * buttons.
     */
    public void reload(){
        buildTools(_labelActivity, ll_tools, ManagerTools.listInsertUsed);
    }
}
