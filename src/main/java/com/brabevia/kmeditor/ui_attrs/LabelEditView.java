/*
 * Edits a Label on a SurfaceView by hit-testing touches against its elements, moving, resizing or
 * panning on drag, and reporting clicks and double clicks to a Handler as messages. redrawLabel
 * paints the label background and every element into an offscreen bitmap. drawView copies a scaled
 * slice of that bitmap, clipped to the screen, onto the surface, then adds dashed boxes and
 * handles around selected elements. The fields selectedElement, selectedCell, touchTarget, moving
 * and changed carry one gesture's state from the down event through the moves to the up event.
 * Each finished edit is stored as an XML snapshot of the whole label in two lists of at most 19
 * entries, which undo and redo walk. The offscreen canvas exists only from surfaceChanged to
 * surfaceDestroyed, and drawing outside that window returns early.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmwidget.KeyboardUtils;

import app.element.CellSpan;
import app.element.CompositeElement;
import app.element.Label;
import app.element.FontElement;
import app.element.LineElement;
import app.element.PrintElement;
import app.element.TableElement;
import app.screen.ScreenUtil;
import app.table.XlsdCodec;
import app.util.Logger;
import app.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("ViewConstructor")
public class LabelEditView extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
    /**
     * Records what the current gesture started on. findElementAt, hitTestTable and onTouchEvent
     * set it, and the move and up handling branch on it; toString gives the short tag used in log
     * lines.
     */
    enum TouchTarget
    {
        ONSPACE("点空"),
        ONELEMENT("元素"),
        ONTABLECELL("单元"),
        ONBORDER("边框"),
        ONHOT("热点");

        private String label;

        TouchTarget(String s) {label=s;}

        @Override
        public String toString()
        {
            return label;
        }
    }

    /**
     * ACTION_POINTER_DOWN switches this to MULTIFINGER and ACTION_POINTER_UP switches it back, so
     * ACTION_MOVE can tell a pinch from a drag.
     */
    enum FingerMode
    {
        NONE,
        SINGLEFINGER,
        MULTIFINGER
    }

    enum TouchAction
    {
        ONCLICK,
        ONRECLICK,
        ONDBLCLICK
    }
    public static final Logger logger = Logger.getLogger("**");

    public Label label;
    /**
     * Position of the latest ACTION_DOWN, truncated to whole pixels. Drag distances for the
     * threshold and for panning are measured from it, and click messages carry it in arg1 and
     * arg2.
     */
    PointF lastTouchPoint =new PointF();
    /**
     * downX and downY anchor the next move step, and moveSelected advances them after each step so
     * every ACTION_MOVE applies only its increment. pinchScale holds the finger spacing at the
     * second pointer's down, or 1.0 outside a pinch.
     */
    float downX=0,downY=0;float pinchScale=1.0f;
    /**
     * Offscreen image in page-reference pixels, 200 px larger than the label in each direction. It
     * is null until surfaceChanged and again after surfaceDestroyed.
     */
    public Bitmap canvasBitmap;
    private Canvas canvas;
    FingerMode touchMode= FingerMode.SINGLEFINGER;

    TouchTarget touchTarget;

    /**
     * Held by redrawLabel while it repaints the offscreen canvas.
     */
    private Lock drawLock = new ReentrantLock();
    private boolean running = false;
    private Activity myContext;
    private SurfaceHolder holder;
    /**
     * The handle images are static, so every instance shares them once they are decoded.
     */
    protected static Bitmap handleBitmap;
    protected static Bitmap horizontalHandleBitmap;
    protected static Bitmap verticalHandleBitmap;
    protected static Bitmap spareHandleBitmap;
    public EditText editText;
    public boolean editing;
    /**
     * The table cell hit by the latest down event; findElementAt clears it first, so it never
     * outlives a new touch.
     */
    private CellSpan selectedCell;
    /**
     * The element that commitEdit writes to. For tables, editColumn and editRow pick the cell.
     */
    private FontElement editingElement;
    private int editRow;
    private int editColumn;
    /**
     * saveSnapshot appends to redoStack, so its top entry is the current state. undo moves entries
     * from redoStack to undoStack, and redo moves them back; both lists are kept to 19 entries by
     * dropping the oldest.
     */
    public List<String> undoStack;
    public List<String> redoStack;
    private View undoButton;
    private View redoButton;
    private boolean readOnly;
    public boolean multiSelect;//多选模式
    public boolean scanMode;//桌面扫码模式
    /**
     * While this is true, drawView(false) returns at once. setlabel and surfaceDestroyed set it,
     * and rebuildCanvas and insertElement clear it.
     */
    public boolean needsFullRedraw;
    private Handler handler;
    private PrintElement selectedElement;
    /**
     * Becomes true once a single-finger drag passes the threshold. handleTouchUp uses it to end a
     * drag without also sending a click.
     */
    boolean moving;

    /**
     * With readOnly set, hit testing, moving, resizing, snapshots, undo and redo all return early.
     * The callback lets the surface lifecycle create and drop the canvas, and setlabel sets
     * needsFullRedraw, so nothing is posted before rebuildCanvas runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    public LabelEditView(Activity context, Label label, boolean readOnly)
    {
        super(context);
        logger.error("LabelEditView");
        myContext = context;
        this.readOnly=readOnly;
        holder = getHolder();
        holder.addCallback(this);
        loadHandleBitmaps(context);
        setlabel(label);
    }

    /**
     * Distance between the first two pointers, returning 1.0 when there is no second pointer.
     * Pointers at (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        if (event.findPointerIndex(1) < 0) return 1.0f;
        float x = event.getX();
        float y = event.getY();
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        return (float) Math.sqrt(Math.pow(x - x2, 2) + Math.pow(y - y2, 2));
    }
    /**
     * Ends a gesture and always returns true. A finished drag saves a snapshot only if something
     * really moved, a tap on empty space sends EDITVIEW_CLICKNULL, and a tap on an element sends
     * EDITVIEW_DBLCLICK if findElementAt marked it checked, or EDITVIEW_CLICK otherwise.
     */
    private boolean handleTouchUp(MotionEvent event) {
        String act="UP("+event.getX()+","+event.getY()+")ON"+touchTarget.toString();
        if (selectedElement != null) {
            act+=selectedElement.elementId;
            if (selectedCell!=null){
                act+="("+ selectedCell.col+","+ selectedCell.row+")";
            }
            act+=":"+ (selectedElement.checked?"双击":"单击")+")";
        }
        logger.error(act);
        // Checked before any click handling, so a drag never also reports a click.
        if (moving) {
            moving=false;
            if (changed) {
                changed=false;
                saveSnapshot();
                logger.error("END_ELSIZEMOVE");
            } else {
                logger.error("END_LBSIZEMOVE");
            }
            return true;
        }
        // hitTestTable also sets ONSPACE when a primary cell in multi-select mode is tapped again
        // after the double-click window, so that case reports an empty click too.
        if (touchTarget==TouchTarget.ONSPACE) {
            Message m=new Message();
            m.what = KMConfig.EDITVIEW_CLICKNULL;
            if (handler != null) handler.sendMessage(m);
            return true;
        }
        // In multi-select mode, a tap on an element resets every element flagged checked or
        // edited. drawView(true) then paints even while needsFullRedraw is set.
        if (multiSelect){
            if (touchTarget==TouchTarget.ONELEMENT) {
                for (PrintElement el : label.elements) {
                    if (el.checked||el.edited) {
                        el.reset();
                    }
                }
            }else if(touchTarget==TouchTarget.ONTABLECELL){
            }
            drawView(true);
            if(selectedElement!=null&&selectedElement.selected&&handler!=null) {
                Message m=new Message();
                // The message type follows the checked flag set by the double-click timing in
                // findElementAt; arg1 and arg2 carry the down point.
                m.what = selectedElement.checked ? KMConfig.EDITVIEW_DBLCLICK : KMConfig.EDITVIEW_CLICK;
                m.obj = selectedElement;
                m.arg1=(int)lastTouchPoint.x;
                m.arg2=(int)lastTouchPoint.y;
                logger.error("ClickOn:" + selectedElement.elementId);
                handler.sendMessage(m);
            }
            return true;
        }
        if (selectedElement != null) {
            if (handler != null) {//模拟单击或者双击
                logger.error("ON("+selectedElement.elementId+":"
                        + (selectedElement.checked?"双击":"单击")+")");
                Message m=new Message();
                m.what = selectedElement.checked ? KMConfig.EDITVIEW_DBLCLICK : KMConfig.EDITVIEW_CLICK;
                m.obj = selectedElement;
                m.arg1=(int)lastTouchPoint.x;
                m.arg2=(int)lastTouchPoint.y;
                logger.error("ClickOn:" + selectedElement.elementId);
                handler.sendMessage(m);
            }
        }
        return true;
    }
    /**
     * Walks the elements from last to first, so the element drawn on top wins, and grows each box
     * by 0.5 mm of tolerance. If 0.5 mm were 3 px, an element spanning x 10 to 50 would catch
     * touches from 7 to 53. The first hit sets touchTarget and the click flags, then is brought to
     * front. A miss on a selected element may still hit its border handles or deselect it.
     */
    PrintElement findElementAt(PointF pointF) {
        // Returns before clearing the fields, so a read-only view keeps its previous selection.
        if (readOnly)return null;
        selectedElement=null;
        selectedCell =null;
        int i = label.elements.size();
        float tolerance = ScreenUtil.mmToPx(0.5f);
        while (i-- > 0) {
            PrintElement el = label.elements.get(i);
            RectF rect=new RectF(el.getLeft()-tolerance, el.getTop()-tolerance,
                    el.getRight()+tolerance,  el.getBottom()+tolerance);
            if (rect.contains(pointF.x, pointF.y)) {
                selectedElement = el;
                downX=lastTouchPoint.x;
                downY=lastTouchPoint.y;
                touchTarget=TouchTarget.ONELEMENT;
                // pendingRedraws also carries the border-hit code (0x02 for the right edge, 0x01
                // for the bottom edge, read by resizeSelected). Zeroing it on a body hit makes the
                // drag move the element rather than resize it.
                el.pendingRedraws=0;
                // A table, line or composite that is enabled but not yet selected falls through to
                // plain selection. Once it is selected, a sub-hit returns early and skips the
                // click timing below.
                switch (el.type) {
                    case TABLE://其内部会进一步选中单元
                        Logger.logPlain("是表元素，继续选择单元");
                        if (el.enabled && !el.selected) {
                            break;
                        }
                        if (hitTestTable(el, pointF) != null) return selectedElement;
                        break;
                    case LINE://线段选中的是其中一个点
                        if (el.enabled && !el.selected) {
                            break;
                        }
                        if (hitTestLine(el, pointF) != null) return selectedElement;
                        break;
                    case COMPOSITE:
                        if (el.enabled && !el.selected) {
                            break;
                        }
                        if (hitTestComposite(el, pointF) != null) return selectedElement;
                        break;
                    default:
                        break;
                }

                    // The first tap selects the element and stamps the time. A tap within 1000 ms
                    // sets checked, which is a double click. A later tap sets edited and restamps.
                    // Selected at t=5000, a tap at 5600 gives dt 600 and checked, while a tap at
                    // 6500 gives edited. The double-click path does not restamp, so a third tap at
                    // 5900 is another double click.
                    if (!selectedElement.selected){
                        selectedElement.timestamp=System.currentTimeMillis();
                        selectedElement.selected=true;
                        selectedElement.dirty=true;
                        selectedElement.checked=false;
                        selectedElement.edited=false;
                        changed=false;
                        TouchAction action=TouchAction.ONCLICK;
                    }else{
                        long sec=System.currentTimeMillis();
                        long dt=sec- selectedElement.timestamp;
                        logger.error("DT="+dt);
                        if (dt<1000){
                            selectedElement.checked=true;
                            selectedElement.edited=false;
                            changed=false;
                            moving=false;
                            TouchAction action=TouchAction.ONDBLCLICK;
                        }else{
                            TouchAction action=TouchAction.ONRECLICK;
                            selectedElement.edited=true;
                            selectedElement.checked=false;
                            selectedElement.timestamp=sec;
                            selectedElement.dirty=true;
                            changed=false;
                        }
                    }
                // Stops at the first element hit, so elements beneath it are never examined.
                break;
            }else if (el.selected){//否则看是否在辅助框上
                el.pendingRedraws=el.hitTest(pointF);
                if (el.pendingRedraws>0){
                    touchTarget=TouchTarget.ONBORDER;
                    selectedElement=el;
                    selectedElement.checked=false;
                    break;
                }else{
                    el.checked=false;
                    el.dirty=false;
                    if (!moving&&!multiSelect) {
                        el.reset();
                        requestRedraw();
                    }
                }
            }
        }
       // Only the plain-selection path reaches this point; the sub-hit paths have already
       // returned, and hitTestTable brings the table to front itself.
       if (selectedElement!=null)
           label.bringToFront(selectedElement,multiSelect);

         return selectedElement;
    }
    /**
     * The first tap on a non-primary cell makes it primary, clearing the other cells unless in
     * multi-select mode. A second tap within 1000 ms of the table's timestamp is a double click. A
     * later tap toggles the cell off in multi-select mode, or counts as a re-click otherwise. A
     * touch that misses every cell clears cell selection unless in multi-select mode, and returns
     * null so the caller falls back to plain element handling.
     */
    private PrintElement hitTestTable(PrintElement el, PointF pointF) {
        TableElement table = (TableElement) el;
        CellSpan cell = table.findCellAt(pointF.x, pointF.y);
        if (cell != null) {
            // Clears selection on every other element in the table's context before this cell is
            // handled.
            table.elementContext.clearSelectionExcept(table);
            selectedCell = cell;
            touchTarget=TouchTarget.ONTABLECELL;
            logger.error("在单元"+cell.toString());
            if (!cell.isPrimary) {
                if (!multiSelect) table.cells.clearSelection();
                cell.isPrimary= true;
                logger.error("选中单元"+cell.toString());
                selectedElement.selected=true;
                selectedElement.dirty=true;
                changed=false;
                TouchAction action=TouchAction.ONCLICK;
                selectedElement.checked=false;
                selectedElement.timestamp=System.currentTimeMillis();
            }else{
                long sec=System.currentTimeMillis();
                long dt=sec- selectedElement.timestamp;
                logger.error("DT="+dt+","+sec);
                if (dt<1000){
                    selectedElement.checked=true;
                    changed=false;
                    moving=false;
                    TouchAction action=TouchAction.ONDBLCLICK;
                }else{
                    if (multiSelect) {//如果不是双击编辑，就是重点元素
                        Logger.logPlain("## 多选，重点单元!!!");
                        touchTarget=TouchTarget.ONSPACE;
                        selectedCell.isPrimary=false;
                        table.checked=false;
                        redrawLabel();
                    }else{
                        TouchAction action=TouchAction.ONRECLICK;
                        selectedElement.checked=false;
                        selectedElement.timestamp=sec;
                        selectedElement.dirty=true;
                        changed=false;
                    }
                }

            }
            label.bringToFront(selectedElement,multiSelect);
            return table;
        } else if (!multiSelect) {
            table.cells.clearSelection();
        }
        return null;
    }
    /**
     * Matches only when the touch point equals one of the line's points exactly. Otherwise it
     * returns null and the caller treats the line as a plain element.
     */
    private PrintElement hitTestLine(PrintElement el, PointF pointF) {
        LineElement line = (LineElement) el;
        if (line.selected&& line.points != null) {
            for (int j = 0; j < line.points.size(); j++) {
                if (pointF.equals(line.points.get(j))) return line;
            }
        }
        return null;
    }
    /**
     * Resolves each member id through the context, skips ids that do not resolve, and returns the
     * first member whose box, grown by 1 px, contains the point.
     */
    private PrintElement hitTestComposite(PrintElement el, PointF pointF) {
        CompositeElement comp = (CompositeElement) el;
        if (comp.selected&&comp.memberIds!=null){
            for (String mid : comp.memberIds) {
                PrintElement member = comp.elementContext.findBottomElement(mid);
                if (member!=null) {
                    RectF rect = new RectF(member.getLeft() - 1, member.getTop() - 1,
                            member.getRight() + 1, member.getBottom() + 1);
                    if (rect.contains(pointF.x, pointF.y)) {
                        return member;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The snapshot is taken after the element is added, so the history includes it. Clearing
     * needsFullRedraw lets requestRedraw post the new frame at once.
     */
    public void insertElement(PrintElement el) {
        if (el != null) {
            label.refreshElements();
            label.addElement( el);
            saveSnapshot();
            el.selected=true;
            el.dirty=true;
            el.pendingRedraws=0;
            el.buildBitmap();
            needsFullRedraw = false;
            requestRedraw();
        }
    }
    /**
     * Serializes the whole label and appends it to redoStack, first dropping the oldest entry when
     * 19 are held, so at the 20th save index 0 goes and the count stays 19. Clearing undoStack
     * discards stepped-back states after a new edit, so redo is disabled.
     */
    public void saveSnapshot(){
        if (readOnly) return;
        if (redoStack==null) redoStack=new ArrayList<>();
        String xml= XlsdCodec.toXmlString(label);
        if (redoStack.size()>=19)redoStack.remove(0);

        redoStack.add(xml);
        if (undoStack!=null) undoStack.clear();
        if (redoButton!=null) redoButton.setEnabled(false);
        label.layoutDone=true;

        if (undoButton!=null) undoButton.setEnabled(true);
    }
    /**
     * Moves the newest entry of undoStack back onto redoStack and shows it, so it reverses one
     * undo() step.
     */
    public void redo() {
        if (readOnly) return;
        // Nothing has been stepped back, so there is nothing to reapply.
        if (undoStack == null||undoStack.size()<=0) return;

        String snapshot = undoStack.get(undoStack.size()-1);
        redoStack.add(snapshot);
        undoStack.remove(undoStack.size()-1);
        if (undoStack.size()<=0&&redoButton!=null){
            redoButton.setEnabled(false);
        }
        if (redoStack.size()>0&&undoButton!=null){
            undoButton.setEnabled(true);
        }
        // The restored label keeps the current zoom instead of the scale stored in the snapshot.
        Label ll = XlsdCodec.fromXmlString(snapshot);
        if (ll != null){ll.setScale(label.scale);}
        this.label=ll;
        redrawLabel();
        Message m=new Message();
        m.what = KMConfig.EDITVIEW_UPDATE;
        if (handler != null) handler.sendMessage(m);
    }

    /**
     * Moves the current state, the top of redoStack, onto undoStack and rebuilds the label from
     * the new top. With redoStack [A,B,C], C moves to undoStack and the label is rebuilt from B.
     * If no entry is left, the label stays as it is.
     */
    public void undo() {
        if (readOnly) return;
        if (redoStack == null||redoStack.size()<=0) return;
        if (undoStack==null) undoStack=new ArrayList<>();
        if (undoStack.size()>=19)undoStack.remove(0);
        String snapshot = redoStack.get(redoStack.size() - 1);
        undoStack.add(snapshot);
        if (redoButton != null) redoButton.setEnabled(true);
        redoStack.remove(redoStack.size()-1);
        // When at most one entry is left, it is the baseline with nothing before it, so undo is
        // disabled.
        if (redoStack.size()<=1&&undoButton!=null){
            undoButton.setEnabled(false);
        }
        if (redoStack.size()>0){
            Label ll = XlsdCodec.fromXmlString(redoStack.get(redoStack.size()-1));
            if (ll != null){
                ll.setScale(label.scale);
                this.label=ll;
                redrawLabel();
                Message m=new Message();
                m.what = KMConfig.EDITVIEW_UPDATE;
                if (handler != null) handler.sendMessage(m);
            }
        }

    }

    // 辅助框中一般图片
    private void loadHandleBitmaps(Context ctx) {
        if (handleBitmap == null) {
            handleBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pull);
        }
        if (verticalHandleBitmap == null) {
            verticalHandleBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pullv);
        }
        if (horizontalHandleBitmap == null) {
            horizontalHandleBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pullh);
        }
        if (spareHandleBitmap == null) {
            spareHandleBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pull);
        }

    }

    /**
     * checkLockedWithToast returning true stops the move. Every unlocked selected element that is
     * dirty, or every selected element in multi-select mode, moves by the same screen delta
     * converted to design units: downX 100 and a touch at 112 give 12 px. The move event and
     * redraw follow only when changed is set.
     */
    void moveSelected(MotionEvent event) {
        if (readOnly) return;
        if (label.checkLockedWithToast())return;
        float curX = event.getX();
        float curY = event.getY();
        float dx = curX - downX;
        float dy = curY - downY;
        for (PrintElement element :label.elements) {
            if (element != null&&!element.isLock && element.selected&& ( element.dirty||multiSelect )) {
                element.left += element.toDesignUnits(dx);
                element.top += element.toDesignUnits(dy);
                float sx =ScreenUtil.mmToPx( 5);
                float sy = sx;
                float scale=label.scale;
                if ( (float)canvasBitmap.getWidth() / sx < scale) scale = (float)canvasBitmap.getWidth() / sx;
                if ( (float)canvasBitmap.getHeight() / sy < scale) scale = (float)canvasBitmap.getHeight() / sy;
                changed=true;
            }
            downX=curX;
            downY=curY;
        }
        if (changed){
            if (handler != null) handler.sendEmptyMessage(KMConfig.EDITVIEW_MOVEORSIZE);

            redrawLabel();
        }

    }
    /**
     * Bit 0x02 of pendingRedraws lets the width follow the finger and bit 0x01 the height, each
     * measured from the current edge. A right edge at 200 and a finger at 215 give dx 15 to nudge.
     * Since the delta comes from the edge and not the last event, steps do not pile up.
     */
    void resizeSelected(MotionEvent event) {
        if (readOnly) return;
        if (label.checkLockedWithToast())return;
        float curX = event.getX();
        float curY = event.getY();
        boolean resized=false;
        for (PrintElement element : label.elements) {
            if ((element != null)&&element.selected&& (element.pendingRedraws>0||multiSelect)) {
                float dx=0,dy=0;//根据拖动的方向，左右只改变宽度，上下只改变高度
                //右边
                if ((element.pendingRedraws&0x02)!=0)
                    dx = curX - element.getRight();
                if ((element.pendingRedraws&0x01)!=0)
                    dy = curY - element.getBottom();

                element.nudge(dx,dy);
                logger.error( "RESIZE="+element.getScreenHeight()+","+element.getScreenWidth());
                changed=true;
                resized=true;
            }
        }
        if (resized){
            if (handler != null) handler.sendEmptyMessage(KMConfig.EDITVIEW_MOVEORSIZE);
           redrawLabel();
        }
    }

    /**
     * Pans by adding the offsets, truncated to int, to the parent's left and top padding, and
     * resets the right and bottom padding to 0. The parent must be a RelativeLayout.
     */
    public void scrollParent(float dx, float dy) {
        RelativeLayout rl = (RelativeLayout) getParent();
        if (rl != null) {
            int px = rl.getPaddingLeft();
            px += (int) dx;
            int py = rl.getPaddingTop();
            py += (int) dy;
            rl.setPadding(px, py, 0, 0);
            logger.error("MOVE V:" + px+","+py+"...."+dx+","+dy);
        }
    }

    /**
     * The reference DPI is set to the label's page DPI before the millimetre conversion, so the
     * canvas is sized in page pixels. Clearing needsFullRedraw allows posting again, and all=true
     * rebuilds every element bitmap first.
     */
    public void rebuildCanvas(boolean all) {
        ScreenUtil.setReferenceDpi(label.pageDpi);
        canvasBitmap = Bitmap.createBitmap(ScreenUtil.mmToPxRef(label.getWidth()) +200, ScreenUtil.mmToPxRef(label.getHeight())+200, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(canvasBitmap);
        needsFullRedraw = false;
        if (all)refreshAllElements();
        else redrawLabel();
    }

    /**
     * needsRedraw makes redrawLabel re-render the cached background.
     */
    private void refreshAllElements() {
        label.needsRedraw = true; // 标记整体需重绘
        for (PrintElement element : label.elements) element.buildBitmap();
        redrawLabel();
    }

    /**
     * The action is masked so that secondary pointer events reach their own cases. Every case
     * returns true so the view keeps receiving the gesture, and ACTION_DOWN stops the parent from
     * intercepting it.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastTouchPoint.x = (int) event.getX();
                lastTouchPoint.y = (int) event.getY();
                if (findElementAt(lastTouchPoint) == null) {
                    touchMode = FingerMode.SINGLEFINGER;
                    touchTarget = TouchTarget.ONSPACE;
                    TouchAction action = TouchAction.ONCLICK;
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    requestRedraw();
                }
                return true;
            case MotionEvent.ACTION_UP:
                return handleTouchUp(event);
            case MotionEvent.ACTION_MOVE:
                switch (touchMode) {
                    case MULTIFINGER: {
                        logger.error("MOVE:" + event.getX() + "," + event.getY());
                        getParent().requestDisallowInterceptTouchEvent(true);
                        float scale = spacing(event) / pinchScale;
                        logger.error("SCV=" + String.valueOf(scale));
                        return true;
                    }
                    // threshold is label.scaleValue(1.0f). A border drag resizes on every event
                    // with no threshold, a drag on empty space pans the parent if
                    // AppConfig.canDragView, and a drag on an element or cell moves it only once
                    // moving is set.
                    case SINGLEFINGER: {
                        // 超过阈值才算拖动
                        float threshold = label.scaleValue(1.0f);
                        float dx = event.getX() - lastTouchPoint.x;
                        float dy = event.getY() - lastTouchPoint.y;
                        if ((dx < -threshold || dx > threshold || dy < -threshold || dy > threshold) && !moving) {
                            moving = true;
                        }
                        if (touchTarget != TouchTarget.ONELEMENT && touchTarget != TouchTarget.ONTABLECELL) {
                            if (touchTarget == TouchTarget.ONBORDER) {
                                logger.error("SIZE E:" + dx + "," + dy + "===" + event.getX() + "---" + lastTouchPoint.x);
                                resizeSelected(event);
                                return true;
                            }
                            if (AppConfig.canDragView) {
                                scrollParent(dx, dy);
                            }
                            return true;
                        }
                        if (!moving) return true;
                        logger.error("MOVE E:" + dx + "," + dy);
                        moveSelected(event);
                        return true;
                    }
                    default:
                        logger.error("非法移动" + touchMode);
                        return true;
                }
            // The finger spacing at the second pointer's down becomes the pinch baseline.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = FingerMode.MULTIFINGER;
                pinchScale = spacing(event);
                logger.error("SCS=" + pinchScale);
                return true;
            // Zoom is applied only here, as the spacing ratio minus 1. A baseline of 200 and a
            // spacing of 300 give 1.5, so applyZoom(0.5).
            case MotionEvent.ACTION_POINTER_UP: {
                touchMode = FingerMode.SINGLEFINGER;
                float scale = spacing(event) / pinchScale;
                logger.error("SCE=" + scale);
                if (myContext != null && myContext instanceof LabelEditActivity) {
                    ((LabelEditActivity) myContext).applyZoom(scale - 1.0f);
                }
                pinchScale = 1.0f;
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Does nothing without a canvas. Under the lock it clears to transparent, re-renders the
     * background if it has no cache or needsRedraw is set, then draws elements in list order, the
     * reverse of findElementAt's scan. Selected tables get their cell highlights underneath before
     * the element draws. The screen post happens after the lock is released.
     */
    public void redrawLabel() {
        logger.error("reshowLabel");
        if (canvas == null) {
            Logger.logTrace("##","labelCanvas = NULL");
            return;
        }
        drawLock.lock();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 透明背景
        // 检查主背景缓存
        if (label.cachedBitmap == null || label.needsRedraw) {
            label.renderBackground();
        }
        canvas.drawBitmap(label.cachedBitmap,0, 0, null);

        List<PrintElement> elements = label.elements;
        for (int i = 0, size = elements.size(); i < size; i++) {
            PrintElement element = elements.get(i);
            if (element.selected&&element.type == PrintElement.ElementType2.TABLE)
                ((TableElement) element).drawCellHighlights( canvas);
            element.draw( canvas);
        }
        drawLock.unlock();
        requestRedraw();
    }

    /**
     * A draw that honours needsFullRedraw.
     */
    public void requestRedraw() {
        drawView(false);
    }

    /**
     * Posts frames one after another for as long as running stays true.
     */
    @Override
    public void run() {
        while (running) {
            requestRedraw();
        }
    }

    /**
     * finalScale converts page pixels to screen pixels: scale 1, densityDpi 480 and pageDpi 240
     * give 2. The output is clipped to the screen, then divided back to a source size. A 1000 px
     * canvas scales to 2000, is clipped to a 1080 px screen, and 540 source px are used.
     * Exceptions are printed, and the canvas is posted in finally only if it was locked.
     */
    public void drawView(boolean ignoreFullRedraw) {
        if (needsFullRedraw&&!ignoreFullRedraw) return;
        Stopwatch.markTime();
        logger.error("reshowView");
        Canvas labelCanvas = null;
        try {
            labelCanvas = holder.lockCanvas();
            // lockCanvas gives null when the surface is not ready; the finally block then skips
            // the unlock.
            if (labelCanvas == null) return;

            // 清空画布
            labelCanvas.drawColor(0xFF3C3F4C);
            //先把底图画上去
            Matrix matrix = new Matrix();
            float finalScale = label.scale * ScreenUtil.densityDpi / label.pageDpi;
            matrix.setScale(finalScale, finalScale);
            int bmpWidth =(int)( (float)canvasBitmap.getWidth()*finalScale);
            int bmpHeight =(int)((float)canvasBitmap.getHeight()*finalScale);
            // 可见区域的小尺寸
            bmpWidth = Math.min(bmpWidth , ScreenUtil.screenWidth);
            bmpHeight = Math.min(bmpHeight, ScreenUtil.screenHeight);
            Bitmap scaledBitmap = Bitmap.createBitmap(
                    canvasBitmap,
                    0, 0,
                    (int) (bmpWidth /finalScale),
                    (int) (bmpHeight /finalScale),
                    matrix,
                    true
            );
            // 绘制缩放后的位图
            labelCanvas.drawBitmap(scaledBitmap, 0, 0, null);
            scaledBitmap.recycle();

            // 遍历元素并绘制选中框
            List<PrintElement> elements = label.elements;
            for (int i = 0, size = elements.size(); i < size; i++) {
                PrintElement element = elements.get(i);
                    if (element.selected) {
                        Paint borderPaint = new Paint();
                        borderPaint.setAntiAlias(true);
                        borderPaint.setColor(Color.RED);
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setStrokeWidth(1);
                        borderPaint.setPathEffect(new DashPathEffect(new float[]{20, 10, 5, 10}, 1));
                        float left = element.getLeft() - 2, right = element.getRight() + 2;
                        float top = element.getTop() - 2, bottom = element.getBottom() + 2;
                        labelCanvas.drawRect(left, top,right, bottom, borderPaint);
                        // Locked elements get only the dashed box. One-dimensional barcodes get 20
                        // px handles at the middle of the right and bottom edges, and other types
                        // get a single 20 px handle centred on the box's bottom-right corner.
                        if (!element.isLock) {
                            if (element.type == PrintElement.ElementType2.BARCODE1D) {
                                RectF rightRect = new RectF(element.getRight() - 5, element.getTop() + ((element.getBottom() - element.getTop()) / 2) - 10,
                                        element.getRight() + 15, element.getTop() + ((element.getBottom() - element.getTop()) / 2) + 10);
                                RectF bottomRect = new RectF(element.getLeft() + ((element.getRight() - element.getLeft()) / 2) - 10, element.getBottom() - 5,
                                        element.getLeft() + ((element.getRight() - element.getLeft()) / 2) + 10, element.getBottom() + 15);
                                labelCanvas.drawBitmap(horizontalHandleBitmap, new Rect(0, 0, horizontalHandleBitmap.getWidth(), horizontalHandleBitmap.getHeight()), rightRect, null);
                                labelCanvas.drawBitmap(verticalHandleBitmap, new Rect(0, 0, verticalHandleBitmap.getWidth(), verticalHandleBitmap.getHeight()), bottomRect, null);

                            } else {
                                float offset = 10.0f;
                                RectF rightRect = new RectF(right - offset, bottom - offset, right + offset, bottom + offset);
                                labelCanvas.drawBitmap(handleBitmap, new Rect(0, 0, handleBitmap.getWidth(), handleBitmap.getHeight()), rightRect, null);
                            }
                            if (element.type ==  PrintElement.ElementType2.LINE) {
                                LineElement line = (LineElement) element;
                                if (line.points != null) {
                                    line.points.size();
                                }
                            }
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (labelCanvas != null) holder.unlockCanvasAndPost(labelCanvas);
            logger.error("完成重画"+Stopwatch.elapsedSinceMark());
        }
    }

    public void setAttrEdit(boolean on){
    }

    /**
     * All sends check for null, so the view works without a handler; it just sends no click,
     * update or move messages.
     */
    public void setHandler(Handler handler) {
        this.handler=handler;
    }

    /**
     * Resets the gesture anchors and blocks drawing until rebuildCanvas runs. It does not build
     * the canvas itself.
     */
    public void setlabel(Label label) {
        this.label=label;
        downX=0;
        downY=0;
        lastTouchPoint =new PointF();
        touchMode = FingerMode.SINGLEFINGER;
        needsFullRedraw = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        rebuildCanvas(false);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        running=true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        logger.error("编辑窗隐藏：surfaceDestroyed");
        needsFullRedraw=true;
        canvasBitmap=null;
        canvas=null;
    }

    /**
     * Resets both histories and records the current label as the baseline snapshot; saveSnapshot
     * then enables the undo button.
     */
    public void setUndoRedoButtons(View undo, View redo) {
        undoButton = undo;
        redoButton = redo;
        redoStack=new ArrayList<>();
        undoStack=new ArrayList<>();
        if (undoButton!=null) undoButton.setEnabled(false);
        if (redoButton!=null) redoButton.setEnabled(false);
        saveSnapshot();
    }

    /**
     * Set by moveSelected and resizeSelected, and cleared by each new click. handleTouchUp saves a
     * snapshot at the end of a drag only when it is set.
     */
    boolean changed;

    public void dismissEditing() {
        logger.error("要求关闭键盘及属性框");
        setAttrEdit(false);
        KeyboardUtils.hidekeyboard(this.getContext());
        commitEdit();
    }

    /**
     * Acts only while editText is visible. An empty entry is replaced by a fixed placeholder text.
     * A table stores the text in the cell at (editColumn, editRow) and returns without clearing
     * editingElement or editing. Other elements take it as content, and SERIAL data also copies it
     * into serialPos. Both paths re-evaluate the element, rebuild its bitmap and redraw.
     */
    public void commitEdit() {
        if (editText != null && editText.getVisibility() == VISIBLE) {
            KeyboardUtils.hidekeyboard(editText);
            editText.setVisibility(INVISIBLE);
            if (editingElement == null) return;
            String newText = editText.getText().toString();
            if (TextUtils.isEmpty(newText)) {
                newText = "双击编辑文本";
            }
            if (editingElement.type == PrintElement.ElementType2.TABLE) {
                TableElement table = (TableElement) (PrintElement) editingElement;
                table.setCellText(editColumn,editRow, newText);
                editingElement.evaluate(null, 0);
                logger.error("完成1:" + editingElement.content);
                editingElement.buildBitmap();
                redrawLabel();
                return;
            } else {
                editingElement.content = newText;
                switch ( editingElement.dataType){
                    case SERIAL:editingElement.serialPos =editingElement.content;break;
                    default:break;
                }
                editingElement.evaluate(null, 0);
                logger.error("完成KK:" + editingElement.content);
                editingElement.buildBitmap();
                redrawLabel();
                editingElement = null;
            }
        }
        editing = false;
    }
}
