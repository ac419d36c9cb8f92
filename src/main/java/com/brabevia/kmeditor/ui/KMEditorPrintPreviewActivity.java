/*
 * Print preview screen for the label held in AppState. It renders one data row at a time and
 * composes that render onto a mock paper strip reflecting the printer's rotation, offsets and
 * edge-fixing flags, and it lets the user choose which pages to print. onCreate swaps the label's
 * scale for one derived from the page DPI and keeps the old value, which finishWithResult restores
 * on exit. onResume refreshes the printer, rebuilds the page list and redraws the current page.
 * showPage renders into pageBitmap and then calls renderPreview, while buildPageList fills
 * pageNumbers from the range mode and reports through updatePrinterInfo.
 */
package com.brabevia.kmeditor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.data.PrinterStatusController;
import com.brabevia.kmeditor.property.PropertyArraySelectActivity;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.view.ViewUtil;
import com.brabevia.kmlib.kmwidget.RoundImageView;

import app.screen.ScreenUtil;
import app.util.BitmapUtils;
import app.util.DeviceMemory;
import app.util.StringUtils;
import app.print.progress.PreviewDialog;
import app.printer.engine.PrintEngineImpl;
import app.element.Label;
import app.element.PrintParams;
import app.table.Record;
import app.crypto.PrinterManager;

import java.util.ArrayList;
import java.util.List;

public class KMEditorPrintPreviewActivity extends BaseActivity implements View.OnClickListener {

    private Label labelModel;
    private RoundImageView labelImageView;
    private TextView printerTypeView;
    private TextView printerNameView;
    private TextView propertyView;
    private ScrollView attrScrollView;

    private LinearLayout prevButton;
    private LinearLayout nextButton;

    /**
     * Owned here. When the label has data rows, showPage recycles the previous render before
     * storing a new one.
     */
    private Bitmap pageBitmap;             // 原始渲染图
    /**
     * Replaced on every renderPreview call, which recycles the old one first, and then handed to
     * labelImageView.
     */
    Bitmap previewBitmap;            // 预览合成图（含边框/相纸）
    /**
     * Decoded and resized once, then reused. Its width is the scaled margin from the first
     * renderPreview call that reached it.
     */
    Bitmap lineBitmap;               // 相纸线条图

    /**
     * Zero-based index of the shown row. The page label and the current-page range both use it
     * plus one.
     */
    private int currentPageIndex = 0;

    /**
     * Starts as the row count, or 1 when the label has no data rows.
     */
    private int pageCount;

    ImageView allRangeIcon;
    ImageView currentRangeIcon;
    ImageView customRangeIcon;
    EditText rangeEditText;
    /**
     * Chooses how buildPageList fills pageNumbers; it is changed only through setRangeMode.
     */
    PrinterManager.PageRange rangeMode = PrinterManager.PageRange.PAGEALL;
    /**
     * One-based page numbers to print, cleared and refilled by buildPageList. It can hold
     * duplicates; for example, typing "1,1" gives [1, 1].
     */
    public List<Integer> pageNumbers = new ArrayList<Integer>();
    ImageView printByPageIcon;

    private TextView pageIndexView;

    /**
     * Last printer name passed to selectPrinter, so refreshPrinter reselects only when the name
     * differs.
     */
    private String lastPrinterAddress;
    /**
     * Label scale saved in onCreate before it is replaced for the preview. A value of zero means
     * nothing is restored.
     */
    private float pendingOffset;

    PrinterStatusController printMonitor;

    // ======================== 生命周期 ========================

