/*
 * Drives the bottom property panel of the label editor for one selected element. The constructor
 * inflates the shared page layout and the subclass body, wires touch, click and long-click
 * handlers, then calls initView and showProperty. Data moves in two directions: showProperty and
 * showSizePos copy element fields into the controls, while saveProperty, the text watcher and the
 * dialog callbacks write edits back. After writing, they rebuild the bitmap of the element, or of
 * its parent table for a cell, and refresh the label view. The element and the input box watcher
 * are static, so the most recently built panel decides what every handler edits.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.datasrc.KMDatasourceElementActivity;
import com.brabevia.kmeditor.dialog.DialogDataBind;
import com.brabevia.kmeditor.font.DialogSelectFont;
import com.brabevia.kmeditor.kmimport.DialogFileImport;
import com.brabevia.kmeditor.ui.DataDefineActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity.EDITERSTATUS;
import com.brabevia.kmlib.dialog.DialogEditText;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.draws.DrawsFont;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode1d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode2d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase.ELEMENTTYPE;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFont;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementImage;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.KMCellBody;
import com.brabevia.kmlib.kmwidget.ImageCheckView;
import com.brabevia.kmlib.kmwidget.KMLongClickImageView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityStrView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.KMSelectView;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;
import com.brabevia.kmlib.kmwidget.OnValueChangedListener;
import com.scan.view.MipcaActivityCapture;

/**
 * Subclasses supply the layout body through attrBodyID and can override the hooks doContent,
 * doAction, fontTipAnimation and initView; everything else reads and writes the static m_ele.
 */
public abstract class LabelEditAttrBase {
    /**
     * Host activity; the panel uses its shared input box ll_input_edit, its label view m_labelview
     * and its startActivityForResult, so results come back through doActivityResult.
     */
    public LabelEditActivity _labelActivity;
    protected LinearLayout attrview;
    protected LinearLayout fontLayout;
    protected KMSelectView tvFontSize;
    /**
     * Static, so one element is shared by all instances. Each constructor overwrites it, which
     * means listeners of an older panel also act on the element of the newest one.
     */
    public static ElementBase m_ele;

    /**
     * Starts true and is cleared at the top of showProperty, even when m_ele is null.
     */
    public boolean bDirty = true;
    /**
     * Assigned only in loadpositionlist, so they stay null for RFID and PARAMETER elements;
     * saveProperty and showSizePos skip their use for those same two types.
     */
    protected KMQuantityEdit qvwidth, qvheight;
    KMMultiCheckView mcinputtype;
    private LinearLayout ll_data;
    public TextView tv_data, tv_content;
    private LinearLayout ll_constant, ll_serial;
    private KMQuantityEdit qv_serialstep;
    public KMQuantityStrView qv_serialpos;
    private TextView tv_serialname, tv_serialformat;
    private LinearLayout ll_datasource;
    private TextView tv_datasource, tv_format;

    private LinearLayout ll_date;
    private TextView tv_dateformat, tv_dateoffset; //日期格式 日期偏移量
    TextView tv_datatype;
    private LinearLayout fontTip;
    private TextView fontName;
    private Animation animation;
    protected TextView tvfontname;
    private TextView tv_eleid, tv_eleseqno, tv_elename;
    private KMQuantityEdit qvleft, qvtop;
    private KMMultiCheckView mcrotation;
    ImageCheckView kmcheckPrint, kmcheckLock;
    private KMMultiCheckView mcCellType;
    private TextView cell_join, cell_split;
    TextView pg_tvcontent;
    private TextView pg_tvinfo;

    //region 文本属性
    protected ImageCheckView imgchkBold, imgchkItalic, imgchkUnderline;
    //endregion

    private int lasttag = -1;

    /**
     * Remembers the watcher last attached to the activity's shared input box, so a new panel can
     * detach the old one first; otherwise every panel ever built would keep reacting to typing.
     */
    private static TextWatcher lastTextWatcher;

