/*
 * Builds the label editor's top toolbar and carries out what each of its buttons does. The
 * constructor inflates the toolbar layout and creates one button per tool number in
 * ManagerTools.listTopUsed. Every button shares one listener, which reads the button's tag back as
 * a number and passes it to doTopToolAction. The actions work on the activity's label view and its
 * element list (rotate, zoom, copy, delete, lock, select, undo, save) or open a bottom tool panel
 * in the body container. Most actions that change elements end with refresh and InsertUndo so the
 * undo history holds the new state. Buttons 12, 10, 11 and 14 are also kept in public fields so
 * their text or icon can be changed later, as reshowTopTool does for the lock icon.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanElement;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.database.KMModelLabelDBExt;
import com.brabevia.kmeditor.database.KMModelLabelDBHelper;
import com.brabevia.kmeditor.dialog.DialogSaveLabel;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.dialog.DialogSelect;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmcommon.view.KMResource;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFont;
import com.brabevia.kmlib.kmwidget.KMRTextView;

import java.util.ArrayList;
import java.util.List;

public class LabelEditTopTool {

	/**
	 * Shared by all generated buttons and the "more" button; buildTool stores each button's tool
	 * number as a string tag, which is parsed back to an int here.
	 */
	private final View.OnClickListener onClicker = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int src = KMString.parseStringToInt(v.getTag().toString());

			doTopToolAction(src);

		}
	};
	private LabelEditActivity _labelActivity = null;
	private LinearLayout _ll_toolbody = null;
	private LinearLayout _ll_top = null;

	/**
	 * topview becomes the body container that bottom tool panels are opened into, while tool_top
	 * receives the inflated toolbar header.
	 */
	public LabelEditTopTool(LabelEditActivity labelActivity, LinearLayout topview, LinearLayout tool_top) {
		super();
		_labelActivity = labelActivity;

		_ll_toolbody = topview;

		// The layout is inflated with a null parent and then attached explicitly by addView.
		View view = LayoutInflater.from(_labelActivity).inflate(R.layout.labeledit_toptool, null);

		tool_top.addView(view);

		_ll_top = (LinearLayout) view.findViewById(R.id.toolheader);

		// initTools runs before buildTools reads ManagerTools.listTopUsed.
		ManagerTools.initTools();
		// 创建按钮
		buildTools(labelActivity, _ll_top, ManagerTools.listTopUsed);

		KMView.setOnclicker(view, R.id.more, onClicker);

	}

	private void doTopToolAction(int src) {

		final LabelEditView lbview = _labelActivity.m_labelview;
		if (lbview == null) {
			return;
		}
		// Attribute editing is switched off before any action, including unknown numbers that fall
		// to default.
		lbview.setAttrEdit(false);

		switch (src) {
		case 16:

			new LabelEditBottomToolInsert(_labelActivity, _ll_toolbody);

			break;

		case 17:

			_labelActivity.attrElement(false);

			break;
		case 13:

			copyElement();

			break;
		case 2:

			removeElement();

			break;

		case 3:
			saveLabel();
			break;

		case 4:
			saveasLabel();
			break;
		case 9:
			rotateElement();
			break;
		case 5:
			zoominElement();
			break;
		case 6:
			zoomoutElement();
			break;

		case 7:
			showToolFont();
			break;

		case 12:

			// 单/多选
			lbview.MulSelectMode = !lbview.MulSelectMode;
			// Leaving multi-select clears both the selected and double-clicked flags on every
			// element, so no earlier multi-selection stays highlighted in single mode.
			tool_multi.setText(lbview.MulSelectMode ? "单选" : "多选");
			if (!lbview.MulSelectMode) {
				for (ElementBase eb : lbview.m_lb.Elements) {
					eb.isdblclicked = false;
					eb.isselected = false;
				}
			}
			lbview.refresh(true);

			break;
		case 10:
			_labelActivity.m_labelview.Undo();
			break;
		case 11:
			_labelActivity.m_labelview.ReUndo();
			break;

		case 8:

			showToolAlign();

			break;

		case 14:

			// 锁定/解锁
			lockElement();

			break;

		case 15:

			showMoveSize();

			break;

		case 1:

			List<BeanElement> eles = new ArrayList<BeanElement>();

			// list is filled in the same order as Elements, so the index the dialog returns is an
			// element position, e.g. choosing the third entry gives arg1 = 2.
			String[] list = new String[lbview.m_lb.Elements.size()];
			for (int i = 0; i < lbview.m_lb.Elements.size(); i++) {
				BeanElement be = new BeanElement();
				ElementBase eb = lbview.m_lb.Elements.get(i);
				be.typename = String.valueOf(eb.type);
				be.name = eb.Title;
				be.name = eb.id;
				be.idx = i;
				eles.add(be);
				list[i] = be.typename + eb.id;
			}

			DialogSelect.Async("选择元素", list, null, 0, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					int idx = msg.arg1;
					ElementBase eb_cur = lbview.m_lb.Elements.get(idx);
					if (eb_cur != null) {
						eb_cur.isselected = true;
						// The chosen element is rearranged according to the current selection mode
						// before the view is redrawn and its attributes are shown.
						lbview.m_lb.reArrangeElements(eb_cur, lbview.MulSelectMode);
						lbview.refresh(true);
						_labelActivity.ChangeToElementAttr(eb_cur, false);
					}
				}
			});
			break;

		case 99:
			// 打开工具管理界面
			Intent intent = new Intent();
			// The "top" group tells ManagerTools which toolbar is being edited; reload can rebuild
			// the buttons once listTopUsed changes.
			intent.putExtra("group", "top");
			intent.setClass(_labelActivity, ManagerTools.class);
			_labelActivity.startActivityForResult(intent, 2001);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs only while editing. An empty model id, an empty label name or the default name "新建标签"
	 * sends the user to the save-as dialog instead.
	 */
	private void saveLabel() {
		if (!_labelActivity.isEditing) {
			return;
		}

		if (_labelActivity.m_labelview == null) {
			return;
		}

		final String modelId = KMEditorGlobal.g_modelId;
		final String labelName = _labelActivity.m_labelview.m_lb.LabelName;

		if (TextUtils.isEmpty(modelId) || TextUtils.isEmpty(labelName) || labelName.equals("新建标签")) {
			// 另存为标签
			saveasLabel();

		} else {
			// 检测标签重名，modelid不一致时提示标签名已经存在
			BeanModel bm = KMModelLabelDBHelper.GetModelInfoByName(labelName);
			Clog.v("保存：" + modelId + "-->" + bm.modelid);
			// A name already held by a different model id only triggers a warning toast; the save
			// below still runs.
			if (bm.modelid.length() > 0 && !bm.modelid.equals(modelId)) {
				KMToast.show(R.string.label_name_already_exists);
			}

			// A null result from saveLableToFile counts as failure. The global label is set
			// afterwards whether or not the save succeeded.
			if (KMModelLabelDBExt.saveLableToFile(_labelActivity.m_labelview.m_lb, modelId, labelName, R.id.rdXLSD) == null) {
				KMToast.show(R.string.Save_label_failed);
			} else {
				KMToast.show("标签" + labelName + "保存成功");
			}

			KMEditorGlobal.setLabel(_labelActivity.m_labelview.m_lb);
		}

	}

	private void saveasLabel() {
		if (_labelActivity.isEditing) {
			if (_labelActivity.m_labelview != null) {
				// Selection is cleared and redrawn before the dialog opens.
				_labelActivity.m_labelview.m_lb.UnSelectAll();
				_labelActivity.m_labelview.refresh(true);

				DialogSaveLabel.Show(_labelActivity, "", "", new android.os.Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						// When the dialog returns, the title is taken from the label's current
						// LabelName and view refreshing is enabled again.
						super.handleMessage(msg);
						@SuppressWarnings("unused")
						int idx = msg.arg1;

						_labelActivity.setTitle(_labelActivity.m_labelview.m_lb.LabelName);

						// 恢复刷新
						_labelActivity.m_labelview.stoprefresh = false;

					}

				});

			}
		}
	}

	// 旋转
	private void rotateElement() {
		// Only selected, unlocked elements rotate. One undo entry is recorded after the loop, and
		// only if at least one element rotated.
		boolean hasrotate = false;
		for (ElementBase eb : _labelActivity.m_labelview.m_lb.Elements) {
			if (eb.isselected && eb.isLock == false) {
				hasrotate = true;
				// 设置为不可调整状态
				eb.isresize = 0;
				// 执行旋转
				eb.rotate90();

				// 重绘-当前图层
				_labelActivity.m_labelview.refresh(true);
			}
		}
		if (hasrotate) {
			// 保存操作记录
			_labelActivity.m_labelview.InsertUndo();
			_labelActivity.redrawCurrentElementSizePosAttr();
		}
	}

	// 放大 同时更改字号
	private void zoominElement() {
		// Each selected, unlocked element grows by an amount that depends on its type. One undo
		// entry is recorded for the whole pass.
		boolean haszoom = false;
		for (ElementBase eb : _labelActivity.m_labelview.m_lb.Elements) {
			// 如果元素被选中才执行
			if (eb.isselected && eb.isLock == false) {
				haszoom = true;
				eb.isresize = 0;
				switch (eb.type) {
				case IMAGE:
				case BARCODE2D:
					// Images and 2D codes grow by a tenth of their size, e.g. 200 x 100 becomes
					// 220 x 110.
					eb.incSize(eb.RWidth() / 10.0F, eb.RHeight() / 10.0F);
					break;

				case BARCODE1D: // 一维条形码没有字号
					if (eb.isVertical()) {
						// 1D barcodes and lines grow by 8 along their length axis only.
						eb.incSize(0, 8);
					} else {
						eb.incSize(8, 0);
					}
					break;

				case LINE:
					if (eb.isVertical()) {
						eb.incSize(0, 8);
					} else {
						eb.incSize(8, 0);
					}
					break;

				// 文本放大，同时更改字号
				case TEXT: // 文字
				case RING: // 圆环
					ElementFont ef = (ElementFont) eb;
					// 如果不是最大字号就执行
					if (ef.fontIndex > 0) {
						ef.fontIndex--;
					}
					// Keeps an open font panel in step with the new index.
					if (m_curFontTool != null) {
						m_curFontTool.showCurrStatus(ef);
					}
					break;

				case TABLE:
					eb.incSize(4, 4);
					break;
				default:
					eb.incSize(4, 4);
					break;
				}

				eb.buildBitmap();
				_labelActivity.refreshCurrentAttr();
				// 重绘-当前图层
				_labelActivity.m_labelview.refresh(true);
			}
		}

		if (haszoom) {
			// 保存操作记录
			_labelActivity.m_labelview.InsertUndo();
		}
	}

	// 缩小 同时更改字号
	private void zoomoutElement() {
		boolean hasreduce = false;
		for (ElementBase eb : _labelActivity.m_labelview.m_lb.Elements) {
			// 如果元素被选中才执行
			if (eb.isselected && eb.isLock == false) {
				hasreduce = true;
				eb.isresize = 0;
				switch (eb.type) {

				case IMAGE:
				case BARCODE2D:
					// The reverse of zoom in: a 200 x 100 image shrinks by 20 x 10 to 180 x 90.
					eb.incSize(-(eb.RWidth() / 10.0F), -(eb.RHeight() / 10.0F));
					break;

				case BARCODE1D: // 一维条形码没有字号
					if (eb.isVertical()) {
						eb.incSize(0, -8);
					} else {
						eb.incSize(-8, 0);
					}
					break;

				case LINE:
					if (eb.isVertical()) {
						eb.incSize(0, -8);
					} else {
						eb.incSize(-8, 0);
					}
					break;

				// 文本缩小，同时更改字号
				case TEXT: // 文字
				case RING: // 圆环
					ElementFont ef = (ElementFont) eb;
					// 如果不是最小就执行，最小21
					if (ef.fontIndex < 21) {
						ef.fontIndex++;
					}
					if (m_curFontTool != null) {
						m_curFontTool.showCurrStatus(ef);
					}
					break;

				case TABLE:
					eb.incSize(-4, -4);
					break;
				default:
					eb.incSize(-4, -4);
					break;
				}

				eb.buildBitmap();
				_labelActivity.refreshCurrentAttr();
				// 重绘-当前图层
				_labelActivity.m_labelview.refresh(true);

			}
		}

		if (hasreduce) {
			// 保存操作记录
			_labelActivity.m_labelview.InsertUndo();
		}
	}

	/**
	 * 复制元素
	 */
	void copyElement() {
		// 加锁
		_labelActivity.lock.lock();

		// The list is read and appended to while the activity lock is held.
		List<ElementBase> eles = _labelActivity.m_labelview.m_lb.getElements();
		// The count is taken before the loop, so clones appended during it are never visited or
		// copied again.
		int eleCount = eles.size();
		for (int i = 0; i < eleCount; i++) {
			ElementBase eb = eles.get(i);
			if (eb.isselected) {

				ElementBase newelement = eb.clone();
				// Each clone is offset by 4 on both axes and always unlocked, even when the
				// original was locked. The original is deselected.
				newelement.ElementLeft += 4;
				newelement.ElementTop += 4;
				newelement.isLock = false;

				newelement.buildBitmap();

				eles.add(newelement);

				eb.isselected = false;
				// 重新构建索引
				newelement.Index = _labelActivity.m_labelview.m_lb.Index++;

				_labelActivity.ChangeToElementAttr(newelement, false, 0, 0);
			}
		}

		// Writing the list back makes Elements the list that received the clones, whether or not
		// getElements returned the same object.
		_labelActivity.m_labelview.m_lb.Elements = eles;

		// 解锁
		_labelActivity.lock.unlock();
		_labelActivity.m_labelview.refresh(true);

		// 保存操作记录
		_labelActivity.m_labelview.InsertUndo();
	}

	/**
	 * 删除元素
	 */
	void removeElement() {
		// 加锁
		_labelActivity.lock.lock();

		// Deletion builds a new list that keeps only the unselected elements and replaces Elements
		// with it, all under the activity lock.
		List<ElementBase> eles = _labelActivity.m_labelview.m_lb.getElements();

		List<ElementBase> eles_tmp = new ArrayList<ElementBase>();
		for (ElementBase eb : eles) {
			if (!eb.isselected) {
				eles_tmp.add(eb);
			}
		}
		_labelActivity.m_labelview.m_lb.Elements = eles_tmp;

		// If any elements remain, the first one becomes selected; if every element was selected,
		// the list ends empty and nothing is selected.
		if (eles_tmp.size() > 0) {
			eles_tmp.get(0).isselected = true;
		}

		// 检测是否显示RFID
		_labelActivity.chkShowRFID();

		_labelActivity.m_labelview.refresh(true);

		// 解锁
		_labelActivity.lock.unlock();

		// The undo entry is recorded after the lock is released. The editor then returns to the
		// tools state with the attribute panel hidden.
		_labelActivity.m_labelview.InsertUndo();

		// 隐藏属性编辑框
		_labelActivity.changeEditorStatus(LabelEditActivity.EDITERSTATUS.BS_TOOLS, true);
	}

	/**
	 * Set only by showToolFont; both zoom methods update it so its display follows the font index.
	 */
	LabelEditBottomToolFont m_curFontTool;

	/**
	 * 锁定元素
	 */
	void lockElement() {

		// Each selected element's lock is toggled. The toast says "unlocked" if any selected
		// element was locked before the toggle, e.g. one locked and one unlocked selection both
		// flip and "unlocked" is shown.
		String toast = _labelActivity.getString(R.string.Lock_success);
		List<ElementBase> eles = _labelActivity.m_labelview.m_lb.getElements();

		int eleCount = eles.size();

		for (int i = 0; i < eleCount; i++) {
			ElementBase eb = eles.get(i);
			if (eb.isselected) {
				if (eb.isLock)
					toast = _labelActivity.getString(R.string.unLock_success);
				eb.isLock = !eb.isLock;
			}
		}

		// 刷新当前属性
		_labelActivity.refreshCurrentAttr();
		_labelActivity.m_labelview.refresh(true);
		Toast.makeText(_labelActivity, toast, Toast.LENGTH_SHORT).show();
	}

	private void showToolFont() {
		// Only the first selected element is checked; with no selection, instanceof is false and
		// the toast is shown.
		ElementBase eb = _labelActivity.m_labelview.m_lb.firstSelected();

		if (!(eb instanceof ElementFont)) {
			KMToast.show("当前元素不支持字体");
		} else {
			m_curFontTool = new LabelEditBottomToolFont(_labelActivity, _ll_toolbody);
			_labelActivity.changeEditorStatus(LabelEditActivity.EDITERSTATUS.BS_TOOLSNOBOTTOM, true);
		}
	}

	/**
	 * 显示对齐工具-左、右，上、左，中
	 */
	private void showToolAlign() {
		new LabelEditBottomToolAlign(_labelActivity, _ll_toolbody);

		_labelActivity.changeEditorStatus(LabelEditActivity.EDITERSTATUS.BS_TOOLSNOBOTTOM, true);

	}

	/**
	 * 显示移动尺寸小工具
	 */
	private void showMoveSize() {
		new LabelEditBottomToolMove(_labelActivity, _ll_toolbody);
		_labelActivity.changeEditorStatus(LabelEditActivity.EDITERSTATUS.BS_TOOLSNOBOTTOM, true);
	}

	// tools
	/**
	 * 创建工具集合
	 * 
	 * @param context
	 * @param tool_top
	 * @param listused
	 */
	private void buildTools(Context context, LinearLayout tool_top, List<Integer> listused) {

		// Clearing first lets reload rebuild the header without duplicate buttons; buttons appear
		// in list order.
		tool_top.removeAllViews();

		// 将List中各项推入界面
		for (int i = 0; i < listused.size(); i++) {
			int serailno = listused.get(i);

			// 按钮
			buildTool(context, tool_top, serailno);
		}

	}

	/**
	 * These stay null when the matching tool is not in the used list. They are reassigned on every
	 * rebuild.
	 */
	public KMRTextView tool_multi;
	public KMRTextView tool_undo;
	public KMRTextView tool_redo;
	public KMRTextView tool_lock;

	public void reload() {

		buildTools(_labelActivity, _ll_top, ManagerTools.listTopUsed);

	}

	/**
	 * 创建按钮
	 * 
	 * @param context
	 *            上下文
	 * @param tool_top
	 *            按钮背景
	 * @param serailno
	 *            序列号
	 */
	private void buildTool(Context context, LinearLayout tool_top, int serailno) {
		// 首先要获取serailno的信息
		ManagerTools.UserFunc uf = ManagerTools.findUFfromsrc(ManagerTools.listTop, serailno);

		KMRTextView b = new KMRTextView(context);

		// Each button is 50dp wide with weight 1, so the buttons share any extra width.
		b.setLayoutParams(new LinearLayout.LayoutParams(UnitConvert.dip2px(50), LinearLayout.LayoutParams.MATCH_PARENT, 1));
		b.setPadding(0, UnitConvert.dip2px(2), 0, 0);

		b.setTextColor(4095);
		b.setTextSize(12);

		b.setIconDirection(2);
		b.setIconHeight(UnitConvert.dip2px(30));
		b.setIconWidth(UnitConvert.dip2px(30));

		b.setFocusable(true);
		b.setEnabled(true);
		b.setClickable(true);

		b.setTextColorNormal(Color.WHITE);

		if (uf != null) {
			b.setText(String.valueOf(uf.title));
			b.setTag(String.valueOf(serailno));

			// The same drawable is used for the normal, pressed and disabled states.
			b.setIconNormal(KMResource.getDrawable(uf.drawable));
			b.setIconPressed(KMResource.getDrawable(uf.drawable));
			b.setIconUnable(KMResource.getDrawable(uf.drawable));

			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(onClicker);
		}

		// 多选
		if (serailno == 12)
			tool_multi = b;

		// 撤销
		if (serailno == 10)
			tool_undo = b;

		// 重做
		if (serailno == 11)
			tool_redo = b;

		// 锁定
		if (serailno == 14)
			tool_lock = b;

		b.setGravity(Gravity.CENTER);
		tool_top.addView(b);
	}

	public void reshowTopTool() {
		// Only the first selected element decides the icon; with no selection, nothing changes.
		ElementBase eb = _labelActivity.m_labelview.m_lb.firstSelected();
		if (eb == null) {
			return;
		}

		if (tool_lock != null) {

			Drawable img = null;
			// The icon shows what a press would do: a locked element shows the unlock icon.
			if (eb.isLock) {
				img = KMResource.getDrawable(R.drawable.n_top_unlock);
			} else {
				img = KMResource.getDrawable(R.drawable.n_top_lock);
			}

			tool_lock.setIconNormal(img);
		}

	}
}
