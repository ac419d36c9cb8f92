/*
 * Hands capture to the system camera and passes a file URI as EXTRA_OUTPUT, so the photo is
 * written straight to the chosen path. The target file is fixed in onCreate from ProjectSession.
 * Its existence after RESULT_OK is the success test. The two static starters differ only in the
 * openRecord extra, which decides whether a record editor opens after the shot.
 */
package com.brabevia.kmeditor.appchain.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.brabevia.kmeditor.appchain.AppEmbedRecordEditActivity;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.appchain.project.Question;

import java.io.File;

/**
 * 拍照：交给系统相机拍一张照片，存到当前记录的图片路径（ProjectSession.projectInfo.picPath），
 * 没有当前记录时存为拍立得目录下的 tmptmp.jpg。
 * startForResult 返回 RESULT_OK 和 status=1（原图已更新）；startCapture 拍完后打开记录编辑新建一条记录。
 */
public class CameraActivity extends Activity {

    public enum CaptureType {
        IDCARD_POSITIVE
    }

    private static final int REQUEST_CAMERA = 1;
    /**
     * True only when the activity is launched through startCapture.
     */
    private boolean openRecord;
    /**
     * The same file is handed to the camera and checked afterwards.
     */
    private File photoFile;

    public static void startCapture(Activity activity, int requestCode, CaptureType type, boolean retake) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("openRecord", true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, CaptureType type, boolean retake) {
        activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openRecord = getIntent().getBooleanExtra("openRecord", false);
        Question question = ProjectSession.projectInfo;
        if (question != null && !TextUtils.isEmpty(question.picPath)) {
            // picPath is stored as a URI string, so it is parsed back to a filesystem path; the
            // camera then overwrites that record's picture.
            photoFile = new File(Uri.parse(question.picPath).getPath());
        } else {
            // tmptmp.jpg is reused for every capture made without a current record.
            photoFile = new File(ProjectSession.getEmbedDir(), "tmptmp.jpg");
        }
        // The parent folder is created so the camera app can write the file.
        photoFile.getParentFile().mkdirs();
        // On recreation, e.g. after rotation, the camera was already launched; launching it again
        // would start a second capture.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // No camera app is present: finishing without setResult gives the caller
            // RESULT_CANCELED.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // RESULT_OK alone is not taken as success; the output file must exist too.
        if (resultCode == RESULT_OK && photoFile.exists()) {
            if (openRecord) {
                // The Question goes to the editor as an extra, so it must be Serializable or
                // Parcelable.
                Question question = new Question();
                question.uuid = "tmptmp";
                question.picPath = Uri.fromFile(photoFile).toString();
                question.checked = 1;
                Intent intent = new Intent(this, AppEmbedRecordEditActivity.class);
                intent.putExtra("question", question);
                startActivity(intent);
            }
            // The editor is already started, and the caller still gets RESULT_OK with status 1 as
            // this activity finishes.
            Intent result = new Intent();
            result.putExtra("status", 1);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