    @Override
    protected int getLayoutId() {
        return R.layout.kmeditor_activity_printview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText("打印预览");

        initViews();

        printMonitor = new PrinterStatusController(this);
        printMonitor.registerStatusReceiver();

        labelImageView = (RoundImageView) findViewById(R.id.printviewlabelimage);
        pageIndexView = (TextView) this.findViewById(R.id.textPage);

        // Later methods read labelModel without a null check, so the screen relies on AppState
        // holding a label.
        labelModel = AppState.getCurrentLabel();

        if (labelModel != null) {
            labelModel.refreshElements();
            labelModel.hasDataUrl();
            // The old scale must be captured before setScale overwrites it, because
            // finishWithResult puts it back on exit.
            pendingOffset = labelModel.scale;
            labelModel.setScale(ScreenUtil.pxToInch(labelModel.pageDpi));
            pageCount = labelModel.fileStore.getRowCount();
            // With no data rows the label still counts as one page, which showPage draws without a
            // record.
            if (pageCount > 0) {
                String str = "1 / " + pageCount;
                pageIndexView.setText(str);
            }else
                pageCount = 1;
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        printMonitor.unregisterStatusReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishWithResult so the saved scale is restored and RESULT_OK is set,
        // instead of the default cancelled finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: the printer is refreshed first, then the page summary is built with its
        // params, then the current page is re-rendered. On the first resume, refreshPrinter's own
        // renderPreview does nothing because pageBitmap is still null.
        refreshPrinter();
        buildPageList();
        showPage(0);

        PrinterManager.getInstance().bindStatusView(this, null);
        printMonitor.refreshView();
    }

    // ======================== 页面渲染 ========================

    private void showPage(int offset) {
        // offset is relative to currentPageIndex, and 0 re-renders the current page, which the
        // rotate and offset buttons rely on. A label with no rows ignores offset, renders its
        // single page once and reuses pageBitmap afterwards.
        if (labelModel.fileStore.getRowCount() == 0) {
            labelModel.drawElements(null, true, 0);
            if (pageBitmap == null)
                pageBitmap = labelModel.renderImage();
            pageIndexView.setText("1 / 1");
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        } else {
            int pages = labelModel.fileStore.getRowCount();
            int newIndex = currentPageIndex + offset;
            // An out-of-range move returns without changing the index or redrawing. For example,
            // Next on the last of 3 rows gives index 2 + 1 = 3.
            if (newIndex >= pages || newIndex < 0)
                return;

            // Buttons follow the new index: on the first of 3 rows only Next is enabled, and on
            // the last only Prev.
            prevButton.setEnabled(newIndex > 0);
            nextButton.setEnabled(newIndex < pages - 1);

            Record record = labelModel.fileStore.getRow(newIndex);
            // Elements are filled from this row's record before renderImage draws them.
            labelModel.drawElements(record, true, 0);

            if (pageBitmap != null && !pageBitmap.isRecycled()) {
                pageBitmap.recycle();
            }
            pageBitmap = labelModel.renderImage();

            String str = (newIndex + 1) + " / " + pages;
            labelImageView.setVisibility(View.VISIBLE);
            pageIndexView.setText(str);
            currentPageIndex = newIndex;
        }

        //保持视图和实际要打印的图像一致
        renderPreview();
    }

    /**
     * Composes the render onto a fixed 800x1000 canvas. It rotates and scales the render, fills
     * the canvas grey, draws the content shifted by the print offsets, tiles the line strip on the
     * free edges and outlines the unshifted content area in red. It returns quietly when no page
     * has been rendered yet or rotation yields nothing.
     */
    private void renderPreview(){
        if (pageBitmap == null) return;

        PrintParams p = labelModel.printer;
        Bitmap source = BitmapUtils.rotate(pageBitmap, p.rotation);
        if (source == null) return;

        final int PREVIEW_W = 800;
        final int PREVIEW_H = 1000;
        final int PAPER_MARGIN = 40;
        final int PAPER_PADDING = 24;

        // Width the content would need at full size, with margin and padding on both sides. A 1000
        // px render needs 40+24+1000+24+40 = 1128, so zoom = 800/1128 ≈ 0.709; a 400 px render
        // needs 528 and keeps zoom 1. Height is not part of this, so a tall render can extend past
        // the 1000 px canvas.
        int contentVirtualW = PAPER_MARGIN + PAPER_PADDING + source.getWidth() +
                PAPER_PADDING + PAPER_MARGIN;
        float zoom = (contentVirtualW > PREVIEW_W) ? (float) PREVIEW_W / contentVirtualW : 1.0f;

        // Margin, padding and offsets are scaled by the same zoom so they keep their proportion.
        // With zoom ≈ 0.709 the margin becomes 28 and the padding 17 after truncation.
        int paperMargin = (int) (PAPER_MARGIN * zoom);
        int paperPadding = (int) (PAPER_PADDING * zoom);
        int xOffset = (int) (p.offsetX * zoom);
        int yOffset = (int) (p.offsetY * zoom);

        // The unscaled rotated copy is recycled once the scaled one takes its place.
        if (zoom != 1.0f) {
            Bitmap scaled = BitmapUtils.scale(source, zoom);
            source.recycle();
            source = scaled;
        }

        // The previous preview is recycled before reassigning, so repeated renders don't keep old
        // 800x1000 ARGB bitmaps of about 3.2 MB each.
        if (previewBitmap != null && !previewBitmap.isRecycled())
            previewBitmap.recycle();

        previewBitmap = Bitmap.createBitmap(PREVIEW_W, PREVIEW_H,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(previewBitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawColor(Color.GRAY);

        // Built only when missing, so later calls keep this width even if zoom, and with it
        // paperMargin, changes. The decoded original is freed when resize returned a different
        // bitmap.
        if (lineBitmap == null) {
            Bitmap line = BitmapFactory.decodeResource(getResources(),
                    R.drawable.line_not_straight);
            lineBitmap = BitmapUtils.resize(line, paperMargin, -1, Bitmap.Config.ARGB_8888);
            if (lineBitmap != null && line != lineBitmap && !line.isRecycled())
                line.recycle();
        }

        float contentLeft;
        float contentTop;
        float contentRight;
        float contentBottom;

        // 低两位：1=左边固定，2=右边固定，其余情况两边都画相纸线条
        int drawType = p.flags & 3;
        // Flags values 0 and 3 take this branch: the content sits after the left margin and the
        // strip is tiled down both edges. For example, flags 5 gives 5 & 3 = 1, which is left
        // fixed and goes to the last branch.
        if (drawType != 1 && drawType != 2) {
            contentLeft = paperMargin + paperPadding;
            contentTop = paperPadding;
            contentRight = contentLeft + source.getWidth();
            contentBottom = paperPadding + source.getHeight();

            // The offsets move only the drawn content, so the red outline marks where it would sit
            // unshifted.
            canvas.drawBitmap(source, contentLeft + xOffset, contentTop + yOffset, paint);

            int bh = lineBitmap.getHeight();
            int y = 0;
            // Tiles the strip from the top in steps of its own height until the canvas height is
            // covered; the last tile may be clipped.
            while (y < PREVIEW_H) {
                canvas.drawBitmap(lineBitmap, 0, y, paint);
                canvas.drawBitmap(lineBitmap, PREVIEW_W - paperMargin, y, paint);
                y += bh;
            }

            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            // In this branch the outline reaches the right paper edge rather than stopping at the
            // content's right side.
            canvas.drawRect(contentLeft, contentTop,
                    PREVIEW_W - paperMargin - paperPadding, contentBottom, paint);
        } else if (drawType == 2) {
            // Right fixed: the content's right side is aligned to the right margin and padding,
            // and only the right strip is drawn.
            contentRight = PREVIEW_W - paperMargin - paperPadding;
            contentLeft = contentRight - source.getWidth();
            contentTop = paperPadding;
            contentBottom = paperPadding + source.getHeight();

            canvas.drawBitmap(source, contentLeft + xOffset, contentTop + yOffset, paint);

            int bh = lineBitmap.getHeight();
            int y = 0;
            while (y < PREVIEW_H) {
                canvas.drawBitmap(lineBitmap, PREVIEW_W - paperMargin, y, paint);
                y += bh;
            }

            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, paint);
        } else {
            // Left fixed: placement is the same as the default branch, but the strip is drawn on
            // the left edge only.
            contentLeft = paperMargin + paperPadding;
            contentTop = paperPadding;
            contentRight = contentLeft + source.getWidth();
            contentBottom = paperPadding + source.getHeight();

            canvas.drawBitmap(source, contentLeft + xOffset, contentTop + yOffset, paint);

            int bh = lineBitmap.getHeight();
            int y = 0;
            while (y < PREVIEW_H) {
                canvas.drawBitmap(lineBitmap, 0, y, paint);
                y += bh;
            }

            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, paint);
        }

        // The working copy in source is released once it is drawn; only previewBitmap stays on
        // screen.
        source.recycle();
        labelImageView.setMyBitmap(previewBitmap);

        // Memory and process state are logged after every preview build.
        DeviceMemory.logMemory(this);
        DeviceMemory.logProcesses(this);
    }

    // ======================== 控件初始化 ========================

    private void initViews() {
        // These lookups and listeners must be in place before onResume calls showPage, which
        // enables prevButton and nextButton and writes to the views.
        ViewUtil.setOnClickListener(this, R.id.ll_goback, this);
        ViewUtil.setOnClickListener(this, R.id.tv_printertype, this);
        ViewUtil.setOnClickListener(this, R.id.iv_openpages, this);

        printerTypeView = (TextView) findViewById(R.id.tv_printertype);
        printerNameView = (TextView) findViewById(R.id.tv_currprinter);
        propertyView = (TextView) findViewById(R.id.tv_property);
        attrScrollView = (ScrollView) findViewById(R.id.ll_attrs);

        allRangeIcon = (ImageView) this.findViewById(R.id.imgRangeAll);
        currentRangeIcon = (ImageView) this.findViewById(R.id.imgRangeCurrent);
        customRangeIcon = (ImageView) this.findViewById(R.id.imgRangeRange);
        rangeEditText = (EditText) this.findViewById(R.id.editText1);
        printByPageIcon = (ImageView) this.findViewById(R.id.imgPrintByPage);

        allRangeIcon.setOnClickListener(this);
        currentRangeIcon.setOnClickListener(this);
        customRangeIcon.setOnClickListener(this);
        printByPageIcon.setOnClickListener(this);

        // Each edit rebuilds the page list, so the entry is validated as it is typed. For example,
        // typing "a" shows the invalid-type toast at once.
        rangeEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { buildPageList(); }
        });

