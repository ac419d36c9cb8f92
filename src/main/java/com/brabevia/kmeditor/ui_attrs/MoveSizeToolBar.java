/*
 * Drives the move/size panel, which shifts, resizes or rotates every selected element of the label
 * in the editor view. Ten arrow and size buttons each get two handlers: a click listener for a
 * single step, and a repeat listener that fires every 50 units while the button is held. The
 * rotate button only has the click handler. Both handlers do nothing while the label is locked.
 * Only size and rotate clicks save a snapshot: moves, and all held repeats, just redraw.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.KMLongClickImageView;

import app.element.PrintElement;

public class MoveSizeToolBar extends InflatedPanel {

    @SuppressLint("ClickableViewAccessibility")
    public MoveSizeToolBar(LabelEditActivity activity, LinearLayout layout) {
        super(activity, layout, R.layout.labeledit_bottomtoolmovesize);

        // 长按处理
        KMLongClickImageView moveLeft = layout.findViewById(R.id.move_left);
        KMLongClickImageView moveRight = layout.findViewById(R.id.move_right);
        KMLongClickImageView moveUp = layout.findViewById(R.id.move_up);
        KMLongClickImageView moveDown = layout.findViewById(R.id.move_down);
        KMLongClickImageView sizeDnHorz = layout.findViewById(R.id.sizedn_horz);
        KMLongClickImageView sizeUpHorz = layout.findViewById(R.id.sizeup_horz);
        KMLongClickImageView sizeDnVert = layout.findViewById(R.id.sizedn_vert);
        KMLongClickImageView sizeUpVert = layout.findViewById(R.id.sizeup_vert);
        KMLongClickImageView sizeDnLefttop = layout.findViewById(R.id.sizedn_lefttop);
        KMLongClickImageView sizeUpRightbottom = layout.findViewById(R.id.sizeup_rightbottom);

        // clickListener and longClickListener are field initializers, so they are already set here
        // even though they are declared below the constructor.
        ViewUtil.setOnClickListener(layout, R.id.move_left, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.move_up, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.move_right, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.move_down, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.rotate_element, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.sizeup_horz, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.sizeup_vert, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.sizedn_horz, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.sizedn_vert, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.sizedn_lefttop, clickListener);
        ViewUtil.setOnClickListener(layout, R.id.sizeup_rightbottom, clickListener);

        // The repeat value 50 is the same for every button, so moving and resizing repeat at the
        // same rate.
        moveLeft.setRepeat(longClickListener, 50);
        moveUp.setRepeat(longClickListener, 50);
        moveRight.setRepeat(longClickListener, 50);
        moveDown.setRepeat(longClickListener, 50);
        sizeDnHorz.setRepeat(longClickListener, 50);
        sizeUpHorz.setRepeat(longClickListener, 50);
        sizeDnVert.setRepeat(longClickListener, 50);
        sizeUpVert.setRepeat(longClickListener, 50);
        sizeDnLefttop.setRepeat(longClickListener, 50);
        sizeUpRightbottom.setRepeat(longClickListener, 50);
    }

    /**
     * 长按时调用的事件
     */
    KMLongClickImageView.RepeatListener longClickListener = v -> {
        if (v == null) {
            return;
        }
        double value;
        if (activity.editorView.label.isLocked()) {
            return;
        }
        int id = v.getId();
        // Every selected element gets the same step. Example: holding move_right for 10 ticks
        // moves each one 5 units right, and sizeup_horz calls nudge(4, 0) 10 times.
        for (PrintElement item : activity.editorView.label.elements) {
            if (!item.selected) {
                continue; // 未选中的对象不处理
            }
            switch (id) {
                case R.id.move_left:
                case R.id.move_right:
                case R.id.move_up:
                case R.id.move_down:
                    if (id == R.id.move_left) {
                        // 向左
                        value = item.left;
                        value -= 0.5;
                        item.left = (float) value;
                    } else if (id == R.id.move_right) {
                        // 向右
                        value = item.left;
                        value += 0.5;
                        item.left = (float) value;
                    } else if (id == R.id.move_up) {
                        // 向上
                        value = item.top;
                        value -= 0.5;
                        item.top = (float) value;
                    } else if (id == R.id.move_down) {
                        // 向下
                        value = item.top;
                        value += 0.5;
                        item.top = (float) value;
                    }
                    break;
                case R.id.sizedn_horz:
                    item.nudge(-4f, 0f);
                    break;
                case R.id.sizeup_horz:
                    item.nudge(4f, 0f);
                    break;
                case R.id.sizedn_vert:
                    item.nudge(0f, -4f);
                    break;
                case R.id.sizeup_vert:
                    item.nudge(0f, 4f);
                    break;
                case R.id.sizedn_lefttop:
                    item.nudge(-4f, -4f);
                    break;
                case R.id.sizeup_rightbottom:
                    item.nudge(4f, 4f);
                    break;
            }
            // 重新生成图片
            item.buildBitmap();
        }
        // 刷新显示
        activity.editorView.redrawLabel();
    };

    /**
     * 点击时调用的事件
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the repeat path, a locked label shows a toast and stops the click.
            if (activity.editorView.label.checkLockedWithToast()) {
                return;// 已锁定
            }
            int id = v.getId();
            // needRedraw marks position-only changes. needSave marks size or rotate changes, which
            // also rebuild the bitmap and are saved as a snapshot.
            boolean needRedraw = false, needSave = false;
            for (PrintElement element : activity.editorView.label.elements) {
                if (!element.selected) {
                    continue;
                }
                if (id == R.id.move_left || id == R.id.move_right || id == R.id.move_up || id == R.id.move_down) {
                    if (id == R.id.move_left) {
                        // 向左
                        double value0 = element.left;
                        value0 -= 0.5;
                        element.left = (float) value0;
                    } else if (id == R.id.move_right) {
                        // 向右
                        double value0 = element.left;
                        value0 += 0.5;
                        element.left = (float) value0;
                    } else if (id == R.id.move_up) {
                        // 向上
                        double value0 = element.top;
                        value0 -= 0.5;
                        element.top = (float) value0;
                    } else if (id == R.id.move_down) {
                        // 向下
                        double value0 = element.top;
                        value0 += 0.5;
                        element.top = (float) value0;
                    }
                    // A single click move neither rebuilds the element's bitmap nor saves a
                    // snapshot; it only triggers the redraw below.
                    needRedraw = true;
                }
                if (id == R.id.sizeup_horz || id == R.id.sizedn_horz || id == R.id.sizeup_vert || id == R.id.sizedn_vert || id == R.id.sizedn_lefttop || id == R.id.sizeup_rightbottom) {
                    if (id == R.id.sizedn_horz) {
                        element.nudge(-4f, 0f);
                    } else if (id == R.id.sizeup_horz) {
                        element.nudge(4f, 0f);
                    } else if (id == R.id.sizedn_vert) {
                        element.nudge(0f, -4f);
                    } else if (id == R.id.sizeup_vert) {
                        element.nudge(0f, 4f);
                    } else if (id == R.id.sizedn_lefttop) {
                        element.nudge(-4f, -4f);
                    } else if (id == R.id.sizeup_rightbottom) {
                        element.nudge(4f, 4f);
                    }
                    element.buildBitmap();
                    needSave = true;
                }
                if (id == R.id.rotate_element) {// 翻转
                    // pendingRedraws is reset to 0 on every selected element before it is rotated
                    // and its bitmap rebuilt.
                    element.pendingRedraws = 0;
                    element.rotate();
                    element.buildBitmap();
                    needSave = true;
                }
            }
            // With no element selected, both flags stay false and nothing is redrawn.
            if (needRedraw || needSave) {
                activity.editorView.redrawLabel();
                if (needSave) {
                    activity.editorView.saveSnapshot();
                }
            }
        }
    };

}
