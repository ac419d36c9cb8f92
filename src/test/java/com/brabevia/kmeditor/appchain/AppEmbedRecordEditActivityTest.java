/*
 * Drives the built-in record app from the home screen, handing each started intent to the next
 * Robolectric activity. embedWithABook goes home, then the chain screen, then its last app tile,
 * and adds a category, after which the book grid counts two entries. The first test takes a photo
 * through CameraStandIn, names the record, adds a note and saves it. It then reopens the record
 * from the book's list, finds it by scanning its stored qid and deletes it. The second test
 * deletes the book and checks that its record went with it. Stored values are read straight from
 * tblEmbedRecord.
 */
package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.camera.CameraActivity;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.camera.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppEmbedRecordEditActivityTest {

    /** The activity started last (the host keeps every start in one queue). */
    private static Intent lastStarted() {
        Intent last = null;
        // Drains the application's queue of started intents and keeps only the last one. For a
        // queue A, B it returns B and leaves the queue empty, so the next call sees only starts
        // made after this one.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() throws Exception {
        FromHome.close();
    }

    /** home 应用链, then the built-in app (the last tile of the chain screen), and a category added there. */
    private AppEmbedMainActivity embedWithABook() throws Exception {
        MainActivity home = FromHome.launch(tmp.newFolder());
        AppChainMainActivity chains = Robolectric.buildActivity(AppChainMainActivity.class, FromHome.tap(home, R.id.ll_chain)).setup().get();
        GridView apps = chains.findViewById(R.id.gv_myapp);
        // Builds the view at position count - 1, the last tile, and clicks it directly without
        // laying out the grid.
        apps.getAdapter().getView(apps.getAdapter().getCount() - 1, null, apps).performClick();
        // Idling runs the work that the click posted, so the start of the app screen is queued
        // before lastStarted reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AppEmbedMainActivity main = Robolectric.buildActivity(AppEmbedMainActivity.class, lastStarted()).setup().get();

        // a category
        Intent toCategory = FromHome.tap(main, R.id.iv_addcategory);
        // The intent from the add-category button becomes the category screen, which is filled in
        // field by field below.
        AppEmbedCategoryEditActivity category = Robolectric.buildActivity(AppEmbedCategoryEditActivity.class, toCategory).setup().get();
        ((TextView) category.findViewById(R.id.et_get_qbook_name)).setText("错题");
        ((TextView) category.findViewById(R.id.et_get_bclasss_name)).setText("一年级");
        ((TextView) category.findViewById(R.id.et_get_bgrade_name)).setText("A");
        ((TextView) category.findViewById(R.id.et_get_bdescription_name)).setText("数学");
        // Confirm leaves a result code on the category screen. Passing it to main with
        // receiveResult is what a real return would do, so main shows the new category.
        category.findViewById(R.id.btn_confirm).performClick();
        shadowOf(main).receiveResult(toCategory, shadowOf(category).getResultCode(), null);
        return main;
    }

    @Test
    public void photographedRecordIsSavedIntoABookEditedWithItsNoteFoundAndDeleted() throws Exception {
        AppEmbedMainActivity main = embedWithABook();
        GridView books = main.findViewById(R.id.gv_book_list);
        // Two entries once the one category has been added.
        assertEquals(2, books.getAdapter().getCount());

        // 拍立得: the camera button, then the phone's camera; a name and a note, saved into the book
        main.findViewById(R.id.iv_camera).performClick();
        // The camera button starts CameraActivity, checked by class name.
        Intent toCamera = lastStarted();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        // takePicture returns the photo's path; the camera screen then starts the record editor,
        // read by lastStarted below.
        String photo = CameraStandIn.takePicture(camera);
        AppEmbedRecordEditActivity edit = Robolectric.buildActivity(AppEmbedRecordEditActivity.class, lastStarted()).setup().get();
        ((TextView) edit.findViewById(R.id.et_qname)).setText("苹果");
        // The notes button shows the note field; the determine button then takes its text into the
        // record before the save.
        edit.findViewById(R.id.ll_btn_notes).performClick();
        ((TextView) edit.findViewById(R.id.et_img_edit_add_text)).setText("红的");
        edit.findViewById(R.id.iv_show_error_text_determine).performClick();
        edit.findViewById(R.id.ll_btn_save).performClick();
        // Saving opens a dialog, and its confirm button finishes the save. Only then is the row in
        // tblEmbedRecord for stored to read.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_error_book_determine).performClick();
        // The record's qid is kept as the code that the scan step looks up later.
        String code = stored("qid");
        assertEquals("苹果", stored("qname"));
        // qpicpath holds a URI string; the file at its path must be non-empty, and the camera's
        // own photo must also still exist.
        assertTrue(new File(android.net.Uri.parse(stored("qpicpath")).getPath()).length() > 0);
        assertTrue(new File(photo).exists());

        // the book's records; the record opens with its note, and saving keeps it
        main = Robolectric.buildActivity(AppEmbedMainActivity.class).setup().get();
        books = main.findViewById(R.id.gv_book_list);
        // Item 0 opens the book's record list, which must hold exactly the one saved record.
        shadowOf(books).performItemClick(0);
        AppEmbedRecordListActivity records = Robolectric.buildActivity(AppEmbedRecordListActivity.class, lastStarted()).setup().get();
        GridView list = records.findViewById(R.id.gv_error_text_list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        edit = Robolectric.buildActivity(AppEmbedRecordEditActivity.class, lastStarted()).setup().get();
        assertEquals("红的", ((TextView) edit.findViewById(R.id.et_img_edit_add_text)).getText().toString());
        // Saving again without edits must leave qnotes as it was.
        edit.findViewById(R.id.ll_btn_save).performClick();
        assertEquals("红的", stored("qnotes"));

        // scanning the record's code finds it again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.iv_scan).performClick();
        // The scanner's answer comes back under the extra "result". Passing the stored qid makes
        // main look the record up and start AppSearchActivity.
        shadowOf(main).receiveResult(lastStarted(), Activity.RESULT_OK, new Intent().putExtra("result", code));
        Intent found = lastStarted();
        assertEquals(AppSearchActivity.class.getName(), found.getComponent().getClassName());
        // The search screen receives HTML in the "html" extra, and it must contain the record's
        // name.
        assertTrue(found.getStringExtra("html").contains("苹果"));

        // a long press, then 删除
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_yes).performClick();
        // With the records screen as context, a count of 0 shows the row is gone from
        // tblEmbedRecord.
        try (Cursor c = EmbedDatabase.queryTable("tblEmbedRecord", records)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void deletingABookDeletesItsRecords() throws Exception {
        AppEmbedMainActivity main = embedWithABook();
        main.findViewById(R.id.iv_camera).performClick();
        // The same photo step as in the first test, without a note.
        CameraStandIn.takePicture(Robolectric.buildActivity(CameraActivity.class, lastStarted()).setup().get());
        AppEmbedRecordEditActivity edit = Robolectric.buildActivity(AppEmbedRecordEditActivity.class, lastStarted()).setup().get();
        ((TextView) edit.findViewById(R.id.et_qname)).setText("苹果");
        edit.findViewById(R.id.ll_btn_save).performClick();
        // The same save confirmation; without it no row would exist for the check below.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_error_book_determine).performClick();
        assertEquals("苹果", stored("qname"));

        // a long press on the book, then 删除: its record goes with it
        GridView books = main.findViewById(R.id.gv_book_list);
        // A long press on position 0 of the book grid, the book holding the record, opens the
        // delete dialog.
        books.getOnItemLongClickListener().onItemLongClick(books, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_yes).performClick();
        // No row is left, so deleting the book also removed its records.
        try (Cursor c = EmbedDatabase.queryTable("tblEmbedRecord", main)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Returns one column of the first row of tblEmbedRecord. The moveToFirst assertion fails the
     * test on an empty table, getColumnIndexOrThrow throws for an unknown column, and
     * try-with-resources closes the cursor.
     */
    private static String stored(String column) {
        try (Cursor c = EmbedDatabase.queryTable("tblEmbedRecord", RuntimeEnvironment.getApplication())) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow(column));
        }
    }
}
