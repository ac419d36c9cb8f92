/*
 * Opens the label editor's many screens one at a time with Robolectric: the data-source tabs, the
 * toolbar manager, print preview and review, freehand drawing, image and camera cropping, scanned
 * and imported content, page settings, older screens and server logos. Each screen reads its input
 * from shared state the test sets first: AppState for the current label and element,
 * KMEditorGlobal for older screens, PrefsHelper for settings, and ModelDatabase for print records.
 * Printing tests pair a printer through PrinterStandIn and poll until pages or frames arrive.
 * waitFor at the end drains the main looper and sleeps until a condition holds or 20 s pass.
 */
package com.brabevia.kmeditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;
import com.brabevia.kmeditor.brushdraw.BrushesActivity;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.property.ImageCropActivity;
import com.brabevia.kmeditor.ui_attrs.ManagerTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import app.crypto.PrinterManager;
import app.element.BarcodeElement1D;
import app.element.FreeDrawElement;
import app.element.ImageElement;
import app.element.Label;
import app.element.PrintElement;
import app.element.TextElement;
import app.element.TextSourceType;
import app.print.barcode.PrinterStatus;
import app.util.PrefsHelper;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest {

    @Test
    public void dataDefineSerialTabSavesASerial() {
        Label label = new Label("l", 40, 30);
        // DataDefineActivity edits AppState.currentElement, so a constant text element is put
        // there first.
        AppState.currentElement = TextElement.createConstant(label, "1", 0);
        DataDefineActivity act = Robolectric.buildActivity(DataDefineActivity.class).setup().get();
        ViewPager pager = act.findViewById(R.id.viewPager);
        // Tab 1 is the serial tab; draining the looper lets the pager create that page before its
        // fields are used.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        act.serialPage.contentEdit.setText("S9");
        act.serialPage.positionEdit.setText("0005");
        act.findViewById(R.id.btnConfirm).performClick();
        assertEquals(TextSourceType.SERIAL, AppState.currentElement.dataType);
        assertEquals("S9", AppState.currentElement.serialName);
        // The start position is saved under "SERIAL/" plus the serial name, as text, so its
        // leading zeros stay.
        assertEquals("0005", PrefsHelper.getInstance().getString("SERIAL/S9", ""));
    }

    @Test
    public void dataDefinePasswordTabSavesAnEmptyAttributeAsZero() {
        Label label = new Label("l", 40, 30);
        AppState.currentElement = TextElement.createConstant(label, "1", 0);
        // A non-zero starting value shows that the empty field really writes 0.
        AppState.currentElement.keyAttr = 3;
        DataDefineActivity act = Robolectric.buildActivity(DataDefineActivity.class).setup().get();
        ((ViewPager) act.findViewById(R.id.viewPager)).setCurrentItem(6);
        ShadowLooper.idleMainLooper();
        act.passwordPage.attrEdit.setText("");
        act.passwordPage.serverEdit.setText("10.0.0.5");
        act.findViewById(R.id.btnConfirm).performClick();
        // Confirming closes the screen only when the page's input is accepted.
        assertTrue(act.isFinishing());
        assertEquals(0, AppState.currentElement.keyAttr);
        assertEquals("10.0.0.5", AppState.currentElement.keyServer);
    }

    /** Turning the phone on the data-source tab: the system makes the tab again, which lists the columns again. */
    @Test
    public void dataDefineSourceTabComesBackAfterTurning() {
        Label label = new Label("l", 40, 30);
        // The source tab lists the current label's columns, so a current label is needed as well
        // as the element.
        AppState.setCurrentLabel(label);
        AppState.currentElement = TextElement.createConstant(label, "1", 0);
        ActivityController<DataDefineActivity> screen = Robolectric.buildActivity(DataDefineActivity.class).setup();
        ((ViewPager) screen.get().findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity as a rotation does; the pager then has to
        // rebuild the tab.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        // The rebuilt tab lists its column again, exactly once.
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.ll_list)).getChildCount());
    }

    /** Turning the phone on the text tab, then typing and confirming: the text typed on the page shown is saved. */
    @Test
    public void dataDefineTextTabSavesTheTypedTextAfterTurning() {
        AppState.currentElement = TextElement.createConstant(new Label("l", 40, 30), "1", 0);
        ActivityController<DataDefineActivity> screen = Robolectric.buildActivity(DataDefineActivity.class).setup();
        // After recreate the text field must belong to the page on screen, otherwise the typed
        // text would not reach the element.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        ((TextView) screen.get().findViewById(R.id.editContent)).setText("新内容");
        screen.get().findViewById(R.id.btnConfirm).performClick();
        assertEquals("新内容", AppState.currentElement.content);
    }

    @Test
    public void toolbarManagerSavesTheSelection() {
        ManagerTools act = Robolectric.buildActivity(ManagerTools.class,
                new Intent(RuntimeEnvironment.getApplication(), ManagerTools.class).putExtra("group", "top")).setup().get();
        act.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("top", shadowOf(act).getResultIntent().getStringExtra("group"));
        // The selection is saved under "KMTOOLS_" plus the group; confirming without changes saves
        // the list the screen started with.
        assertEquals("2,3,4,5,6,7,9,10,11,12,13,14,15", PrefsHelper.getInstance().getString("KMTOOLS_top", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewPrintsToThePrinterAndReviewShowsAPrintRecord() throws Exception {
        // Pairs a printer named T20-0001; the pages checked below are read from this object.
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0001", new File("target/standin/editor"));
        // As the editor does when it opens (LabelEditActivity.bindViews).
        PrinterManager.getInstance().initialize(Robolectric.buildActivity(Activity.class).setup().get());
        // The printer must report IsOK on connecting to the paired name and address before the
        // preview tries to print.
        assertEquals(PrinterStatus.IsOK, PrinterManager.getPrinter().connect("T20-0001", PrinterStandIn.DEFAULT_ADDRESS));
        // The app has its database open; a printed page writes a print record of the saved label's model id.
        ModelDatabase.init(RuntimeEnvironment.getApplication());
        Label label = new Label("预览", 40, 30);
        // The model id is the key that the print record of a printed page refers to.
        label.modelId = "m-1";
        label.addElement(TextElement.createConstantAt(label, "A", 2, 2));
        AppState.setCurrentLabel(label);
        KMEditorPrintPreviewActivity preview = Robolectric.buildActivity(KMEditorPrintPreviewActivity.class).setup().get();
        // One text element fits one page, so the pager label reads "1 / 1".
        assertEquals("1 / 1", ((TextView) preview.findViewById(R.id.textPage)).getText().toString());
        preview.findViewById(R.id.iv_printer).performClick();
        // Printing finishes on other threads; the loop drains the main looper and sleeps up to 400
        // × 50 ms = 20 s until a page arrives.
        for (int i = 0; i < 400 && printer.pages.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, printer.pages.size());

        // A record is inserted by hand with device T10-0001 so the review screen has a known value
        // to show.
        ModelDatabase.insertPrintRecord("p-1", "m-1", "l-1", "40*30", "s-1", "", "T10-0001", "", "{\"名称\":\"A\"}");
        KMEditorPrintReviewActivity review = Robolectric.buildActivity(KMEditorPrintReviewActivity.class,
                new Intent().putExtra("from", "GridViewLocalAdapter").putExtra("printid", "p-1")).setup().get();
        assertEquals("T10-0001", ((TextView) review.findViewById(R.id.tv_dev)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewScreensToolPrintsATestLabelAndPreviewShowsThePrintImage() throws Exception {
        // Pairs a printer named T20-0001; the frames checked below are read from this object.
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0001", new File("target/standin/editor"));
        // openNew and insert come from LabelEditActivityTest and give the editor a new label with
        // one inserted element.
        LabelEditActivity act = LabelEditActivityTest.openNew();
        assertEquals(PrinterStatus.IsOK, PrinterManager.getPrinter().connect("T20-0001", PrinterStandIn.DEFAULT_ADDRESS));
        LabelEditActivityTest.insert(act, 1);
        act.findViewById(R.id.iv_printer).performClick();
        // The editor's print button starts the preview for a result, and the preview is built from
        // that intent.
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        KMEditorPrintPreviewActivity preview = Robolectric.buildActivity(KMEditorPrintPreviewActivity.class, started).setup().get();
        preview.findViewById(R.id.iv_attr).performClick();
        // The attribute button opens a PreviewDialog.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof app.print.progress.PreviewDialog);
        preview.findViewById(R.id.iv_tool).performClick();
        // The tool button prints a test label; this waitFor is this class's own helper.
        waitFor(() -> printer.extras.size() >= 8);
        // The eighth frame (index 7) is the print command, compared after trimming its line end.
        assertEquals("PRINT 1,1", new String(printer.extras.get(7)).trim());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void freeDrawingComesBackAsStrokesInsideTheLabel() throws Exception {
        // The insert toolbar is set to "1,16" only so that tool 16 is there while the editor
        // opens.
        LabelEditActivityTest.chooseTools("insert", "1,16");
        LabelEditActivity act;
        try {
            act = LabelEditActivityTest.open(new Intent().putExtra("action", "new").putExtra("lname", "手绘")
                    .putExtra("width", "60").putExtra("height", "40"));
        } finally {
            // The default insert toolbar is put back even if opening fails, so later tests see the
            // usual tools.
            LabelEditActivityTest.chooseTools("insert", "1,4,5,6,11,12,2,13,3,8,9,14,17,98");
        }
        // Tool 16 starts the brush pad for a result.
        LabelEditActivityTest.click(act, act.findViewById(R.id.ll_inserttools), 16);
        Intent pad = shadowOf(act).getNextStartedActivityForResult().intent;
        BrushesActivity brush = Robolectric.buildActivity(BrushesActivity.class, pad).setup().visible().get();
        long t = SystemClock.uptimeMillis();
        // One stroke from (20, 20) to (60, 40), given as a down and an up event at the same time.
        brush.findViewById(R.id.brushview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        brush.findViewById(R.id.brushview).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        brush.findViewById(R.id.btn_confirm).performClick();
        // The editor takes the drawing from the pad, not from the result intent, so an empty
        // intent is enough.
        shadowOf(act).receiveResult(pad, shadowOf(brush).getResultCode(), new Intent());
        ShadowLooper.idleMainLooper();
        FreeDrawElement drawn = (FreeDrawElement) act.editorView.label.elements.get(0);
        // Only the strokes: the ground stays transparent, so the elements under it still print.
        assertEquals(0, android.graphics.Color.alpha(drawn.image.getPixel(0, 0)));
        // (40, 30), the midpoint of the two touch points, must carry some paint.
        assertTrue(android.graphics.Color.alpha(drawn.image.getPixel(40, 30)) > 0);
        // The element must lie inside the 60 × 40 label; the extra 0.01 allows for float rounding.
        assertTrue(drawn.left >= 0 && drawn.top >= 0 && drawn.left + drawn.breadth <= 60.01f && drawn.top + drawn.height <= 40.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ownPictureIsCroppedIntoTheLabel() throws Exception {
        // phone() is the setup LabelEditActivityTest uses for a phone-sized screen.
        new LabelEditActivityTest().phone();
        LabelEditActivity act = LabelEditActivityTest.openNew();
        // A tall picture: narrower than the crop screen, which must still show it and crop it.
        File mine = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.png");
        try (FileOutputStream out = new FileOutputStream(mine)) {
            // A 100 × 300 picture is taller than it is wide.
            Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tool 4 starts the image picker, whose answer is the file's URI.
        LabelEditActivityTest.click(act, act.findViewById(R.id.ll_inserttools), 4);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(mine)));
        ImageElement image = (ImageElement) act.editorView.label.elements.get(0);
        // Tapping selects the new image, which the crop button acts on.
        LabelEditActivityTest.tap(act, image);
        Bitmap before = image.image;
        act.findViewById(R.id.ib_crop).performClick();
        Intent crop = shadowOf(act).getNextStartedActivityForResult().intent;
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().visible().get();
        cropper.findViewById(R.id.cropOk).performClick();
        // The cropper writes its output where the editor reads it, so no result intent is passed.
        shadowOf(act).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
        // The crop frame starts a tenth inside each edge of the picture.
        assertTrue(image.image.getWidth() < before.getWidth() && image.image.getWidth() > before.getWidth() / 2);
        assertTrue(image.image.getHeight() < before.getHeight());
    }

    @Test
    public void cameraPhotoIsCroppedIntoTheImage() throws Exception {
        LabelEditActivity act = LabelEditActivityTest.openNew();
        ImageElement image = ImageElement.create(act.editorView.label, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 0);
        act.editorView.insertElement(image);
        // The crop action works on the selected element, so the image is selected without the
        // editor's extra steps (false).
        act.selectElement(image, false);
        Bitmap before = image.image;
        // Request 703 is the camera result; the editor answers it by starting the system crop
        // action.
        act.onActivityResult(703, Activity.RESULT_OK, new Intent());
        assertEquals("com.android.camera.action.CROP", shadowOf(act).getNextStartedActivityForResult().intent.getAction());
        // The crop output is written where the editor looks for it before the crop result is
        // delivered.
        File cropped = new File(AppConfig.getCropFilePath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request 705 is the crop result; the element must then hold a new bitmap, not the one it
        // had before.
        act.onActivityResult(705, Activity.RESULT_OK, new Intent());
        assertNotSame(before, image.image);
    }

    @Test
    public void scannedCodeBecomesABarcodeAndImportedTextBecomesTexts() {
        LabelEditActivity act = LabelEditActivityTest.openNew();
        // Request 104 carries a scanned code in "result"; the editor asks how to insert it.
        act.onActivityResult(104, Activity.RESULT_OK, new Intent().putExtra("result", "690123456789"));
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of that choice makes a one-dimensional barcode, added as the label's last
        // element.
        choice.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        PrintElement code = act.editorView.label.elements.get(act.editorView.label.elements.size() - 1);
        assertTrue(code instanceof BarcodeElement1D);
        assertEquals("690123456789", code.content);

        int before = act.editorView.label.elements.size();
        // The import broadcast with type 1 splits the text on ";" and on line ends, so "苹果;梨\n香蕉"
        // gives three text elements.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brabevia.kmeditor.importstring")
                .putExtra("type", 1).putExtra("result", "苹果;梨\n香蕉"));
        // The broadcast is delivered through the main looper, so it is drained before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(before + 3, act.editorView.label.elements.size());
    }

    @Test
    public void reviewOfADeletedPrintRecordRefusesEditing() {
        ModelDatabase.init(RuntimeEnvironment.getApplication());
        KMEditorPrintReviewActivity review = Robolectric.buildActivity(KMEditorPrintReviewActivity.class,
                new Intent().putExtra("from", "GridViewLocalAdapter").putExtra("printid", "gone")).setup().get();
        review.findViewById(R.id.ll_Edit).performClick();
        assertEquals("不能编辑。无关联标签，可能未保存或已删除", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typedPageGapIsKeptInTheLabel() {
        com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel label =
                new com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel("旧", 40, 30);
        // PrintSettingMoreActivity reads and writes the label held in KMEditorGlobal.
        com.brabevia.kmeditor.core.KMEditorGlobal.setLabel(label);
        ActivityController<PrintSettingMoreActivity> ctl = Robolectric.buildActivity(PrintSettingMoreActivity.class).setup();
        ((TextView) ctl.get().findViewById(R.id.EditText013)).setText("3.5");
        // The typed gap is saved when the screen pauses, so pause must come before the check.
        ctl.pause();
        assertEquals(3.5f, label.PageGap, 0.001f);
    }

    @Test
    public void olderEditorScreensOpen() {
        // The generation-1 print settings read the label their caller put in KMEditorGlobal.
        com.brabevia.kmeditor.core.KMEditorGlobal.setLabel(
                new com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel("旧", 40, 30));
        // Each screen is built with "action"="new" and "url"="about:blank", extras that some of
        // these screens read.
        Class<?>[] screens = {LabelEdit2Activity.class, SystemActivity.class, SystemFontActivity.class,
                SystemImageActivity.class, SystemPrintActivity.class, PrintSettingMoreActivity.class,
                KMEditorContentActivity.class, KMLabelExportActivity.class, KMLabelImportActivity.class,
                YunActvity.class, HistoryActivty.class, KMBrowserActivity.class,
                com.brabevia.kmeditor.property.ElementBasicActivity.class,
                com.brabevia.kmeditor.puzzle.KMImageEditActivity.class,
                com.brabevia.kmeditor.speech.ActivitySpeechRecognise.class};
        for (Class<?> c : screens) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity((Class<Activity>) c,
                    new Intent().putExtra("action", "new").putExtra("url", "about:blank"));
            // The class name is the failure message, so a failing screen is named in the report.
            assertNotNull(c.getSimpleName(), ctl.setup().get().getWindow().getDecorView());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoIsPickedFromTheServer() throws Exception {
        File content = new File("target/server-content/EditorScreensTest");
        // A 24 × 16 PNG in the category folders 商标/食品; its width is checked at the end.
        File logo = new File(content, "logos/商标/食品/apple.png");
        logo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logo)) {
            Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The server serves this folder as its content for the logo screen.
        standin.server.ServerStandIn.start(standin.server.ServerStandIn.PORT, new File("target/server-data/EditorScreensTest"), content);
        try {
            // Clears the logo_top setting before the screen reads it.
            PrefsHelper.getInstance().putString("logo_top", "");
            // Glide is a process singleton; one left from an earlier test belongs to that test's application.
            com.bumptech.glide.Glide.tearDown();
            LogoSelectActivity act = Robolectric.buildActivity(LogoSelectActivity.class).setup().visible().get();
            android.widget.ListView logos = act.findViewById(R.id.lv_content_show);
            // The logos are asked for once the categories show; their reply comes on a network thread.
            waitFor(() -> ((android.widget.ListView) act.findViewById(R.id.lv_title_show)).getCount() > 0);
            // Waits up to 800 × 25 ms while the adapter is still empty and the main looper has
            // nothing left to run.
            for (int i = 0; i < 800 && logos.getAdapter().getCount() == 0 && shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
            // The ListView must have been told about every row its adapter now holds.
            assertEquals(logos.getCount(), logos.getAdapter().getCount()); // the list knows every row of its adapter
            // The list's own first row shows the logo once Glide has brought it (24 px wide).
            waitFor(() -> {
                if (logos.getChildCount() == 0) return false;
                android.graphics.drawable.Drawable d = ((android.widget.ImageView) logos.getChildAt(0)
                        .findViewById(R.id.iv_logo)).getDrawable();
                return d instanceof android.graphics.drawable.BitmapDrawable
                        && ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() == 24;
            });
            // The first visible row is clicked once its picture has loaded.
            android.view.View row = logos.getChildAt(0);
            row.findViewById(R.id.ll_item).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
            Intent result = shadowOf(act).getResultIntent();
            assertEquals("logo", result.getStringExtra("type"));
            // The chosen logo comes back as a base64 bitmap in "bmp", and decodes to the 24-pixel
            // width served.
            Bitmap back = app.util.BitmapUtils.fromBase64(result.getStringExtra("bmp"));
            assertEquals(24, back.getWidth());
        } finally {
            // Stops the server even when an assertion fails, so the next test can use the port.
            standin.server.ServerStandIn.stop();
        }
    }

    /**
     * Drains the main looper and sleeps 25 ms per round, up to 800 rounds (20 s), then asserts the
     * condition one last time so that a timeout fails the test.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) { // up to 20 s
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