    /**
     * Order matters here: m_ele is set before anything reads it, the shared input box is rewired,
     * the controls are inflated and hooked up, initView binds element-specific controls, and
     * showProperty runs last to fill them from the element.
     */
    LabelEditAttrBase(LabelEditActivity labelEdit, LinearLayout container, int attrBodyID, ElementBase ele) {
        this._labelActivity = labelEdit;
        m_ele = ele;
        // Inflated without a parent, so the root's layout params are dropped; the container is
        // emptied first so only one panel is ever shown.
        attrview = (LinearLayout) LayoutInflater.from(labelEdit).inflate(R.layout.labeledit_attrpages, null);
        container.removeAllViews();
        container.addView(attrview);

        pg_tvcontent = attrview.findViewById(R.id.pg_tvcontent);
        pg_tvinfo = attrview.findViewById(R.id.pg_tvinfo);
        KMView.setOnclicker(attrview, R.id.pg_tvcontent, onClicker);

        // Detaches the previous panel's watcher before attaching this one, which keeps exactly one
        // text watcher from this class on ll_input_edit.
        if (lastTextWatcher != null)
            this._labelActivity.ll_input_edit.removeTextChangedListener(lastTextWatcher);
        lastTextWatcher = myTextWatcher;
        this._labelActivity.ll_input_edit.addTextChangedListener(myTextWatcher);

        // These two buttons live on the activity, not in attrview, and are rewired on each
        // construction so they call the newest panel's onClicker.
        KMView.setOnclicker(this._labelActivity, R.id.ll_input_import, onClicker);
        KMView.setOnclicker(this._labelActivity, R.id.ll_input_confirm, onClicker);

        //字体相关
        LinearLayout ll_fonts = attrview.findViewById(R.id.ll_fonts);
        // Each LinearLayout child of the font strip acts as a button identified by its view tag; a
        // release over it calls doFontAction with that tag.
        if (ll_fonts != null) {
            int cCount = ll_fonts.getChildCount();
            for (int i2 = 0; i2 < cCount; ++i2) {
                View view2 = ll_fonts.getChildAt(i2);
                if (view2 instanceof LinearLayout) {
                    view2.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            // With no elements on the label, touches are consumed and ignored, so
                            // no font action runs.
                            if (_labelActivity.m_labelview.m_lb.Elements.size() == 0)
                                return true;
                            int tag = KMView.ViewTag(view);
                            // lasttag holds the tag of the button currently pressed, or -1. While
                            // one button is down, events from a button with another tag are
                            // swallowed; for example, a press on tag 1 stops tag 2 from firing
                            // until tag 1 is released or cancelled.
                            if (tag != lasttag && lasttag != -1) {
                                //跳到另1个按纽了. 要返回, 放开
                                return true;
                            }
                            // The down colour marks the pressed button; UP and CANCEL restore the
                            // other colour, and only UP triggers the action.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                lasttag = tag;
                                view.setBackgroundColor(0xFF3C3F4C);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                lasttag = -1;
                                view.setBackgroundColor(0xFF252E42);
                                doFontAction(tag);
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                lasttag = -1;
                                view.setBackgroundColor(0xFF252E42);
                            }
                            return true;
                        }
                    });
                }
            }
        }
        //内容属性对话框
        LinearLayout layout = attrview.findViewById(R.id.ll_format);
        // The subclass's own layout goes into ll_format and becomes the format page shown by
        // showPageFormat.
        View attrBody = LayoutInflater.from(labelEdit).inflate(attrBodyID, null);
        layout.removeAllViews();
        layout.addView(attrBody);

        LinearLayout ll_funcs = attrview.findViewById(R.id.ll_funcs);
        // Same press and release handling as the font strip, but a release calls the doAction
        // hook, which is empty in this class.
        if (ll_funcs != null) {
            int cCount = ll_funcs.getChildCount();
            for (int i2 = 0; i2 < cCount; ++i2) {
                View view1 = ll_funcs.getChildAt(i2);
                if (view1 instanceof LinearLayout) {
                    LinearLayout ll1 = (LinearLayout) view1;
                    ll1.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View view, MotionEvent event) {
                            if (_labelActivity.m_labelview.m_lb.Elements.size() == 0)
                                return true;
                            int tag = KMView.ViewTag(view);
                            if (tag != lasttag && lasttag != -1) {
                                //跳到另1个按纽了. 要返回, 放开
                                return true;
                            }
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                lasttag = tag;
                                view.setBackgroundColor(0xFF3C3F4C);
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                lasttag = -1;
                                view.setBackgroundColor(0xFF252E42);
                                doAction(tag);
                            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                lasttag = -1;
                                view.setBackgroundColor(0xFF252E42);
                            }
                            return true;
                        }
                    });
                }
            }
        }

        //移动
        KMView.setOnclicker(attrview, R.id.move_left, onClicker);
        // A single click routes through onClicker to doMove or doResize, while holding the button
        // uses the repeater below, which applies 0.5 steps on each repeat.
        KMView.setOnclicker(attrview, R.id.move_up, onClicker);
        KMView.setOnclicker(attrview, R.id.move_right, onClicker);
        KMView.setOnclicker(attrview, R.id.move_down, onClicker);
        //缩放
        KMView.setOnclicker(attrview, R.id.sizeup_horz, onClicker);
        KMView.setOnclicker(attrview, R.id.sizeup_vert, onClicker);
        KMView.setOnclicker(attrview, R.id.sizedn_horz, onClicker);
        KMView.setOnclicker(attrview, R.id.sizedn_vert, onClicker);
        //旋转
        KMView.setOnclicker(attrview, R.id.rotate_element, onClicker);
        //移动
        KMView.SetOnLongClickRepeater(attrview, R.id.move_left, kmlongClicker, 50);
        // Long-press repeat for moving and resizing; the repeater calls kmlongClicker.repeataction
        // with the pressed view.
        KMView.SetOnLongClickRepeater(attrview, R.id.move_up, kmlongClicker, 50);
        KMView.SetOnLongClickRepeater(attrview, R.id.move_right, kmlongClicker, 50);
        KMView.SetOnLongClickRepeater(attrview, R.id.move_down, kmlongClicker, 50);
        //缩放
        KMView.SetOnLongClickRepeater(attrview, R.id.sizeup_horz, kmlongClicker, 50);
        KMView.SetOnLongClickRepeater(attrview, R.id.sizedn_horz, kmlongClicker, 50);
        KMView.SetOnLongClickRepeater(attrview, R.id.sizeup_vert, kmlongClicker, 50);
        KMView.SetOnLongClickRepeater(attrview, R.id.sizedn_vert, kmlongClicker, 50);
        LinearLayout ll_attrcontent = attrview.findViewById(R.id.ll_attrbody);
        // The shared base body (cell, position and identity sections) is inflated into
        // ll_attrbody, replacing any earlier content.
        View v_attrbody = LayoutInflater.from(this._labelActivity).inflate(R.layout.labeledit_attrbasebody, null);
        ll_attrcontent.removeAllViews();
        ll_attrcontent.addView(v_attrbody);

        //单元格属性相关
        KMView.setOnclicker(attrview, R.id.ib_parent, onClicker);
        // Table-cell buttons; their handlers look up the parent table through m_ele.parentID.
        KMView.setOnclicker(attrview, R.id.cell_insertcol, onClicker);
        KMView.setOnclicker(attrview, R.id.cell_appendcol, onClicker);
        KMView.setOnclicker(attrview, R.id.cell_deletecol, onClicker);
        KMView.setOnclicker(attrview, R.id.cell_insertrow, onClicker);
        KMView.setOnclicker(attrview, R.id.cell_appendrow, onClicker);
        KMView.setOnclicker(attrview, R.id.cell_deleterow, onClicker);
        // setOnclicker hands back the view it found, so the join and split buttons can later be
        // shown or hidden by showProperty.
        cell_join = (TextView) KMView.setOnclicker(attrview, R.id.cell_join, onClicker);
        cell_split = (TextView) KMView.setOnclicker(attrview, R.id.cell_split, onClicker);
        mcCellType = attrview.findViewById(R.id.mcCellType);
        // Changing the cell type builds a new element of that kind, gives it the old cell's id and
        // grid position, swaps it into the label and points the table cell at it.
        mcCellType.setOnValueChangedListener(new OnValueChangedListener() {
            @Override
            public void onValueChanged(View view, Object oldValue, Object newValue, boolean isFinished) {
                // Intermediate values while the selector is still moving are ignored; only the
                // final value rebuilds the cell.
                if (!isFinished) return;
                String txt = m_ele.content;
                if (TextUtils.isEmpty(txt))
                    txt = "1234567890";
                ElementBase ele;
                // Selector index to element kind: 0 text, 1 one-dimensional barcode, 2
                // two-dimensional barcode, 3 image; any other index leaves the cell unchanged.
                switch ((int) newValue) {
                    case 0:
                        ele = new ElementText(_labelActivity.m_labelview.m_lb, txt, 0f, 0f, 10f, 5f, 0f, 0f, 1.0f);
                        break;
                    case 1:
                        ele = new ElementBarcode1d(_labelActivity.m_labelview.m_lb, txt, 0, 0f, 0f, 10f, 5f, 1.0f);
                        ElementBarcode1d ele2 = (ElementBarcode1d) ele;
                        // The one-dimensional barcode gets explicit text placement and font values
                        // at creation.
                        ele2.textPlace = 2;
                        ele2.fontSize = 8;
                        ele2.fontIndex = 18;
                        break;
                    case 2:
                        ele = new ElementBarcode2d(_labelActivity.m_labelview.m_lb, txt, 0f, 0f, 10f, 5f, 1.0f);
                        break;
                    case 3:
                        ele = new ElementImage(_labelActivity.m_labelview.m_lb, null, 0f, 0f, 10f, 5f, 1.0f);
                        break;
                    default:
                        return;
                }
                // Reusing the old id lets replaceElementsB find and replace the existing entry; a
                // fresh short id is generated only when the old one was empty.
                ele.id = m_ele.id;
                if (TextUtils.isEmpty(ele.id))
                    ele.id = KMString.generateShortUuid();
                ele.parentID = m_ele.parentID;
                ele.parentRow = m_ele.parentRow;
                ele.parentCol = m_ele.parentCol;
                // Replaces the entry whose id is m_ele.id with the new element, so the parent
                // fields set above must already be copied.
                _labelActivity.m_labelview.m_lb.replaceElementsB(m_ele.id, ele);
                ElementTable table = (ElementTable) _labelActivity.m_labelview.m_lb.findElement(ele.parentID);
                // Cell body lookup takes column then row; the body's element reference is updated
                // to the new id before the table bitmap is rebuilt.
                KMCellBody body = table.cells.getCellAt(ele.parentCol, ele.parentRow);
                body.e = ele.id;
                table.buildBitmap();
                _labelActivity.m_labelview.refresh(true);
                // Reopens the property panel for the new element, which constructs a new panel and
                // makes it the current m_ele.
                _labelActivity.ChangeToElementAttr(ele, false);
            }

            @Override
            public void onLimitReached(View view) {
            }
        });

        // Content and font groups start hidden; subclasses can show them again, for example
        // through setContentGroupVisibility(true).
        setContentGroupVisibility(false);
        setFontGroupVisibility(false);
        // initView is called from inside this constructor, so by Java rules an override in a
        // subclass runs before that subclass's own field initialisers.
        initView();

        KMView.setOnclicker(attrview, R.id.img_hide, onClicker);
        KMView.setOnclicker(attrview, R.id.img_content, onClicker);
        KMView.setOnclicker(attrview, R.id.img_font, onClicker);
        KMView.setOnclicker(attrview, R.id.img_possize, onClicker);
        KMView.setOnclicker(attrview, R.id.img_format, onClicker);
        KMView.setOnclicker(attrview, R.id.img_attrs, onClicker);
        // Fills every bound control from m_ele once all listeners exist.
        showProperty();
    }

    /**
     * Keeps m_ele.content in step with the shared input box while the user types.
     */
    TextWatcher myTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs only when the text really differs, so setContent writing the same value back
            // does not rebuild or redraw again.
            if (!m_ele.content.equals(s.toString())) {
                m_ele.content = s.toString();
                if (tv_content != null)
                    tv_content.setText(m_ele.content);
                // Preview is evaluated with no data row here, unlike showProperty, which passes
                // the current row.
                m_ele.data = m_ele.eval_preview(null);
                // A cell belongs to a table, so the table's bitmap is rebuilt; a top-level element
                // has no parent found and rebuilds its own.
                ElementTable table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                if (table != null) {
                    table.buildBitmap();
                } else
                    m_ele.buildBitmap();
                _labelActivity.m_labelview.refresh(true);
            }
        }
    };
    //属性


    public void showProperty() {
        // Copies element fields into the controls. Callers include the constructor,
        // changeInputType, chkLocked and saveProperty for tables.
        bDirty = false;
        if (m_ele == null)
            return;
        // Font controls are filled only when tvfontname exists, which is the case after
        // setFontProperty has run.
        if (m_ele instanceof ElementFont) {
            ElementFont ele = (ElementFont) m_ele;
            if (tvfontname != null) {
                tvfontname.setText(ele.familyName);
                tvFontSize.setSelection(ele.fontIndex);
                imgchkBold.setChecked((ele.fontBold == 1));
                imgchkItalic.setChecked((ele.fontItalic == 1));
                imgchkUnderline.setChecked((ele.fontUnderline == 1));
                // For a RING element the underline checkbox is disabled.
                if (m_ele.type == ELEMENTTYPE.RING)
                    imgchkUnderline.setEnabled(false);
            }
        }
        // For content-bearing elements the preview is recomputed against the datasource's current
        // row, then the input-type selector and its panels are synchronised through
        // changeInputType.
        if (m_ele.needContent()) {
            if (tv_datatype != null)
                tv_datatype.setText(m_ele.datatypeName());
            m_ele.data = m_ele.eval_preview(_labelActivity.m_labelview.m_lb.datasrc.getcurRow());
            mcinputtype.setSelection(m_ele.dataType);
            changeInputType(m_ele.dataType);
            tv_data.setText(m_ele.data);
            tv_content.setText(m_ele.content);
            tv_datasource.setText(m_ele.dataSourceColName == null ? "" : m_ele.dataSourceColName.toString());
            tv_format.setText(m_ele.formatContent);
            qv_serialstep.setQuantity(m_ele.serialStep);
            qv_serialpos.setQuantity(m_ele.serialPos);
            tv_serialname.setText(m_ele.serialName);
            tv_serialformat.setText(m_ele.serialFormat);
            tv_dateformat.setText(m_ele.dateFormat);
            tv_dateoffset.setText(m_ele.dateOffset);
        }

        // An empty parentID means a top-level element, which gets position controls. Otherwise it
        // is a table cell, which gets the cell section and the parent id, and its other content is
        // hidden.
        if (TextUtils.isEmpty(m_ele.parentID)) {
            KMView.setVisibility(attrview, R.id.parentcontent, View.GONE);
            KMView.setVisibility(attrview, R.id.positioncontent, View.VISIBLE);
            KMView.setVisibility(attrview, R.id.tv_parentid, View.INVISIBLE);
            KMView.setText(attrview, R.id.tv_elementid, m_ele.getInfo());
            KMView.setText(attrview, R.id.tv_elementtype, "元素");
        } else {
            KMView.setVisibility(attrview, R.id.parentcontent, View.VISIBLE);
            KMView.setVisibility(attrview, R.id.positioncontent, View.GONE);
            KMView.setVisibility(attrview, R.id.tv_parentid, View.VISIBLE);
            KMView.setText(attrview, R.id.tv_elementtype, "单元");
            // Label for a cell: type text, underscore, id, then column and row; for cell id a1 at
            // column 2, row 3 the text ends in _a1(2,3).
            String subinfo = m_ele.type.toString() + "_" + m_ele.id + "(" + m_ele.parentCol + "," + m_ele.parentRow + ")";
            KMView.setText(attrview, R.id.tv_elementid, subinfo);
            KMView.setText(attrview, R.id.tv_parentid, m_ele.parentID);
            KMView.setVisibility(attrview, R.id.othercontent, View.GONE);

            ElementTable table = (ElementTable) this._labelActivity.m_labelview.m_lb.findElement(m_ele.parentID);
            if (table != null) {
                // Join is offered only when more than one cell is selected in the parent table.
                int nCount = table.getSelectionNum();
                cell_join.setVisibility(nCount > 1 ? View.VISIBLE : View.INVISIBLE);
                KMCellBody body = table.cells.getCellAt(m_ele.parentCol, m_ele.parentRow);
                // Split is offered only when the cell body is not atomic.
                if (body != null)
                    cell_split.setVisibility(body.isAtom() ? View.INVISIBLE : View.VISIBLE);
            }
            // Mirrors the mapping in the mcCellType listener; selection -1 is used for any other
            // element type.
            switch (m_ele.type) {
                case TEXT:
                    mcCellType.setSelection(0);
                    break;
                case BARCODE1D:
                    mcCellType.setSelection(1);
                    break;
                case BARCODE2D:
                    mcCellType.setSelection(2);
                    break;
                case IMAGE:
                    mcCellType.setSelection(3);
                    break;
                default:
                    mcCellType.setSelection(-1);
                    break;
            }
        }
        // RFID and PARAMETER elements have no position controls, so they skip the size and
        // position refresh.
        if (m_ele.type != ELEMENTTYPE.RFID && m_ele.type != ELEMENTTYPE.PARAMETER)
            showSizePos();
    }

    //设置内容的文本(内容设置页, 属性页中的选择内容)
    public void setContent(String text) {
        // Writing the shared input box also fires myTextWatcher, which stores the text in
        // m_ele.content and redraws if it changed.
        if (tv_content != null)
            tv_content.setText(text);
        if (_labelActivity.ll_input_edit != null)
            _labelActivity.ll_input_edit.setText(text);
    }

    //追加内容的文本(内容设置页, 属性页中的选择内容)
    public void addContent(String text) {
        if (tv_content != null)
            tv_content.append(text);
        if (_labelActivity.ll_input_edit != null) {
            // When the box still holds the fixed placeholder text, the added text replaces it
            // instead of being appended.
            if ("双击编辑文本".equals(_labelActivity.ll_input_edit.getText().toString())) {
                _labelActivity.ll_input_edit.setText(text);
            } else
                _labelActivity.ll_input_edit.append(text);
        }
    }

    //刷新位置大小信息
    public void showSizePos() {
        // The info line is always refreshed; the position controls only exist after
        // loadpositionlist, so the rest stops when qvleft is null.
        if (pg_tvinfo != null)
            pg_tvinfo.setText(m_ele.getInfo());
        if (qvleft == null) return;
        //位置属性
        qvleft.setQuantity(m_ele.ElementLeft);
        qvtop.setQuantity(m_ele.ElementTop);
        qvwidth.setQuantity(m_ele.ElementWidth);
        qvheight.setQuantity(m_ele.ElementHeight);

        // The element stores an angle, while the selector works with a rotation index; UnitConvert
        // converts between them.
        mcrotation.setSelection(UnitConvert.angle2rotation(m_ele.Rotation));
        kmcheckLock.setChecked(m_ele.isLock);
        kmcheckPrint.setChecked(m_ele.isPrint);
    }

    //属性设置点击事件
    protected OnClickListener onClicker = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Single dispatcher for clicks in attrview and for the input import and confirm
            // buttons on the activity.
            int id = v.getId();
            switch (id) {
                case R.id.img_hide:
                    // Hides the keyboard before leaving for the tools state so the input box does
                    // not keep focus.
                    KeyboardUtils.hidekeyboard(_labelActivity.ll_input_edit);
                    _labelActivity.changeEditorStatus(EDITERSTATUS.BS_TOOLS, true);
                    break;
                case R.id.ll_input_import:
                    //附件选择
                    new DialogFileImport().show(_labelActivity, 2);
                    break;
                case R.id.ll_input_confirm:
                    // Confirming the input switches the editor back to the element attribute state
                    // without re-applying the content; the watcher has already stored each change.
                    _labelActivity.changeEditorStatus(EDITERSTATUS.BS_ELEMENTATTRS, false);
                    break;
                case R.id.img_attrs:
                    //属性设置(底部)
                    showPageAttr();
                    break;
                case R.id.img_content:
                    //内容设置
                    showPageContent(false);
                    break;
                case R.id.tv_content:
                    // Tapping the shown content switches the editor into its input-editing state.
                    _labelActivity.changeEditorStatus(EDITERSTATUS.BS_EDITINPUT, true);
                    break;
                case R.id.pg_tvcontent:
                    doContent();
                    break;
                case R.id.img_font:
                    //字体设置
                    showPageFont();
                    break;
                case R.id.img_possize:
                    showPageSize();
                    break;
                case R.id.img_format:
                    //格式设置页面(时间,表头...)
                    showPageFormat();
                    break;
                case R.id.cell_insertcol:
                    KMToast.show("在列前插入" + m_ele.parentCol);
                    ElementTable table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                    // Inserting before the current column pushes this cell one column right, so
                    // parentCol is advanced; a cell at column 1 ends up at column 2.
                    if (table.insertCol(m_ele.parentCol)) {
                        m_ele.parentCol++;  //插入效果为向右移
                        table.buildBitmap();
                        _labelActivity.m_labelview.refresh(true);
                    }
                    break;
                case R.id.cell_appendcol:
                    KMToast.show("后插入列" + m_ele.parentCol);
                    table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                    // Appending a column after the current cell passes both column and row, and
                    // does not move this cell.
                    if (table.appendCol(m_ele.parentCol, m_ele.parentRow)) {
                        table.buildBitmap();
                        _labelActivity.m_labelview.refresh(true);
                    }
                    break;
                case R.id.cell_deletecol:
                    KMToast.show("删除列" + m_ele.parentCol);
                    table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                    // After a column is deleted, the panel switches to the table at cell 0,0,
                    // because the current cell may no longer exist.
                    if (table.deleteCol(m_ele.parentCol)) {
                        table.buildBitmap();
                        _labelActivity.m_labelview.refresh(true);
                        _labelActivity.ChangeToElementAttr(table, false, 0, 0);    //重新显示
                    }
                    break;
                case R.id.cell_insertrow:
                    KMToast.show("前插入行" + m_ele.parentRow);
                    table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                    if (table.insertRow(m_ele.parentRow)) {
                        m_ele.parentRow++;
                        table.buildBitmap();
                        _labelActivity.m_labelview.refresh(true);
                    }
                    break;
                case R.id.cell_appendrow:
                    KMToast.show("后插入行" + m_ele.parentRow);
                    table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                    if (table.appendRow(m_ele.parentCol, m_ele.parentRow)) {
                        table.buildBitmap();
                        _labelActivity.m_labelview.refresh(true);
                    }
                    break;
                case R.id.cell_deleterow:
                    KMToast.show("删除行" + m_ele.parentRow);
                    table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                    if (table.deleteRow(m_ele.parentRow)) {
                        table.buildBitmap();
                        _labelActivity.m_labelview.refresh(true);
                        _labelActivity.ChangeToElementAttr(table, false, 0, 0);    //重新显示
                    }
                    break;
                case R.id.cell_join:
                    KMToast.show("合并单元格");
                    doJoinCells();
                    break;
                case R.id.cell_split:
                    KMToast.show("拆分单元格");
                    doSplitCells();
                    break;
                case R.id.ib_parent:
                    // For a top-level element the parent is the label itself, so label properties
                    // open; for a cell the panel switches to its table.
                    if (TextUtils.isEmpty(m_ele.parentID))
                        _labelActivity.doEditLabelProperty();
                    else {
                        table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
                        _labelActivity.ChangeToElementAttr(table, false, 0, 0);
                    }
                    break;
                case R.id.ib_dateoffset:
                    // The offset dialog passes an example string as its hint. On confirm the text
                    // is written to the view and saveProperty copies it into dateOffset when
                    // dataType is 3.
                    new DialogEditText(_labelActivity, "时间偏移", m_ele.dateOffset, "1Y|1M|1D", new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            tv_dateoffset.setText(text);
                            saveProperty();
                            return true;
                        }
                    }).show();
                    break;
                case R.id.ib_serialname:
                    new DialogEditText(_labelActivity, "增量名", m_ele.serialName, new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            tv_serialname.setText(text);
                            saveProperty();
                            return true;
                        }
                    }).show();
                    break;
                case R.id.ib_serialformat:
                    new DialogEditText(_labelActivity, "增量格式", m_ele.serialFormat, new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            tv_serialformat.setText(text);
                            saveProperty();
                            // saveProperty has just recomputed m_ele.data with the new serial
                            // format, so the content view shows the fresh preview.
                            tv_content.setText(m_ele.data);
                            return true;
                        }
                    }).show();
                    break;
                case R.id.ib_dateformat:
                    String[] timearray = _labelActivity.getResources().getStringArray(R.array.timeformat);
                    // Index 0 opens a free-form entry dialog seeded with the current format. Any
                    // other index takes that entry of the array directly; choosing 2 stores
                    // timearray[2].
                    int selectnum = DialogSelect.Sync("选择日期格式", timearray, null, 0);
                    if (selectnum == 0)
                        new DialogEditText(_labelActivity, "时间格式", m_ele.dateFormat, "YYYY年MM月DD日 HH:mm:SS", new OnDialogReturn() {
                            @Override
                            public boolean onPositiveReturn(String text) {
                                tv_dateformat.setText(text);
                                saveProperty();
                                tv_content.setText(m_ele.data);
                                return true;
                            }
                        }).show();
                    else {
                        tv_dateformat.setText(timearray[selectnum]);
                        saveProperty();
                    }
                    break;
                case R.id.ib_format:
                    new DialogEditText(_labelActivity, "格式", m_ele.formatContent, new OnDialogReturn() {
                        @Override
                        public boolean onPositiveReturn(String text) {
                            // The format is written straight to the element instead of through
                            // saveProperty, then the simulated value is re-evaluated against the
                            // current datasource row before redrawing.
                            m_ele.formatContent = text;
                            tv_format.setText(m_ele.formatContent);
                            // 刷新数据处理器中的仿真值后再显示
                            m_ele.evalsdata(m_ele.m_owner.datasrc.getcurRow());
                            m_ele.buildBitmap();
                            _labelActivity.m_labelview.refresh(true);
                            return true;
                        }
                    }).show();
                    break;
                case R.id.ib_scan:
                    //扫描当成内容处理
                    Intent openCameraIntent = new Intent();
                    openCameraIntent.putExtra("from", "MainActivity");
                    openCameraIntent.putExtra("action", "edit");
                    openCameraIntent.setClass(_labelActivity, MipcaActivityCapture.class);
                    // Opens the scanner with request code 108; doActivityResult puts the scanned
                    // result into the content.
                    _labelActivity.startActivityForResult(openCameraIntent, 108);
                    break;
                case R.id.ib_fieldname:
                    doSetEleDatasource();
                    break;
                case R.id.rotate_element:
                    doRotate();
                    break;
                case R.id.sizedn_horz:
                case R.id.sizeup_horz:
                case R.id.sizedn_vert:
                case R.id.sizeup_vert:
                    doResize(id);
                    break;
                case R.id.move_left:
                case R.id.move_right:
                case R.id.move_up:
                case R.id.move_down:
                    doMove(id);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Handles releases on the font strip. Tags above 8 are ignored; tag 6 opens the font picker
     * and returns at once; tags 1 and 2 step the size index; any other tag up to 8 only rebuilds
     * and redraws.
     */
    protected void doFontAction(int tag) {
        if (tag > 8)
            return;
        if (!(m_ele instanceof ElementFont))
            return;
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0) return;
        //字体相关
        if (tag == 6) {
            // The redraw for a font family change happens inside the dialog callback via
            // refreshElement, because this branch returns before the shared rebuild below.
            DialogSelectFont.exec(_labelActivity, new OnDialogReturn() {
                @Override
                public boolean onPositiveReturn(String text) {
                    ((ElementFont) m_ele).familyName = text;
                    ((ElementFont) m_ele).refreshFont();
                    refreshElement();
                    tvfontname.setText(text);
                    return true;
                }
            });
            return;
        } else {
            ElementFont ele = (ElementFont) m_ele;
            switch (tag) {
                // The index is bounded from 0 to 18; at 0 a further decrease leaves it at 0 and
                // still shows the tip for index 0.
                case 1://减字号
                    if (ele.fontIndex > 0)
                        ele.fontIndex--;
                    fontTipAnimation(DrawsFont.fontTip[ele.fontIndex]);
                    break;
                case 2://加字号
                    // At index 18 an increase leaves it at 18; the tip text is read from
                    // DrawsFont.fontTip at the new index.
                    if (ele.fontIndex < 18)
                        ele.fontIndex++;
                    fontTipAnimation(DrawsFont.fontTip[ele.fontIndex]);
                    break;
            }
            if (tvFontSize != null)
                tvFontSize.setSelection(ele.fontIndex);
        }
        // Only fontIndex changes here, so fontSize and the saved style stay as they were until
        // saveProperty recomputes them from the size selector.
        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * 显示内容设置页
     */
    public void showPageContent(boolean edit) {
        // With edit true the content page and keyboard are shown; with false the attribute page
        // returns. Font, size, format and the header are hidden either way.
        KMView.setVisibility(attrview, R.id.ll_fonts, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_possize, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_format, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_attrheader, View.GONE);
        if (edit) {
            KMView.setVisibility(attrview, R.id.ll_content, View.VISIBLE);
            KMView.setVisibility(attrview, R.id.ll_attrs, View.GONE);
            String text = _labelActivity.ll_input_edit.getText().toString();
            // The placeholder text is fully selected so typing replaces it; any other text gets
            // the cursor at its end.
            if (!TextUtils.isEmpty(text) && text.equals("双击编辑文本"))
                _labelActivity.ll_input_edit.selectAll();
            else
                _labelActivity.ll_input_edit.setSelection(text.length());
            KeyboardUtils.showkeyboard(_labelActivity.ll_input_edit);
        } else {
            KMView.setVisibility(attrview, R.id.ll_content, View.GONE);
            KMView.setVisibility(attrview, R.id.ll_attrs, View.VISIBLE);
        }
    }

    // 弹出软键盘输入文字内容并设置(从其它页面过来)
    public void showEditContent() {
        // Same cursor rule as showPageContent, but changes no page visibility.
        String text = _labelActivity.ll_input_edit.getText().toString();
        if (!TextUtils.isEmpty(text) && text.equals("双击编辑文本")) {
            _labelActivity.ll_input_edit.selectAll();
        } else {
            _labelActivity.ll_input_edit.setSelection(text.length());
        }
        KeyboardUtils.showkeyboard(_labelActivity.ll_input_edit);
    }

    /**
     * Each page switch hides the other pages and the keyboard, so only one page is visible at a
     * time.
     */
    private void showPageFont() {
        KMView.setVisibility(attrview, R.id.ll_attrheader, View.VISIBLE);
        KMView.setVisibility(attrview, R.id.ll_fonts, View.VISIBLE);
        KMView.setVisibility(attrview, R.id.ll_content, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_possize, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_attrs, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_format, View.GONE);
        KeyboardUtils.hidekeyboard(_labelActivity.ll_input_edit);
    }

    public void showPageSize() {
        KMView.setVisibility(attrview, R.id.ll_content, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_fonts, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_attrs, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_format, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_header, View.VISIBLE);
        KMView.setVisibility(attrview, R.id.ll_possize, View.VISIBLE);
        KeyboardUtils.hidekeyboard(_labelActivity.ll_input_edit);
    }

    /**
     * 显示格式设置页
     */
    protected void showPageFormat() {
        KMView.setVisibility(attrview, R.id.ll_attrheader, View.VISIBLE);
        KMView.setVisibility(attrview, R.id.ll_format, View.VISIBLE);
        KMView.setVisibility(attrview, R.id.ll_content, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_fonts, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_possize, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_attrs, View.GONE);
        KeyboardUtils.hidekeyboard(_labelActivity.ll_input_edit);
    }

    /**
     * Besides switching page, this writes m_ele.content back into the input box; through the
     * watcher's equality check that is a no-op unless they differ.
     */
    public void showPageAttr() {
        KMView.setVisibility(attrview, R.id.ll_attrheader, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_content, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_fonts, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_possize, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_format, View.GONE);
        KMView.setVisibility(attrview, R.id.ll_attrs, View.VISIBLE);
        KeyboardUtils.hidekeyboard(_labelActivity.ll_input_edit);

        setContent(m_ele.content);
    }

    //启用或禁用内容输入框, 并显示或隐藏软键盘
    protected void startEditContent(boolean enable) {
        // Disabling the box also hides the keyboard so no pending input stays open.
        _labelActivity.ll_input_edit.setEnabled(enable);
        if (enable)
            KeyboardUtils.showkeyboard(_labelActivity.ll_input_edit);
        else
            KeyboardUtils.hidekeyboard(_labelActivity.ll_input_edit);
    }

    protected void setContentGroupVisibility(boolean visible) {
        // Controls the value block and the edit block together.
        KMView.setVisibility(attrview, R.id.valuecontent, visible ? View.VISIBLE : View.GONE);
        KMView.setVisibility(attrview, R.id.editContent, visible ? View.VISIBLE : View.GONE);
    }

    protected void setFontGroupVisibility(boolean visible) {
        KMView.setVisibility(attrview, R.id.fontcontent, visible ? View.VISIBLE : View.GONE);
        KMView.setVisibility(attrview, R.id.img_font, visible ? View.VISIBLE : View.GONE);
        KMView.setVisibility(attrview, R.id.ll_fonts, visible ? View.VISIBLE : View.GONE);
    }

    protected void initView() {
        // Binds the content controls only for elements that need content. Position controls are
        // added for every type except RFID and PARAMETER, and identity controls for all types.
        if (m_ele.needContent()) {
            //信息来源设定
            tv_datatype = attrview.findViewById(R.id.tv_datatype);
            tv_datatype.setText(m_ele.datatypeName());
            ImageView imageDefine = attrview.findViewById(R.id.imgBtnDataDefine);
            imageDefine.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The element is handed to DataDefineActivity through the global g_ele; on a
                    // result with request 5, doActivityResult refreshes the data type name and the
                    // preview.
                    KMEditorGlobal.g_ele = m_ele;
                    Intent openCameraIntent = new Intent();
                    openCameraIntent.putExtra("value", KMString.ListStrToStr(m_ele.dataSourceColName));
                    openCameraIntent.setClass(_labelActivity, DataDefineActivity.class);
                    _labelActivity.startActivityForResult(openCameraIntent, 5);
                }
            });
            mcinputtype = (KMMultiCheckView) attrview.findViewById(R.id.mcinputtype);
            ll_data = attrview.findViewById(R.id.ll_data);
            tv_data = attrview.findViewById(R.id.tv_data);
            ll_constant = attrview.findViewById(R.id.ll_constant);
            tv_content = attrview.findViewById(R.id.tv_content);
            ll_serial = attrview.findViewById(R.id.ll_serial);
            qv_serialstep = attrview.findViewById(R.id.qv_serialstep);
            qv_serialpos = attrview.findViewById(R.id.qv_serialpos);
            tv_serialname = attrview.findViewById(R.id.tv_serialname);
            tv_serialformat = (TextView) attrview.findViewById(R.id.tv_serialformat);
            KMView.setOnclicker(attrview, R.id.ib_serialname, onClicker);
            KMView.setOnclicker(attrview, R.id.ib_serialformat, onClicker);
            // A finished serial position edit is committed to the element first and then saved
            // with the rest of the panel's values.
            qv_serialpos.setOnValueChangedListener(new OnValueChangedListener() {
                @Override
                public void onValueChanged(View view, Object oldValue, Object newValue, boolean isFinished) {
                    if (isFinished) {
                        m_ele.serialPos = (String) newValue;
                        m_ele.commitSerialNow();
                        saveProperty();
                    }
                }

                @Override
                public void onLimitReached(View view) {
                }
            });
            ll_datasource = attrview.findViewById(R.id.ll_datasource);
            tv_datasource = attrview.findViewById(R.id.tv_colnames);
            tv_format = attrview.findViewById(R.id.tv_format);
            ll_date = attrview.findViewById(R.id.ll_date);
            tv_dateformat = attrview.findViewById(R.id.tv_dateformat);
            tv_dateoffset = attrview.findViewById(R.id.tv_dateoffset);

            KMView.setOnclicker(attrview, R.id.ib_dateformat, onClicker);
            KMView.setOnclicker(attrview, R.id.ib_dateoffset, onClicker);
            if (mcinputtype != null)
                mcinputtype.setOnValueChangedListener(new OnValueChangedListener() {
                    @Override
                    public void onValueChanged(View view, Object oldValue, Object newValue, boolean isFinished) {
                        // The data type is stored only when the change is finished, but the panels
                        // are switched on every change, and changeInputType assigns dataType
                        // itself anyway.
                        if (isFinished) {
                            m_ele.dataType = (int) newValue;
                        }
                        changeInputType((int) newValue);
                    }

                    @Override
                    public void onLimitReached(View view) {

                    }
                });

            KMView.setOnclicker(attrview, R.id.tv_content, onClicker);
            KMView.setOnclicker(attrview, R.id.ib_scan, onClicker);


            KMView.setOnclicker(attrview, R.id.ib_fieldname, onClicker);
            KMView.setOnclicker(attrview, R.id.ib_format, onClicker);
        }

        //位置\大小\旋转
        if (m_ele.type != ELEMENTTYPE.RFID && m_ele.type != ELEMENTTYPE.PARAMETER)
            loadpositionlist();
        //标签识别
        loadIdentifyProperty();
    }

    /**
     * Shows the panels for one input type and sets dataType: 0 constant, 1 serial, 2 datasource,
     * and any other value date. It then recomputes the preview against the current row and
     * redraws.
     */
    private void changeInputType(final int type) {
        switch (type) {
            case 0:
                ll_data.setVisibility(View.GONE);
                ll_constant.setVisibility(View.VISIBLE);
                ll_serial.setVisibility(View.GONE);
                ll_datasource.setVisibility(View.GONE);
                ll_date.setVisibility(View.GONE);
                m_ele.dataType = 0;
                break;
            case 1:
                ll_data.setVisibility(View.VISIBLE);
                ll_constant.setVisibility(View.GONE);
                ll_serial.setVisibility(View.VISIBLE);
                ll_datasource.setVisibility(View.GONE);
                ll_date.setVisibility(View.GONE);
                // With no serial name yet, a serial is generated and showProperty re-fills the
                // panel; showProperty calls back into this method with the element's stored
                // dataType.
                if (TextUtils.isEmpty(m_ele.serialName)) {
                    m_ele.genSerial();
                    showProperty();
                }
                qv_serialpos.setQuantity(m_ele.serialPos);
                qv_serialstep.setQuantity(m_ele.serialStep);
                m_ele.dataType = 1;
                break;
            case 2:
                ll_data.setVisibility(View.VISIBLE);
                ll_constant.setVisibility(View.GONE);
                ll_serial.setVisibility(View.GONE);
                ll_datasource.setVisibility(View.VISIBLE);
                ll_date.setVisibility(View.GONE);
                if (m_ele.dataSourceColName != null)
                    m_ele.dataSourceColName.size();
                m_ele.dataType = 2;
                break;
            default:
                ll_data.setVisibility(View.VISIBLE);
                // The date panel is shown only when dataType was already 3 before this call, since
                // the assignment below comes after the check.
                if (m_ele.dataType == 3) {
                    ll_constant.setVisibility(View.GONE);
                    ll_datasource.setVisibility(View.GONE);
                    ll_serial.setVisibility(View.GONE);
                    ll_date.setVisibility(View.VISIBLE);
                } else {
                    ll_date.setVisibility(View.GONE);
                }
                m_ele.dataType = 3;
                break;
        }
        m_ele.data = m_ele.eval_preview(m_ele.m_owner.datasrc.getcurRow());
        // For a cell the preview text is not shown and the parent table is rebuilt; a top-level
        // element rebuilds itself and shows the preview.
        if (TextUtils.isEmpty(m_ele.parentID)) {     //单元格时预览值不生效
            m_ele.buildBitmap();
            tv_data.setText(m_ele.data);
        } else {
            ElementTable table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
            if (table != null)
                table.buildBitmap();
        }
        _labelActivity.m_labelview.refresh(true);
    }


    private void doSetEleDatasource() {
        // The binding dialog returns the chosen column names as one string, which is split into
        // the list kept on the element, then re-evaluated against the current row.
        new DialogDataBind(_labelActivity, m_ele, new OnDialogReturn() {
            @Override
            public boolean onPositiveReturn(String text) {
                // 转成列表格式
                m_ele.dataSourceColName = KMString.StrToStrList(text);
                tv_datasource.setText(text);
                // 刷新数据处理器中的仿真值后再显示
                m_ele.evalsdata(m_ele.m_owner.datasrc.getcurRow());
                m_ele.buildBitmap();
                _labelActivity.m_labelview.refresh(true);
                return true;
            }
        }).show();
    }

    //标签识别
    private void loadIdentifyProperty() {
        // Inflates the identity section and shows title, id and sequence index. Editing the title
        // updates m_ele.Title without rebuilding the bitmap.
        LinearLayout layout = (LinearLayout) attrview.findViewById(R.id.identifycontent);
        View view = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_identify, null);
        layout.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        layout = (LinearLayout) layout.findViewById(R.id.identifycontent);
        tv_elename = layout.findViewById(R.id.tv_elename);
        tv_elename.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogEditText(_labelActivity, "元素名", m_ele.Title, new OnDialogReturn() {
                    @Override
                    public boolean onPositiveReturn(String text) {
                        tv_elename.setText(text);
                        m_ele.Title = text;
                        return true;
                    }
                }).show();
            }
        });
        tv_elename.setText(m_ele.Title);
        tv_eleid = layout.findViewById(R.id.tv_eleid);
        tv_eleid.setText(m_ele.id);
        tv_eleseqno = layout.findViewById(R.id.tv_eleseqno);
        tv_eleseqno.setText(String.valueOf(m_ele.Index));
    }

    //位置大小
    private void loadpositionlist() {
        // Inflates the position section. All seven controls report to myValueChangedListener, so
        // each finished edit of left, top, width, height, rotation, lock or print runs
        // saveProperty.
        LinearLayout layout = (LinearLayout) attrview.findViewById(R.id.positioncontent);
        View view = LayoutInflater.from(_labelActivity).inflate(R.layout.view_element_postion, null);
        layout.addView(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        layout = (LinearLayout) layout.findViewById(R.id.positioncontent);
        qvleft = layout.findViewById(R.id.qvleft);
        qvtop = layout.findViewById(R.id.qvtop);
        qvwidth = layout.findViewById(R.id.qvwidth);
        qvheight = layout.findViewById(R.id.qvheight);
        mcrotation = layout.findViewById(R.id.mcRotation);

        qvleft.setOnValueChangedListener(myValueChangedListener);
        qvtop.setOnValueChangedListener(myValueChangedListener);
        qvwidth.setOnValueChangedListener(myValueChangedListener);
        qvheight.setOnValueChangedListener(myValueChangedListener);
        mcrotation.setOnValueChangedListener(myValueChangedListener);
        kmcheckLock = (ImageCheckView) layout.findViewById(R.id.kc_lock);
        kmcheckLock.setOnValueChangedListener(myValueChangedListener);
        kmcheckPrint = (ImageCheckView) layout.findViewById(R.id.kc_print);
        kmcheckPrint.setOnValueChangedListener(myValueChangedListener);
    }

    //每种元素的具体属性
    protected void doContent() {
    }

    /**
     * 自动保存本页设置的参数属性
     */
    protected boolean saveProperty() {
        // Copies every control back into m_ele, rebuilds the element or its parent table, and
        // refreshes. It is the common sink for myValueChangedListener, myClickListener and several
        // dialog callbacks.
        if (m_ele instanceof ElementFont) {
            ElementFont ele = (ElementFont) m_ele;
            if (tvFontSize != null) {
                int FONT_INDEX = tvFontSize.getSelection();
                // Clamps the selected index to the font size table; a selection of -1 becomes 0,
                // and one past the end becomes the last index. The point size is then read from
                // that index.
                if (FONT_INDEX < 0)
                    FONT_INDEX = 0;
                if (FONT_INDEX >= DrawsFont.fontSizept.length)
                    FONT_INDEX = DrawsFont.fontSizept.length - 1;
                ele.fontIndex = FONT_INDEX;
                ele.fontSize = DrawsFont.fontSizept[FONT_INDEX];
                Clog.v("FONTSIZE = " + FONT_INDEX + "," + ele.fontSize);
                if (imgchkBold != null) {
                    ele.fontBold = imgchkBold.isChecked() ? 1 : 0;
                    ele.fontItalic = imgchkItalic.isChecked() ? 1 : 0;
                    ele.fontUnderline = imgchkUnderline.isChecked() ? 1 : 0;
                }
            }
        }
        if (m_ele.needContent()) {
            m_ele.formatContent = KMView.getText(tv_format);
            String s = KMView.getText(tv_content);
            // An empty content view is replaced by the default new-text string from resources, so
            // content is never saved empty.
            if (TextUtils.isEmpty(s))
                s = KMString.getStringById(_labelActivity, R.string.newtext);
            m_ele.content = s;
            // Only the fields of the active input type are read back; for serial the values are
            // also persisted with saveSerial, while a datasource element needs nothing more here.
            switch (m_ele.dataType) {
                case 1:
                    m_ele.serialName = tv_serialname.getText().toString();
                    m_ele.serialPos = qv_serialpos.getQuantity();
                    m_ele.serialStep = (int) qv_serialstep.getQuantity();
                    m_ele.serialFormat = tv_serialformat.getText().toString();
                    m_ele.saveSerial();
                    break;
                case 2:
                    break;
                case 3:
                    m_ele.dateFormat = tv_dateformat.getText().toString();
                    m_ele.dateOffset = tv_dateoffset.getText().toString();
                    break;
            }
            //预览要生效(序列号格式变换时\日期格式变换时, 预览值要变换)
            m_ele.data = m_ele.eval_preview(null);
            // Evaluated with no data row so that a new serial or date format shows at once in the
            // preview.
            tv_data.setText(m_ele.data);
        }

        if (m_ele.type != ELEMENTTYPE.RFID && m_ele.type != ELEMENTTYPE.PARAMETER) {
            m_ele.Rotation = UnitConvert.rotation2angle(mcrotation.getSelection());
            m_ele.ElementLeft = qvleft.getQuantity();
            m_ele.ElementTop = qvtop.getQuantity();
            float newWidth = qvwidth.getQuantity();
            float newHeight = qvheight.getQuantity();
            // Size is applied only when width or height moves by more than 0.01; changing 20.000
            // to 20.005 is ignored, 20.000 to 20.02 calls setSize.
            if (Math.abs(m_ele.ElementWidth - newWidth) > 0.01 || Math.abs(m_ele.ElementHeight - newHeight) > 0.01) {
                m_ele.setSize(newWidth, newHeight);
                // A table is re-displayed after resizing because setSize can change values the
                // panel shows.
                if (m_ele.type == ELEMENTTYPE.TABLE)
                    showProperty();
            }
        }
        // tv_elename is bound by loadIdentifyProperty in initView, which runs for every element
        // type.
        m_ele.Title = tv_elename.getText().toString();
        // Cell or not decides what is rebuilt: the parent table when the lookup finds one,
        // otherwise the element itself.
        ElementTable table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
        if (table != null)
            table.buildBitmap();
        else
            m_ele.buildBitmap();
        // Refresh is called without the flag used elsewhere, then the position controls are
        // re-read from the element, so values changed by setSize show up.
        _labelActivity.m_labelview.refresh();
        showSizePos();
        return true;
    }

    /**
     * 元素大小等参数设置过程中的属性变化或滚动实时变化回调方法
     */
    protected OnValueChangedListener myValueChangedListener = new OnValueChangedListener() {
        // Intermediate values while scrolling or dragging are ignored; only the finished value
        // triggers saveProperty.
        @Override
        public void onValueChanged(View view, Object oldValue, Object newValue, boolean isFinished) {
            if (isFinished) {
                saveProperty();
            }
        }

        @Override
        public void onLimitReached(View view) {

        }
    };

    /**
     * For controls whose click alone should save the panel.
     */
    protected OnClickListener myClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            saveProperty();
        }
    };

    /**
     * Copies lock and print flags from the checkboxes when the position section exists. A locked
     * element gets the panel re-filled from its stored values, and the lock state is returned.
     */
    protected boolean chkLocked() {
        if (kmcheckLock != null) {
            m_ele.isLock = kmcheckLock.isChecked();
            m_ele.isPrint = kmcheckPrint.isChecked();
        }
        if (m_ele.isLock)
            showProperty();
        return m_ele.isLock;
    }

    /**
     * Click handler keyed on view id, then on view tag, for the plain-text key, the data
     * definition button and the datasource button.
     */
    public void onClick(View v) {
        int tag;
        int id = v.getId();
        // The plain-text key switches the content view to a text keyboard and clears all bound
        // datasource columns.
        if (id == R.id.ImageView05) {
            // 纯文本键盘
            tv_content.setInputType(InputType.TYPE_CLASS_TEXT);
            m_ele.dataSourceColName.clear();
        } else if (id == R.id.imgBtnDataDefine) {
            KMEditorGlobal.g_ele = m_ele;
            Intent openCameraIntent = new Intent();
            openCameraIntent.putExtra("value", KMString.ListStrToStr(m_ele.dataSourceColName));
            openCameraIntent.setClass(_labelActivity, DataDefineActivity.class);
            _labelActivity.startActivityForResult(openCameraIntent, 5);

        } else if ((tag = KMView.ViewTag(v)) >= 0) {
            switch (tag) {
                // Tag 1 opens the datasource column picker with request 4, but only when the label
                // has a non-empty data URL.
                case 1: //数据源
                    //是否有数据
                    if (_labelActivity.m_labelview.m_lb.dataUrl.length() == 0) {
                    } else {
                        Intent openCameraIntent = new Intent();
                        openCameraIntent.putExtra("value", KMString.ListStrToStr(m_ele.dataSourceColName));
                        openCameraIntent.setClass(_labelActivity, KMDatasourceElementActivity.class);
                        _labelActivity.startActivityForResult(openCameraIntent, 4);
                    }
                    break;
            }
        }
    }

    /**
     * Returns true when a result was applied. Any result other than RESULT_OK returns false at
     * once, so the request-code cases below assume data is present.
     */
    public boolean doActivityResult(int requestCode, int resultCode, Intent data) {
        boolean bChanged = (resultCode == Activity.RESULT_OK);
        if (!bChanged) return false;

        switch (requestCode) {
            case 4:
                // Case 4 parses the chosen column names and previews the content with the
                // datasource's first row.
                String text = data.getStringExtra("name");
                m_ele.dataSourceColName = KMString.StrToStrList(text);
                //缺省所有信息值用第一行值
                DataRow dr = m_ele.m_owner.datasrc.getfirstRow();
                setContent(m_ele.eval_preview(dr));
                return true;
            case 5:
                // Case 5 follows DataDefineActivity; the data type name is refreshed and the
                // preview is evaluated with no row.
                tv_datatype.setText(m_ele.datatypeName());
                m_ele.data = m_ele.eval_preview(null);
                setContent(m_ele.data);
                return true;
            case 108:
                //刷新至内容
                Bundle bundle = data.getExtras();
                // A scan result without extras is treated as handled with no change; otherwise the
                // scanned string becomes the content.
                if (bundle == null)
                    return true;
                m_ele.content = bundle.getString("result");
                m_ele.data = m_ele.eval_preview(null);
                setContent(m_ele.data);
                return true;
            case 95:
                // The font case updates the shown name, then leaves the switch and returns false.
                String font = data.getStringExtra("font");
                tvfontname.setText(font);
                break;
        }
        return false;
    }

    //文本属性缺省值在此设置
    protected void setFontProperty() {
        // Builds the font section inside fontcontent and fills it from the element; this casts
        // m_ele to ElementFont, so only font elements should call it.
        fontLayout = (LinearLayout) attrview.findViewById(R.id.fontcontent);
        View v = LayoutInflater.from(_labelActivity).inflate(R.layout.view_txtelement_fontproperty, null);
        fontLayout.addView(v);

        LinearLayout layout = (LinearLayout) v;
        tvfontname = (TextView) layout.findViewById(R.id.tvfontname);
        ElementFont ele = (ElementFont) m_ele;
        tvfontname.setText(ele.familyName);

        tvFontSize = layout.findViewById(R.id.tvFontSize);
        KMSelectView tvFontSize = (KMSelectView) fontLayout.findViewById(R.id.tvFontSize);
        // The size selector lists DrawsFont.fontTip, so its index matches DrawsFont.fontSizept,
        // which saveProperty reads.
        tvFontSize.setLabelList(DrawsFont.fontTip);
        tvFontSize.setOnValueChangedListener(myValueChangedListener);
        imgchkBold = (ImageCheckView) layout.findViewById(R.id.imgchkBold);
        imgchkItalic = (ImageCheckView) layout.findViewById(R.id.imgchkItalic);
        imgchkUnderline = (ImageCheckView) layout.findViewById(R.id.imgchkUnderline);
        imgchkBold.setOnValueChangedListener(myValueChangedListener);
        imgchkItalic.setOnValueChangedListener(myValueChangedListener);
        imgchkUnderline.setOnValueChangedListener(myValueChangedListener);
        imgchkBold.setChecked(ele.fontBold == 1);
        imgchkItalic.setChecked(ele.fontItalic == 1);
        imgchkUnderline.setChecked(ele.fontUnderline == 1);
        tvFontSize.setSelection(ele.fontIndex);
        tvFontSize.setOnValueChangedListener(myValueChangedListener);
        // Each tagged LinearLayout child of the font view opens the font picker; the chosen family
        // is stored, refreshed and saved.
        for (int k = 0; k < layout.getChildCount(); k++) {
            View child = layout.getChildAt(k);
            if (child instanceof LinearLayout && KMView.ViewTag(child) != -1) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!(m_ele instanceof ElementFont))
                            return;
                        DialogSelectFont.exec(_labelActivity, new OnDialogReturn() {
                            @Override
                            public boolean onPositiveReturn(String text) {
                                ((ElementFont) m_ele).familyName = text;
                                ((ElementFont) m_ele).refreshFont();
                                tvfontname.setText(text);
                                saveProperty();
                                return true;
                            }
                        });
                    }
                });
            }
        }
    }

    protected void fontTipInit() {
        // The tip view belongs to the activity and may be missing, in which case animation stays
        // null.
        fontTip = (LinearLayout) _labelActivity.findViewById(R.id.ll_fonttip);
        if (fontTip == null) return;
        fontName = fontTip.findViewById(R.id.ll_fonttip_text);
        animation = AnimationUtils.loadAnimation(_labelActivity, android.R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The fade-in listener makes the tip visible while the animation runs and hides it
                // when the animation ends.
                fontTip.setVisibility(View.VISIBLE); //要显示
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                fontTip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fontTip.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called by doFontAction with the size text for the new index; the base class shows nothing.
     */
    protected void fontTipAnimation(String text) {
    }

    //功能区按钮动作
    protected void doAction(int tag) {
    }

    /**
     * One click moves by 0.5: left 10.0 becomes 9.5. Only the label view and the activity's size
     * and position display are refreshed, not the bitmap.
     */
    private void doMove(int id) {
        if (id == R.id.move_left)
            m_ele.ElementLeft -= 0.5;
        else if (id == R.id.move_right)
            m_ele.ElementLeft += 0.5;
        else if (id == R.id.move_up)
            m_ele.ElementTop -= 0.5;
        else if (id == R.id.move_down)
            m_ele.ElementTop += 0.5;
        _labelActivity.m_labelview.refresh(true);
        _labelActivity.redrawCurrentElementSizePosAttr();
    }

    /**
     * The size stays as it is here; only the bitmap is rebuilt and the view redrawn. Size steps
     * come from the long-click repeater.
     */
    private void doResize(int id) {
        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
        _labelActivity.redrawCurrentElementSizePosAttr();
    }

    //控件重复事件
    KMLongClickImageView.KMLongClickRepeatListener kmlongClicker = new KMLongClickImageView.KMLongClickRepeatListener() {
        // Each repeat moves or resizes by 0.5. Three repeats of move_left take left from 10.0 to
        // 8.5; three of sizeup_horz take width 20.0 to 21.5, followed by a bitmap rebuild.
        @Override
        public void repeataction(View v) {
            if (v == null) return;
            int id = v.getId();
            switch (id) {
                case R.id.move_left://元素移动
                case R.id.move_right:
                case R.id.move_up:
                case R.id.move_down:
                    if (id == R.id.move_left)
                        m_ele.ElementLeft -= 0.5;
                    else if (id == R.id.move_right)
                        m_ele.ElementLeft += 0.5;
                    else if (id == R.id.move_up)
                        m_ele.ElementTop -= 0.5;
                    else if (id == R.id.move_down)
                        m_ele.ElementTop += 0.5;
                    _labelActivity.m_labelview.refresh(true);
                    if (pg_tvinfo != null)
                        pg_tvinfo.setText(m_ele.getInfo());
                    break;
                case R.id.sizeup_horz://缩放
                case R.id.sizedn_horz:
                case R.id.sizeup_vert:
                case R.id.sizedn_vert:
                    // Vertical and horizontal buttons change height and width independently; a
                    // resize rebuilds the bitmap, a move does not.
                    if (id == R.id.sizeup_horz)
                        m_ele.ElementWidth += 0.5;
                    else if (id == R.id.sizedn_horz)
                        m_ele.ElementWidth -= 0.5;
                    else if (id == R.id.sizedn_vert)
                        m_ele.ElementHeight -= 0.5;
                    else if (id == R.id.sizeup_vert)
                        m_ele.ElementHeight += 0.5;
                    m_ele.buildBitmap();
                    _labelActivity.m_labelview.refresh(true);
                    if (pg_tvinfo != null)
                        pg_tvinfo.setText(m_ele.getInfo());
                    break;
            }
        }
    };

    /**
     * 旋转
     */
    private void doRotate() {
        // Locked elements are not rotated. Resize mode is cleared before rotate90 because rotation
        // changes the size, and an undo step is recorded after the redraw.
        if (m_ele.isLock) return;
        m_ele.isresize = 0;  //旋转变大小, 需退出放大缩小模式
        m_ele.rotate90();
        _labelActivity.m_labelview.refresh();
        _labelActivity.m_labelview.InsertUndo();
    }

    // 单元格合并
    protected void doJoinCells() {
        // Joins the rectangle spanned by the table's current selection, passed as left, top,
        // right, bottom. When a merged element comes back, the panel switches to it.
        ElementTable table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
        Rect rect = table.getSelectionRect();
        ElementBase ele = table.joinCells(rect.left, rect.top, rect.right, rect.bottom);
        table.buildBitmap();
        if (ele != null) {
            _labelActivity.ChangeToElementAttr(ele, false);
        }
        _labelActivity.m_labelview.refresh(true);
    }

    // 单元格分解
    protected void doSplitCells() {
        ElementTable table = (ElementTable) m_ele.m_owner.findElement(m_ele.parentID);
        // Splits the cell at this element's column and row; when a new element is returned the
        // panel switches to it.
        ElementBase ele = table.cells.Split(table, m_ele.parentCol, m_ele.parentRow);
        table.buildBitmap();
        if (ele != null)
            _labelActivity.ChangeToElementAttr(ele, false);
        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Shared rebuild and redraw after an element change, used by the font picker callback.
     */
    protected void refreshElement() {
        m_ele.buildBitmap();
        _labelActivity.m_labelview.refresh(true);
    }
}
