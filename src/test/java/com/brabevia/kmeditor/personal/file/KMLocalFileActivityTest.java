/*
 * A Robolectric test of the local file list syncing with the server in both directions and then
 * sharing a file. It puts one label file on the phone and registers it in ModelDatabase, uploads a
 * second label straight to the server as another phone would, and writes two preferences before
 * the screen opens. It then waits until the local file is on the server, the cloud file is on disk
 * and the list shows both, and finally selects one row and shares it.
 */
package com.brabevia.kmeditor.personal.file;

import static com.brabevia.kmeditor.personal.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.personal.Accounts;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.AppPaths;
import app.util.KMApplication;
import app.util.PrefsHelper;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class KMLocalFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    /**
     * Reads a file packed in the app's assets; try-with-resources closes the stream.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theLocalLabelIsUploadedTheCloudOneDownloadedAndOneIsShared() throws Exception {
        File data = tmp.newFolder();
        ServerStandIn.start(ServerStandIn.PORT, data, tmp.newFolder());
        String userId = Accounts.loginOnServer(data, "13800000008");
        String uid = KMApplication.getInstance().getUid();
        // on this phone: sample-0001 in the user's area; on the cloud (uploaded by another phone): sample-0002
        File local = new File(AppPaths.getUserPath(uid), "sample-0001.xlsd");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), asset("label/sample1.xlsd"));
        // Recording the file in the model database makes it part of the user's local files, not
        // just a file in the folder.
        ModelDatabase.saveModelFile(uid, local.getPath(), 0);
        // Built the way an upload from another phone would be; the file part's name joins user id,
        // model id and a third field with "|".
        RequestBody up = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userid", userId).addFormDataPart("modelid", "sample-0002").addFormDataPart("labelname", "样品2")
                .addFormDataPart("file", userId + "|sample-0002|x", RequestBody.create(MediaType.parse("application/octet-stream"), asset("label/sample2.xlsd")))
                .build();
        // Runs the upload synchronously before the screen opens; close() releases the response.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + ServerStandIn.PORT + "/file/up").post(up).build()).execute().close();
        // Both preferences are committed before the activity is built, so they are already stored
        // when it starts.
        PrefsHelper.getInstance().putInt2("KMFILE_CURRENTPAGE", 1);
        PrefsHelper.getInstance().putBoolean2("FILE_COMMON_CHANGED", true);
        PrefsHelper.getInstance().commit();

        KMLocalFileActivity act = Robolectric.buildActivity(KMLocalFileActivity.class).setup().get();
        ListView list = act.findViewById(R.id.lv_myfiles_swipe);
        File downloaded = new File(AppPaths.getUserPath(uid), "sample-0002.xlsd");
        // The three conditions are checked together because upload, download and list refresh
        // finish in no fixed order.
        waitFor(() -> Accounts.table(data, "files").has(userId + "/sample-0001") && downloaded.exists() && list.getAdapter().getCount() == 2);

        assertTrue(Accounts.table(data, "files").has(userId + "/sample-0001"));
        assertTrue(downloaded.exists());
        assertEquals(2, list.getAdapter().getCount());

        // getView with a null convertView builds a new row for item 0; clicking its check box
        // selects that item in the adapter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.iv_check).performClick();
        act.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and the file goes out as
        // a content URI, not a file path.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }
}
