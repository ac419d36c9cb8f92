/*
 * Drives the label editor under Robolectric the way a user would, and checks the label model
 * behind it after each step. Each test opens the editor with an intent that carries an action and
 * the label data. It then taps bar tools, which it finds by their string tags, or sends raw touch
 * events to the editor view. The helpers build on each other: open idles the main looper after
 * setup, click and touch idle it after every action, and insert returns the last element in the
 * label's list. Tool choices are written to preferences and the tool manager's static initialized
 * flag is cleared, so the next opened editor reads them. Tests that change a bar put a default
 * list back in a finally block.
 */
package com.brabevia.kmeditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import app.element.FontElement;
import app.element.ImageElement;
import app.element.Label;
import app.element.PrintElement;
import app.element.PrintElement.ElementType2;
import app.element.TextElement;
import app.table.XlsdCodec;
import app.util.BitmapUtils;

/**
 * Robolectric holds posted main-thread work until the looper is idled, so every helper idles it
 * before any assertion reads the result.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelEditActivityTest {

    /** Writes a label file as the program does (XlsdCodec.saveElement asks the current activity for the permission). */
    static String saveXlsd(Label label, String name) {
        // Any set-up plain Activity serves here. A new one is built on every call, so an activity
        // from an earlier test is never the one asked.
        app.util.KMApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // The directory and the name are passed separately, hence the trailing slash. The returned
        // string is the written path, which tests pass on as the xpath or xmlpath extra.
        return XlsdCodec.saveElement(label, RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/", name, 0);
    }

    /** As on a phone: shared storage present, the package known under its uid, the permissions held. */
    @org.junit.Before
    public void phone() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Gives the code that asks for shared storage a directory to find.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("storage");
        // Maps this process's uid to the package, so package lookups by uid succeed.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // Grants every permission the package info lists as requested, so permission checks do not
        // stop the flows under test.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Chooses the tools a bar shows, as ManagerTools stores them; the bars read them again on the next open. */
    static void chooseTools(String group, String ids) throws Exception {
        // The key is "KMTOOLS_" plus the bar's group, "insert" or "top" in these tests. The value
        // is a comma-separated list of tool ids.
        app.util.PrefsHelper.getInstance().putString("KMTOOLS_" + group, ids);
        // The flag is cleared by reflection so ManagerTools loads the list from preferences again.
        // Otherwise a list cached by an earlier test would stay in use.
        java.lang.reflect.Field f = com.brabevia.kmeditor.ui_attrs.ManagerTools.class.getDeclaredField("initialized");
        f.setAccessible(true);
        // A null receiver works because the field is static.
        f.setBoolean(null, false);
    }

    static LabelEditActivity open(Intent intent) {
        // setClass overrides any component, so callers pass only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), LabelEditActivity.class);
        // setup runs the create, start and resume steps, and visible attaches the window. The
        // window is needed so views get measured and laid out, which the width checks in
        // optionRowSharesItsWidth rely on.
        LabelEditActivity act = Robolectric.buildActivity(LabelEditActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return act;
    }

    /** As the home screen's "new label" dialog opens the editor. */
    static LabelEditActivity openNew() {
        // The width carries a unit suffix and the height does not. The size test shows both end up
        // in millimetres.
        return open(new Intent().putExtra("action", "new").putExtra("lname", "新标签")
                .putExtra("width", "50mm").putExtra("height", "30").putExtra("papertype", 2));
    }

    static void click(Activity act, View root, Object tag) {
        // Tags are compared as strings, so int tool ids are converted first. The search covers
        // root and all its descendants.
        View v = root.findViewWithTag(String.valueOf(tag));
        // A missing tool fails with its tag in the message instead of a NullPointerException on
        // the next line.
        assertNotNull("tool " + tag, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the insert-bar button of a tool id. */
    static PrintElement insert(LabelEditActivity act, int tool) {
        click(act, act.findViewById(R.id.ll_inserttools), tool);
        // Relies on an insert appending to the end of the list. Tool 21 adds several elements, and
        // only the last one comes back.
        return act.editorView.label.elements.get(act.editorView.label.elements.size() - 1);
    }

    static void topTool(LabelEditActivity act, int tool) {
        // Top tools sit under toolheader; in these tests 10 is 撤销 and 11 is 恢复.
        click(act, act.findViewById(R.id.toolheader), tool);
    }

    static void touch(LabelEditActivity act, int action, float x, float y) {
        // The down time and the event time are both now, with metaState 0.
        long t = SystemClock.uptimeMillis();
        // The event goes straight to the editor view, so x and y are that view's pixels. These are
        // the same units as getLeft through getBottom, to which the handle test adds mmToPx, while
        // left and top are label units.
        act.editorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    static void tap(LabelEditActivity act, PrintElement e) {
        // The centre of the element's box on screen: a box with left 100 and right 200 gives x
        // 150.
        float x = (e.getLeft() + e.getRight()) / 2, y = (e.getTop() + e.getBottom()) / 2;
        touch(act, MotionEvent.ACTION_DOWN, x, y);
        touch(act, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void newLabelOpensWithItsSizeAndZooms() {
        // 150 x 100 mm fits the screen at about 1:1, so there is room to zoom in (the limit is 2).
        LabelEditActivity act = open(new Intent().putExtra("action", "new").putExtra("lname", "新标签")
                .putExtra("width", "150mm").putExtra("height", "100").putExtra("papertype", 2));
        // The "mm" suffix is dropped and the value is kept as 150 label units.
        assertEquals(150f, act.editorView.label.width, 0.01f);
        assertEquals(100f, act.editorView.label.height, 0.01f);
        assertEquals("新标签", ((TextView) act.findViewById(R.id.title)).getText().toString());

        // The scale before zooming, so the click must raise it.
        float scale = act.editorView.label.scale;
        act.findViewById(R.id.img_zoomin).performClick();
        assertTrue(act.editorView.label.scale > scale);
        // The percentage label truncates scale times 100, so a scale of 1.257 shows "125%".
        assertEquals((int) (act.editorView.label.scale * 100) + "%", ((TextView) act.findViewById(R.id.tvScale)).getText().toString());
    }

    /** An oval label (shape 4 of the new-label dialog) shows its grey face, as the file's thumbnail does. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void ovalLabelShowsItsFace() {
        // NATIVE graphics mode makes Robolectric draw real pixels, so getPixel reads what the
        // label rendered. This intent gives style 4 and no papertype.
        LabelEditActivity act = open(new Intent().putExtra("action", "new").putExtra("lname", "椭圆")
                .putExtra("width", "40").putExtra("height", "30").putExtra("style", 4));
        Bitmap face = act.editorView.label.renderPreview();
        // Only the centre pixel is checked, away from any outline drawn at the edge.
        assertEquals(0xFFEEEEEE, face.getPixel(face.getWidth() / 2, face.getHeight() / 2));
    }

    @Test
    public void editActionOpensTheSavedFile() throws Exception {
        // One text element on a 40 by 20 label is enough to show that content, element count and
        // size survive the save and load.
        Label label = new Label("货架", 40, 20);
        label.addElement(TextElement.createConstantAt(label, "苹果", 2, 2));
        File file = new File(saveXlsd(label, "shelf"));

        // The edit action with from "file" reads the label from the path given in xpath.
        LabelEditActivity act = open(new Intent().putExtra("action", "edit").putExtra("from", "file")
                .putExtra("lname", "货架").putExtra("xpath", file.getPath()));
        assertEquals(1, act.editorView.label.elements.size());
        assertEquals("苹果", act.editorView.label.elements.get(0).content);
        assertEquals(40f, act.editorView.label.width, 0.01f);
    }

    @Test
    public void insertBarAddsEachKindOfElement() throws Exception {
        // The full edition's tools too: parameter 41, hot spot 42, object 15, test pattern 21, timetable 22.
        try {
            // Written before the editor opens, because the bar reads its tools only when it opens.
            chooseTools("insert", "1,12,14,5,6,3,8,2,17,31,41,42,15,21,22");
            LabelEditActivity act = openNew();
            Set<ElementType2> types = new HashSet<>();
            // Tools 21 and 22 are left out of this loop. Their element counts are checked on their
            // own below.
            for (int tool : new int[]{1, 12, 14, 5, 6, 3, 8, 2, 17, 31, 41, 42, 15})
                types.add(insert(act, tool).type);
            for (ElementType2 t : new ElementType2[]{ElementType2.TEXT, ElementType2.BARCODE1D, ElementType2.BARCODE2D,
                    ElementType2.LINE, ElementType2.SHAPE, ElementType2.TABLE, ElementType2.RING, ElementType2.RFID,
                    ElementType2.PARAMETER, ElementType2.HOT, ElementType2.OBJECT})
                assertTrue(t.toString(), types.contains(t));
            // Inserting the RFID element turns on the label's rfidUse flag.
            assertTrue(act.editorView.label.rfidUse);
            int n = act.editorView.label.elements.size();
            // The test pattern adds at least two elements, so the count grows by more than one.
            insert(act, 21);
            assertTrue(act.editorView.label.elements.size() > n + 1);
            n = act.editorView.label.elements.size();
            // The timetable is a single TABLE element, so the count grows by exactly one.
            assertEquals(ElementType2.TABLE, insert(act, 22).type);
            assertEquals(n + 1, act.editorView.label.elements.size());
        } finally {
            // Puts the default insert bar back even when an assertion fails, so later tests see
            // it.
            chooseTools("insert", "1,4,5,6,11,12,2,13,3,8,9,14,17,98");
        }
    }

    @Test
    public void tapSelectsDragMovesAndUndoRedoSteps() {
        LabelEditActivity act = openNew();
        PrintElement text = insert(act, 1);
        tap(act, text);
        assertTrue(text.selected);
        // Selecting an element shows the attribute area ll_attrs.
        assertEquals(View.VISIBLE, act.findViewById(R.id.ll_attrs).getVisibility());

        float left = text.left;
        float x = (text.getLeft() + text.getRight()) / 2, y = (text.getTop() + text.getBottom()) / 2;
        touch(act, MotionEvent.ACTION_DOWN, x, y);
        // A 40-pixel move to the right between down and up must raise left, which is in label
        // units.
        touch(act, MotionEvent.ACTION_MOVE, x + 40, y);
        touch(act, MotionEvent.ACTION_UP, x + 40, y);
        assertTrue(text.left > left);

        // 撤销 goes back to before the drag, 恢复 forward again.
        topTool(act, 10);
        // Reads the element from the list again rather than through text, so the check holds
        // whether undo puts back the same object or a copy.
        assertEquals(left, act.editorView.label.elements.get(0).left, 0.01f);
        topTool(act, 11);
        assertTrue(act.editorView.label.elements.get(0).left > left);
    }

    @Test
    public void aNewEditAfterUndoLeavesNothingToRedo() {
        LabelEditActivity act = openNew();
        // Two texts are inserted, then undo takes back the second one before a barcode (tool 5) is
        // inserted.
        insert(act, 1);
        insert(act, 1);
        topTool(act, 10);
        insert(act, 5);
        // The new insert after undo leaves nothing to redo. This press changes nothing: there are
        // still two elements and the second is the barcode.
        topTool(act, 11);
        assertEquals(2, act.editorView.label.elements.size());
        assertEquals(ElementType2.BARCODE1D, act.editorView.label.elements.get(1).type);
    }

    @Test
    public void hitTestAcceptsATouchJustOutsideTheBox() {
        LabelEditActivity act = openNew();
        PrintElement text = insert(act, 1);
        // An insert leaves its element selected, so the flag is cleared first; that way only the
        // tap can set it again.
        text.selected = false;
        float y = (text.getTop() + text.getBottom()) / 2;
        // One pixel past the right edge, level with the middle.
        touch(act, MotionEvent.ACTION_DOWN, text.getRight() + 1, y);
        touch(act, MotionEvent.ACTION_UP, text.getRight() + 1, y);
        assertTrue(text.selected);
    }

    @Test
    public void draggingTheCornerHandleResizes() {
        LabelEditActivity act = openNew();
        PrintElement shape = insert(act, 8);
        tap(act, shape);
        // Tool 8's element is resized through breadth, its horizontal size.
        float breadth = shape.breadth;
        // The handle reaches 4 mm beyond the bottom-right corner; 1.5 mm out is on it, off the body.
        float x = shape.getRight() + app.screen.ScreenUtil.mmToPx(1.5f), y = shape.getBottom() + app.screen.ScreenUtil.mmToPx(1.5f);
        touch(act, MotionEvent.ACTION_DOWN, x, y);
        // Moving the handle 30 pixels right and down must widen the element.
        touch(act, MotionEvent.ACTION_MOVE, x + 30, y + 30);
        touch(act, MotionEvent.ACTION_UP, x + 30, y + 30);
        assertTrue(shape.breadth > breadth);
    }

    @Test
    public void duplicateLockAlignAndDelete() throws Exception {
        // The top bar holds only these tools while the editor opens. The finally block puts the
        // default back right after, since the bar reads it at open.
        chooseTools("top", "2,3,8,13,14,15");
        LabelEditActivity act;
        try {
            act = openNew();
        } finally {
            chooseTools("top", "2,3,4,5,6,7,9,10,11,12,13,14,15");
        }
        PrintElement a = insert(act, 1);
        // With left at 10, tool 13 makes a second element whose left is 14, four units further
        // right, and the copy becomes the selection.
        a.left = 10;
        tap(act, a);
        topTool(act, 13);
        assertEquals(2, act.editorView.label.elements.size());
        PrintElement b = act.editorView.label.getSelected();
        assertEquals(14f, b.left, 0.01f);

        // Both selected: 对齐 opens the align panel, its 左对齐 (tag 1) gives both one left edge on screen.
        a.selected = true;
        topTool(act, 8);
        click(act, act.findViewById(R.id.aligntool), 1);
        // Compares the on-screen left edges, which is what 左对齐 aligns.
        assertEquals(a.getLeft(), b.getLeft(), 0.01f);

        // One press of 14 locks both selected elements.
        topTool(act, 14);
        assertTrue(a.isLock && b.isLock);
        // 14 is pressed a second time and then 2; the label ends with no elements.
        topTool(act, 14);
        topTool(act, 2);
        assertEquals(0, act.editorView.label.elements.size());
    }

    @Test
    public void moreButtonOpensTheToolManagerWhoseChoiceShowsOnTheBar() throws Exception {
        LabelEditActivity act = openNew();
        // The more button starts ManagerTools for a result. The editor is not changed until that
        // result comes back.
        act.findViewById(R.id.more).performClick();
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        // Robolectric does not start the next activity itself, so it is built here from the intent
        // the editor sent.
        com.brabevia.kmeditor.ui_attrs.ManagerTools manager = Robolectric.buildActivity(
                com.brabevia.kmeditor.ui_attrs.ManagerTools.class, started).setup().get();
        try {
            // 对齐 (8) and 属性 (17) from the available tools, each by its "+" corner.
            for (String id : new String[]{"8", "17"})
                ((android.view.ViewGroup) manager.findViewById(R.id.u2).findViewWithTag(id)).getChildAt(1).performClick();
            manager.findViewById(R.id.btn_confirm).performClick();
            // The manager's result code and intent are handed back to the editor by hand, as the
            // platform would on return.
            shadowOf(act).receiveResult(started, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
            PrintElement text = insert(act, 1);
            topTool(act, 17);
            // Reference equality shows the property panel is bound to the very element just
            // inserted.
            assertTrue(act.editorPanel.element == text);
            topTool(act, 8);
            assertNotNull(act.findViewById(R.id.aligntool));
        } finally {
            // Also restores the top bar, since the manager's confirm changed it.
            chooseTools("top", "2,3,4,5,6,7,9,10,11,12,13,14,15");
        }
    }

    @Test
    public void insertTopToolBringsBackTheInsertBar() throws Exception {
        // The top bar holds only tool 16 while the editor opens.
        chooseTools("top", "16");
        LabelEditActivity act;
        try {
            act = openNew();
        } finally {
            chooseTools("top", "2,3,4,5,6,7,9,10,11,12,13,14,15");
        }
        // Tapping an element hides the insert bar.
        tap(act, insert(act, 1));
        assertFalse(act.findViewById(R.id.ll_inserttools).isShown());
        // Top tool 16 brings the insert bar back, and it works again for a barcode.
        topTool(act, 16);
        assertTrue(act.findViewById(R.id.ll_inserttools).isShown());
        assertEquals(ElementType2.BARCODE1D, insert(act, 5).type);
    }

    @Test
    public void fineTuneMovesTheSelectionByHalfAMillimetre() {
        LabelEditActivity act = openNew();
        PrintElement text = insert(act, 1);
        float left = text.left;
        // No tap is needed, because the inserted element is already selected. Tool 15 opens the
        // fine-tune panel.
        topTool(act, 15);
        act.findViewById(R.id.move_right).performClick();
        // One press of move_right adds 0.5 to left: a start of 3 ends at 3.5.
        assertEquals(left + 0.5f, text.left, 0.01f);
    }

    /** One repeat of a held size button, as the button's repeat thread calls it. */
    static void repeat(LabelEditActivity act, int id) throws Exception {
        // The button is looked up inside ll_attrs, where the size buttons live.
        View v = act.findViewById(R.id.ll_attrs).findViewById(id);
        // Reads the private repeatListener field by reflection and calls onRepeat once, which is
        // one tick of holding the button.
        org.robolectric.util.ReflectionHelpers.<com.brabevia.kmlib.kmwidget.KMLongClickImageView.RepeatListener>getField(v, "repeatListener").onRepeat(v);
    }

    @Test
    public void holdingTheHorizontalSizeButtonsWidensAndNarrows() throws Exception {
        LabelEditActivity act = openNew();
        PrintElement shape = insert(act, 8);
        tap(act, shape);
        float breadth = shape.breadth;
        repeat(act, R.id.sizeup_horz);
        // Each tick is 0.5: a breadth of 20 goes to 20.5, then the down button takes it back to
        // 20.
        assertEquals(breadth + 0.5f, shape.breadth, 0.01f);
        repeat(act, R.id.sizedn_horz);
        assertEquals(breadth, shape.breadth, 0.01f);
    }

    @Test
    public void attributePanelChangesReachTheElement() {
        LabelEditActivity act = openNew();
        FontElement text = (FontElement) insert(act, 1);
        tap(act, text);
        // The bold check in the attribute panel writes 1 into fontBold.
        act.findViewById(R.id.imgchkBold).performClick();
        assertEquals(1, text.fontBold);

        // 字体 (top tool 7) opens the font panel; its 加大 makes the text larger.
        float size = text.fontSize;
        topTool(act, 7);
        // The font panel's 加大 raises fontSize above its value before the click.
        act.findViewById(R.id.ll_fontadd).performClick();
        assertTrue(text.fontSize > size);
    }

    @Test
    public void aTappedCheckShowsOnlyItsNewState() {
        LabelEditActivity act = openNew();
        tap(act, insert(act, 1));
        View bold = act.findViewById(R.id.imgchkBold);
        bold.performClick();
        // the state is drawn as the image alone; the first state is not left behind as the background
        assertNull(bold.getBackground());
    }

    @Test
    public void optionRowSharesItsWidth() {
        LabelEditActivity act = openNew();
        tap(act, insert(act, 1));
        android.view.ViewGroup rotation = act.findViewById(R.id.mcRotation);
        // A width above zero shows the row was laid out, which the check below needs.
        assertTrue(rotation.getWidth() > 0);
        for (int i = 0; i < rotation.getChildCount(); i++)
            assertEquals(rotation.getWidth() / rotation.getChildCount(), rotation.getChildAt(i).getWidth());
    }

    @Test
    public void fontSliderMarksTheLabelForSaving() {
        LabelEditActivity act = openNew();
        insert(act, 1);
        topTool(act, 7);
        // Cleared first, so only the slider can set it again.
        act.editorView.label.layoutDone = false;
        android.widget.SeekBar bar = act.findViewById(R.id.seekfont);
        bar.setProgress(0);
        // The listener is called by hand with fromUser true, as a finger drag reports it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        assertTrue(act.editorView.label.layoutDone);
    }

    @Test
    public void labelPropertiesChangeTheSize() {
        // The app has its database open (AppInitializer); a new label has no model id yet.
        com.brabevia.kmeditor.db.ModelDatabase.init(RuntimeEnvironment.getApplication());
        LabelEditActivity act = openNew();
        // The looper is idled before the width field is read, so the properties view is in place.
        act.openLabelAttrs();
        ShadowLooper.idleMainLooper();
        float w = act.editorView.label.width;
        // One "+" press on the width field must raise the label's width.
        clickPlus(act.findViewById(R.id.editLabelWidth));
        assertTrue(act.editorView.label.width > w);
    }

    @Test
    public void rowSizeOfATableWithElevenRowsIsTaken() {
        LabelEditActivity act = open(new Intent().putExtra("action", "new").putExtra("lname", "课表")
                .putExtra("width", "60").putExtra("height", "60"));
        Label label = act.editorView.label;
        // A table with eleven rows, built directly and sized to fit on the 60 by 60 label.
        app.element.TableElement table = new app.element.TableElement(label, 2, 11, 2f, 2f, 40f, 55f, 1f, 0.2f, label.scale);
        act.editorView.insertElement(table);
        // The table is selected in code, so its row fields appear in the panel.
        act.selectElement(table, false);
        ShadowLooper.idleMainLooper();
        float size = table.rowSizes.get(0);
        // ed_row0 edits the first row's size, and its "+" must raise rowSizes index 0.
        clickPlus(act.findViewById(R.id.ed_row0));
        assertTrue(table.rowSizes.get(0) > size);
    }

    /** The "+" button of a KMQuantityEdit (the last Button child). */
    static void clickPlus(View quantity) {
        android.view.ViewGroup g = (android.view.ViewGroup) quantity;
        View plus = null;
        // Keeps the last Button found, so an earlier minus button in the same row is passed over.
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof android.widget.Button) plus = g.getChildAt(i);
        plus.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logoComesBackAsBase64AndIsInserted() {
        LabelEditActivity act = openNew();
        // pickImage(1) starts LogoSelectActivity for a result, as the next line checks.
        act.pickImage(1);
        Intent started = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(LogoSelectActivity.class.getName(), started.getComponent().getClassName());
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // The result carries type "logo" and the bitmap as a Base64 string. The editor decodes it
        // into a new ImageElement.
        shadowOf(act).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("type", "logo").putExtra("bmp", BitmapUtils.toBase64(logo, false)));
        ShadowLooper.idleMainLooper();
        PrintElement last = act.editorView.label.elements.get(act.editorView.label.elements.size() - 1);
        assertTrue(last instanceof ImageElement);
        // The image must be present on the element, not only the element in the list.
        assertNotNull(((ImageElement) last).image);
    }

    @Test
    public void saveWritesTheLabelAndReloadGivesTheSameLabel() {
        // Grants the storage permissions and marks storage mounted before opening, so the save can
        // write.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        LabelEditActivity act = open(new Intent().putExtra("action", "new").putExtra("lname", "价签")
                .putExtra("width", "40").putExtra("height", "30"));
        insert(act, 1).left = 7;
        insert(act, 5);
        // Top tool 3 saves. The file is named by AppState.currentLabelId plus ".xlsd" in the
        // "common" directory.
        topTool(act, 3);
        File saved = new File(app.AppPaths.resolveDir("common"), AppState.currentLabelId + ".xlsd");
        assertTrue(saved.getPath(), saved.exists());
        // Loading the file back must give both elements, with left 7 kept.
        Label reloaded = XlsdCodec.loadFile(saved.getPath());
        assertEquals(2, reloaded.elements.size());
        assertEquals(7f, reloaded.elements.get(0).left, 0.01f);
        // Saving leaves layoutDone false, the flag an edit sets, as the font slider test shows.
        assertFalse(act.editorView.label.layoutDone);
    }

    @Test
    public void leavingWithoutFromGoesHome() {
        // With no "from" extra, the exit has no caller to go back to. The lid "nope" names no
        // saved label.
        LabelEditActivity act = open(new Intent().putExtra("action", "edit").putExtra("lid", "nope"));
        act.confirmExit();
        // confirmExit starts MainActivity, read here from the shadow's started activities.
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newcopyAndNewxmlOpenACopyUnderANewId() throws Exception {
        Label label = new Label("模板", 60, 40);
        label.addElement(TextElement.createConstantAt(label, "品名", 2, 2));
        // As a downloaded template opens (TemplateDownloadCallback).
        LabelEditActivity copy = open(new Intent().putExtra("action", "newcopy").putExtra("from", "cloud")
                .putExtra("name", "模板的拷贝").putExtra("xmlpath", saveXlsd(label, "tpl")));
        assertEquals("模板的拷贝", copy.editorView.label.name);
        assertEquals("品名", copy.editorView.label.elements.get(0).content);
        // The copy must not share the source's labelId when the source has one. A null source id
        // passes.
        assertFalse(label.labelId != null && label.labelId.equals(copy.editorView.label.labelId));

        // The newxml action builds the label from the XML string itself, with no file.
        LabelEditActivity xml = open(new Intent().putExtra("action", "newxml").putExtra("name", "来自XML")
                .putExtra("xml", XlsdCodec.toXmlString(label)));
        assertEquals(60f, xml.editorView.label.width, 0.01f);
        assertEquals(1, xml.editorView.label.elements.size());
    }

    @Test
    public void multiSelectRotateGroupAndUngroup() throws Exception {
        // Top bar 9, 10, 12 and 18 only while the editor opens.
        chooseTools("top", "9,10,12,18");
        LabelEditActivity act;
        try {
            act = openNew();
        } finally {
            chooseTools("top", "2,3,4,5,6,7,9,10,11,12,13,14,15");
        }
        PrintElement a = insert(act, 1);
        PrintElement b = insert(act, 1);
        // Apart, so that one tap hits one of them.
        a.left = 1;
        a.top = 1;
        b.left = 1;
        b.top = 16;
        a.selected = b.selected = false;
        // The first press of 12 lets two taps select both elements. A later press is 单选 again.
        topTool(act, 12);
        tap(act, a);
        tap(act, b);
        assertTrue(a.selected && b.selected);
        // Tool 9 rotates each selected element by 90.
        topTool(act, 9);
        assertEquals(90, a.rotation);
        assertEquals(90, b.rotation);
        // Positions after rotation are kept, so the ungroup can be checked against them.
        float aLeft = a.left, aTop = a.top, bLeft = b.left, bTop = b.top;
        // Tool 18 replaces both elements with one COMPOSITE element.
        topTool(act, 18);
        assertEquals(1, act.editorView.label.elements.size());
        PrintElement group = act.editorView.label.elements.get(0);
        assertEquals(ElementType2.COMPOSITE, group.type);
        // 单选 again, tap the group: 组合 takes it apart, the members where they were.
        topTool(act, 12);
        tap(act, group);
        topTool(act, 18);
        // Ungrouping brings back the same two element objects, in the places they had before
        // grouping.
        assertTrue(act.editorView.label.elements.contains(a) && act.editorView.label.elements.contains(b));
        assertEquals(aLeft, a.left, 0.01f);
        assertEquals(aTop, a.top, 0.01f);
        assertEquals(bLeft, b.left, 0.01f);
        assertEquals(bTop, b.top, 0.01f);
        // 撤销 takes the ungroup back.
        topTool(act, 10);
        assertEquals(ElementType2.COMPOSITE, act.editorView.label.elements.get(0).type);
    }

    @Test
    public void eachElementOpensItsAttributePanel() throws Exception {
        chooseTools("insert", "1,5,6,17,3,31,42,8,2");
        LabelEditActivity act;
        try {
            // A 100 by 80 label gives the nine inserted elements room.
            act = open(new Intent().putExtra("action", "new").putExtra("lname", "面板")
                    .putExtra("width", "100").putExtra("height", "80"));
        } finally {
            chooseTools("insert", "1,4,5,6,11,12,2,13,3,8,9,14,17,98");
        }
        java.util.List<PrintElement> all = new java.util.ArrayList<>();
        for (int tool : new int[]{1, 5, 6, 17, 3, 31, 42, 8, 2})
            all.add(insert(act, tool));
        // Built directly, because the image picker is left out here, and then inserted like the
        // tools' elements.
        ImageElement image = ImageElement.create(act.editorView.label, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 0);
        act.editorView.insertElement(image);
        all.add(image);
        for (PrintElement e : all) {
            // Selecting in code opens the element's panel once the looper is idled. Each message
            // names the element type, so a failure shows which panel did not open.
            act.selectElement(e, false);
            ShadowLooper.idleMainLooper();
            assertNotNull(e.type.toString(), act.editorPanel);
            assertTrue(e.type.toString(), act.editorPanel.element == e);
        }
    }
}