        prevButton = (LinearLayout) findViewById(R.id.ll_Prev);
        nextButton = (LinearLayout) findViewById(R.id.ll_Next);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        ViewUtil.setOnClickListener(this, R.id.ll_rotateleft, this);
        ViewUtil.setOnClickListener(this, R.id.ll_rotateright, this);
        ViewUtil.setOnClickListener(this, R.id.imageLeft, this);
        ViewUtil.setOnClickListener(this, R.id.imageRight, this);
        ViewUtil.setOnClickListener(this, R.id.imageUp, this);
        ViewUtil.setOnClickListener(this, R.id.imageDown, this);

        // ViewUtil.setOnClickListener returns the view it bound, which is cast here so its icon
        // can be changed below.
        ImageView toolButton = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_tool, this);
        ImageView previewButton = (ImageView) ViewUtil.setOnClickListener(this, R.id.iv_attr, this);

        // Outside the advanced edition both buttons are made INVISIBLE, which keeps their layout
        // space.
        if (AppConfig.advancedEdition) {
            previewButton.setImageResource(R.drawable.preview);
            toolButton.setImageResource(R.drawable.icon_back);
        } else {
            previewButton.setVisibility(View.INVISIBLE);
            toolButton.setVisibility(View.INVISIBLE);
        }
    }

    // ======================== 打印参数刷新 ========================

    private void updatePrinterInfo(PrintParams p) {
        // Builds the summary text from the print params and pageNumbers. For example, flags 1,
        // offsets 8 and -4, and pages [1..5] give a left-fixed note, offsets of 8 and -4 dots, and
        // 5 pages listed as (1,2,3...).
        printerTypeView.setText(p.printerType);

        StringBuilder sb = new StringBuilder();
        sb.append("打印调整");
        // Bits 1 and 2 are tested separately, so flags 3 lists both left fixed and right fixed.
        if ((p.flags & 1) != 0)
            sb.append("左边固定,");
        if ((p.flags & 2) != 0)
            sb.append("右边固定,");
        sb.append("偏移(水平:").append((int) p.offsetX).append("点,");
        sb.append("垂直:").append((int) p.offsetY).append("点),");
        sb.append("方向:").append(ScreenUtil.indexToRotation(p.rotation)).append("°,");

        int pages = pageNumbers.size();
        // pageCount becomes the number of selected pages.
        pageCount = pages;
        sb.append("\n每份打印页数：").append(pages);
        sb.append("(");
        // At most the first three page numbers are listed, followed by an ellipsis when there are
        // more.
        for (int i = 0; i < pageNumbers.size() && i < 3; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(pageNumbers.get(i));
        }
        if (pageNumbers.size() > 3)
            sb.append("...");
        sb.append(")");

        propertyView.setText(sb);
    }

    // ======================== 打印机选择 ========================

    public void refreshPrinter() {
        // The name comes from the printer manager's status. A null or empty name only changes the
        // displayed text and leaves the label's printer params as they are.
        String name = PrinterManager.getInstance().getPrinterStatus().getName();
        if (name == null || name.length() == 0) {
            name = this.getString(R.string.noprinter);
        } else  if (!name.equals(lastPrinterAddress)) {
            lastPrinterAddress = name;
            labelModel.selectPrinter(name);
        }

        printerNameView.setText(name);
        printerTypeView.setText(labelModel.printer.printerType);

        // The summary and preview are redrawn from labelModel.printer as it now stands.
        updatePrinterInfo(labelModel.printer);
        renderPreview();
    }

    // ======================== 完成回调 ========================

    void finishWithResult() {
        // Restores the scale saved in onCreate. A saved value of 0 is treated as nothing to
        // restore, so the preview scale then remains.
        if (pendingOffset != 0)
            labelModel.setScale(pendingOffset);
        setResult(RESULT_OK);
        finish();
    }

    // ======================== 按页打印切换 ========================

    void togglePrintByPage() {
        // The on/off state lives only in the icon's tag. Tag 0 switches to the teal icon with
        // small padding and tag 1; any other value switches back to white with large padding and
        // tag 0.
        if (ViewUtil.getTagInt(printByPageIcon) == 0) {
            printByPageIcon.setImageResource(R.drawable.pcircle_teal);
            printByPageIcon.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
            printByPageIcon.setTag(1);
        } else {
            printByPageIcon.setImageResource(R.drawable.pcircle_white);
            printByPageIcon.setPadding(largePadding, largePadding, largePadding, largePadding);
            printByPageIcon.setTag(0);
        }
    }

    // ======================== 页范围选择 ========================

    void setRangeMode(int mode) {
        // Mode 1 is all pages, 2 is the current page and 3 is a typed list, and only mode 3
        // enables the text field. Any other value returns before buildPageList, leaving the mode
        // and icons unchanged.
        switch (mode) {
            case 1:
                rangeMode = PrinterManager.PageRange.PAGEALL;
                allRangeIcon.setImageResource(R.drawable.pcircle_teal);
                currentRangeIcon.setImageResource(R.drawable.pcircle_white);
                customRangeIcon.setImageResource(R.drawable.pcircle_white);
                rangeEditText.setEnabled(false);
                break;
            case 2:
                rangeMode = PrinterManager.PageRange.PAGECUR;
                allRangeIcon.setImageResource(R.drawable.pcircle_white);
                currentRangeIcon.setImageResource(R.drawable.pcircle_teal);
                customRangeIcon.setImageResource(R.drawable.pcircle_white);
                rangeEditText.setEnabled(false);
                break;
            case 3:
                rangeMode = PrinterManager.PageRange.PAGELIST;
                allRangeIcon.setImageResource(R.drawable.pcircle_white);
                currentRangeIcon.setImageResource(R.drawable.pcircle_white);
                customRangeIcon.setImageResource(R.drawable.pcircle_teal);
                rangeEditText.setEnabled(true);
                break;
            default:
                return;
        }
        buildPageList();
    }

    // ======================== 构建打印页码列表 ========================

    private boolean buildPageList() {
        // There is at least one page even without data rows, so "all" on an empty store gives [1].
        // An invalid typed list returns false, leaving pageNumbers partly filled and the summary
        // not refreshed.
        int totalPages = Math.max(labelModel.fileStore.getRowCount(), 1);
        pageNumbers.clear();

        switch (rangeMode) {
            case PAGEALL:
                for (int i = 1; i <= totalPages; i++)
                    pageNumbers.add(i);
                break;
            case PAGECUR:
                // Uses the shown page, which is why Next and Prev rebuild the list in this mode.
                pageNumbers.add(currentPageIndex + 1);
                break;
            default:
                String input = rangeEditText.getText().toString().trim();
                // An empty custom field selects every page, the same as PAGEALL.
                if (TextUtils.isEmpty(input)) {
                    for (int i = 1; i <= totalPages; i++)
                        pageNumbers.add(i);
                    break;
                }

                // Entries are comma separated, and split drops trailing empty strings, so "2," is
                // read as just "2".
                String[] segments = input.split(",");
                for (String seg : segments) {
                    if (!seg.contains("-")) {
                        if (!StringUtils.isNumber(seg)) {
                            Toast.makeText(this, R.string.The_page_range_type, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        int pageNum = Integer.parseInt(seg);
                        // Single pages must lie within 1..totalPages. For example, "7" with 5
                        // pages shows the out-of-range toast and stops.
                        if (pageNum <= 0 || pageNum > totalPages) {
                            Toast.makeText(this, R.string.the_page_range_out, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        pageNumbers.add(pageNum);
                    } else {
                        // Because split drops trailing empty parts, "3-" yields one part and is
                        // rejected without a message. "-3" keeps an empty first part and means
                        // pages 1 to 3, and "1-2-3" is rejected.
                        String[] rangeParts = seg.split("-");
                        if (rangeParts.length != 2)
                            return false;

                        int start = 1;
                        int end = totalPages;
                        String startStr = rangeParts[0];
                        String endStr = rangeParts[1];

                        // A missing or non-numeric end keeps its default; for example, "2-x" runs
                        // from 2 to totalPages.
                        if (!TextUtils.isEmpty(startStr) && StringUtils.isNumber(startStr))
                            start = StringUtils.toInt(startStr);
                        if (!TextUtils.isEmpty(endStr) && StringUtils.isNumber(endStr))
                            end = StringUtils.toInt(endStr);

                        // Ends are clamped to 1..totalPages, so with 5 pages "0-9" gives 1 to 5. A
                        // reversed range such as "4-2" adds nothing.
                        if (start <= 0)
                            start = 1;
                        if (end > totalPages)
                            end = totalPages;

                        for (int i = start; i <= end; i++)
                            pageNumbers.add(i);
                    }
                }
                break;
        }

        // The summary is refreshed only after every entry parsed successfully.
        updatePrinterInfo(labelModel.printer);
        return true;
    }

    // ======================== 点击事件 ========================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_goback:
            case R.id.ll_Edit:
                finishWithResult();
                break;

            case R.id.tv_printertype: {
                Intent intent = new Intent();
                intent.putExtra("title", "选择打印机类型");
                intent.putExtra("array", R.array.printertype);
                intent.putExtra("value", labelModel.printer.printerType);
                intent.setClass(this, PropertyArraySelectActivity.class);
                // The chosen type comes back in onActivityResult under VV_SELECTPRINTER.
                startActivityForResult(intent, KMConfig.VV_SELECTPRINTER);
            }
            break;

            case R.id.ll_rotateleft:
                // Rotation steps by 90 degrees through ScreenUtil, and showPage(0) re-renders the
                // current page so the preview follows. Every adjustment button also sets
                // layoutDone to true.
                labelModel.printer.rotation = ScreenUtil.rotateDegrees(labelModel.printer.rotation, -90);
                showPage(0);
                updatePrinterInfo(labelModel.printer);
                labelModel.layoutDone = true;
                break;

            case R.id.ll_rotateright:
                labelModel.printer.rotation = ScreenUtil.rotateDegrees(labelModel.printer.rotation, 90);
                showPage(0);
                updatePrinterInfo(labelModel.printer);
                labelModel.layoutDone = true;
                break;

            case R.id.imageLeft:
                // Each arrow moves the print offset by 4, which the summary reports as dots. Left
                // and up subtract, right and down add.
                labelModel.printer.offsetX -= 4;
                showPage(0);
                updatePrinterInfo(labelModel.printer);
                labelModel.layoutDone = true;
                break;

            case R.id.imageRight:
                labelModel.printer.offsetX += 4;
                showPage(0);
                updatePrinterInfo(labelModel.printer);
                labelModel.layoutDone = true;
                break;

            case R.id.imageUp:
                labelModel.printer.offsetY -= 4;
                showPage(0);
                updatePrinterInfo(labelModel.printer);
                labelModel.layoutDone = true;
                break;

            case R.id.imageDown:
                labelModel.printer.offsetY += 4;
                showPage(0);
                updatePrinterInfo(labelModel.printer);
                labelModel.layoutDone = true;
                break;

            case R.id.ll_Next:
                // In current-page mode the list is rebuilt after moving so that it names the newly
                // shown page.
                showPage(1);
                if (rangeMode == PrinterManager.PageRange.PAGECUR)
                    buildPageList();
                break;

            case R.id.ll_Prev:
                showPage(-1);
                if (rangeMode == PrinterManager.PageRange.PAGECUR)
                    buildPageList();
                break;

            case R.id.iv_openpages:
                if (attrScrollView.getVisibility() != View.VISIBLE)
                    attrScrollView.setVisibility(View.VISIBLE);
                else
                    attrScrollView.setVisibility(View.GONE);
                break;

            case R.id.imgRangeAll:
                setRangeMode(1);
                break;
            case R.id.imgRangeCurrent:
                setRangeMode(2);
                break;
            case R.id.imgRangeRange:
                setRangeMode(3);
                break;

            case R.id.imgPrintByPage:
                togglePrintByPage();
                break;

            case R.id.iv_tool:
                printTestLabel();
                break;

            case R.id.iv_attr: {
                // The print image is rendered separately from the preview composition and shown in
                // a dialog.
                Bitmap printBitmap = labelModel.renderPrintImage();
                new PreviewDialog(this, printBitmap).show();
            }
            break;
        }
    }

    // ======================== Activity 回调 ========================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are dropped before the switch, so super only sees RESULT_OK for request
        // codes not handled here.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case KMConfig.VV_SCANCODE:
                break;

            case KMConfig.VV_SELECTPRINTER: {
                // -1 is the default when the result carries no "tag" extra; in that case the
                // printer is left unchanged.
                int itemIndex = data.getIntExtra("tag", -1);
                String itemName = data.getStringExtra("value");
                if (itemIndex == -1)
                    return;
                // The returned value names the chosen printer type, which ensurePrinter applies to
                // the label before the summary is rebuilt.
                labelModel.ensurePrinter(itemName);
                Log.d("KKK", "设置打印机信息=" + labelModel.printer.printerType);
                updatePrinterInfo(labelModel.printer);
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Sends a fixed set of label-printer command lines straight to the current printer's
     * connection, without using the label model.
     */
    private void printTestLabel() {
        // 直接向打印机发送一组测试标签指令
        String[] labelCommands = {
                "SIZE 20 mm,10 mm",                          // 标签尺寸：宽20mm×高10mm
                "GAP 3 mm,0 mm",                              // 标签间隙：3mm
                "DIRECTION 0",                                // 打印方向：0=正向
                "CLS",                                        // 清除打印缓冲区
                "TEXT 10,50,\"TSS24.BF2\",0,2,2,\"示例公司\"", // 文本：点阵字体TSS24，2倍放大
                "TEXT 10,108,\"TSS24.BF2\",0,1,1,\"电话:0000000000\"", // 文本：1倍放大
                "TEXT 10,137,\"TSS24.BF2\",0,1,1,\"email:contact@vendor.example\"", // 文本：邮箱
                "PRINT 1,1"                                   // 打印
        };

        PrintEngineImpl dev = PrinterManager.getPrinter();
        for (String cmd : labelCommands) {
            // Each command is terminated with CRLF and encoded as GBK, so its Chinese text is sent
            // in that encoding.
            cmd += "\r\n";
            // Failures are ignored per command, so the remaining commands are still sent.
            try {
                byte[] bytes = cmd.getBytes("GBK");
                dev.connection.sendBytes(bytes);
            } catch (Exception e) {
            }
        }
    }

}
