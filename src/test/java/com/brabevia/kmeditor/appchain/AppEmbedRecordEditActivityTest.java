package com.brabevia.kmeditor.appchain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.camera.CameraActivity;
import com.brabevia.kmeditor.appchain.data.EmbedDatabase;
import com.brabevia.kmeditor.db.ModelDatabase;

import org.junit.Test;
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
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    @Test
    public void photographedRecordIsSavedIntoABook() throws Exception {
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ModelDatabase.init(RuntimeEnvironment.getApplication());
        EmbedDatabase.insertCategory("book1", "错题", "一年级", "A", "", "", RuntimeEnvironment.getApplication());

        // 拍立得: the camera button, then the phone's camera.
        AppEmbedMainActivity main = Robolectric.buildActivity(AppEmbedMainActivity.class).setup().get();
        main.findViewById(R.id.iv_camera).performClick();
        Intent toCamera = lastStarted();
        assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        String photo = CameraStandIn.takePicture(camera);

        AppEmbedRecordEditActivity edit = Robolectric.buildActivity(AppEmbedRecordEditActivity.class, lastStarted()).setup().get();
        ((TextView) edit.findViewById(R.id.et_qname)).setText("苹果");
        edit.findViewById(R.id.ll_btn_save).performClick();
        Dialog books = ShadowDialog.getLatestDialog();
        books.findViewById(R.id.iv_error_book_determine).performClick();

        String code;
        try (Cursor c = EmbedDatabase.queryTable("tblEmbedRecord", edit)) {
            assertTrue(c.moveToFirst());
            code = c.getString(c.getColumnIndexOrThrow("qid"));
            assertEquals("苹果", c.getString(c.getColumnIndexOrThrow("qname")));
            assertEquals("book1", c.getString(c.getColumnIndexOrThrow("bid")));
            String saved = android.net.Uri.parse(c.getString(c.getColumnIndexOrThrow("qpicpath"))).getPath();
            assertTrue(new File(saved).length() > 0);
        }
        assertTrue(new File(photo).exists());

        // Scanning the record's code finds it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.iv_scan).performClick();
        shadowOf(main).receiveResult(lastStarted(), Activity.RESULT_OK, new Intent().putExtra("result", code));
        Intent found = lastStarted();
        assertEquals(AppSearchActivity.class.getName(), found.getComponent().getClassName());
        assertTrue(found.getStringExtra("html").contains("苹果"));
    }
}
