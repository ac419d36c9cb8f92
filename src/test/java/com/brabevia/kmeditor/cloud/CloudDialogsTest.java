package com.brabevia.kmeditor.cloud;

import static com.brabevia.kmeditor.BlockingDialogs.answer;
import static com.brabevia.kmeditor.BlockingDialogs.back;
import static com.brabevia.kmeditor.BlockingDialogs.open;
import static com.brabevia.kmeditor.personal.Accounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.Accounts;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.util.KMApplication;
import standin.server.ServerStandIn;

/** The cloud screen's jobs that ask in blocking dialogs: the category admin tools and a favourite's share and delete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class CloudDialogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server's data folder, read back through Accounts.table to see what each dialog changed.
     * Every openCloud sets it anew.
     */
    private File data;

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    /**
     * Seeds one template under a top category and its 常用 subcategory, then starts the server over
     * the two folders. It logs in a fixed phone number and opens the cloud screen through the home
     * screen's cloud icon.
     */
    private KMCloudFileActivity openCloud() throws Exception {
        data = tmp.newFolder();
        File content = tmp.newFolder();
        File dir = new File(content, "templates/A#标签/常用");
        dir.mkdirs();
        // These cases never read the template's contents, so one byte is enough.
        java.nio.file.Files.write(new File(dir, "样品.xlsd").toPath(), new byte[]{1});
        ServerStandIn.start(ServerStandIn.PORT, data, content);
        Accounts.loginOnServer(data, "13800000007");
        return Accounts.open(KMCloudFileActivity.class, Accounts.tapOnHome(R.id.iv_cloud));
    }

    /** Taps the button, answers its dialog with the texts typed; the server's answer, shown as a toast. */
    private static String toastAfter(View button, Object... typed) throws Exception {
        // Clears the last toast so the wait below cannot match one left over from an earlier step.
        ShadowToast.reset();
        // typed pairs each field's id with the text to put in it. The button with id btnok is then
        // pressed.
        answer(open(button::performClick), R.id.btnok, typed);
        // The reply comes asynchronously, so the toast is waited for rather than read at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The full edition's category tools in the share zone, which a logged-in user works in. */
    @Test
    public void aUserAddsRenamesAndRemovesCategoriesInTheShareZone() throws Exception {
        KMCloudFileActivity act = openCloud();
        // Switches to the share zone tab, where the add button must be visible.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> act.findViewById(R.id.imgbtn3).performClick());
        assertTrue(act.findViewById(R.id.btnTypeAdd).isShown());

        // Adds top category 文具 with subcategory 办公.
        assertEquals("分类已添加", toastAfter(act.findViewById(R.id.btnTypeAdd), R.id.editID, "文具", R.id.editText, "办公"));
        // Under the SHARE zone, the categories table maps each top category to a JSON array of its
        // subcategories.
        assertEquals("[\"办公\"]", Accounts.table(data, "categories").getAsJsonObject("SHARE").get("文具").toString());

        // A subcategory is named as top and sub joined by an underscore. Here 办公 under 文具 becomes
        // 常备.
        assertEquals("分类已改名", toastAfter(act.findViewById(R.id.btnTypeRename), R.id.editText, "文具_办公", R.id.editNew, "常备"));
        assertEquals("[\"常备\"]", Accounts.table(data, "categories").getAsJsonObject("SHARE").get("文具").toString());

        // Removing the last subcategory leaves the top category with an empty array instead of
        // deleting it.
        assertEquals("分类已删除", toastAfter(act.findViewById(R.id.btnTypeRemove), R.id.editText, "文具_常备"));
        assertEquals("[]", Accounts.table(data, "categories").getAsJsonObject("SHARE").get("文具").toString());
    }

    /** The Back key leaves each category tool without a change, and the screen goes on. */
    @Test
    public void theBackKeyLeavesTheCategoryToolsWithoutAChange() throws Exception {
        KMCloudFileActivity act = openCloud();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> act.findViewById(R.id.imgbtn3).performClick());
        // Waits until the table holds a SHARE entry before taking the snapshot that the dialogs
        // are compared against.
        waitFor(() -> Accounts.table(data, "categories").has("SHARE"));
        String categories = Accounts.table(data, "categories").toString();

        // Each tool's dialog is opened and dismissed with Back in turn. A change made by any of
        // the three would show in the comparison below.
        back(open(act.findViewById(R.id.btnTypeAdd)::performClick));
        back(open(act.findViewById(R.id.btnTypeRename)::performClick));
        back(open(act.findViewById(R.id.btnTypeRemove)::performClick));
        assertEquals(categories, Accounts.table(data, "categories").toString());
    }

    @Test
    public void aFavouriteIsSharedUnderTheTypedCategoryAndDeletedAfterConfirming() throws Exception {
        KMCloudFileActivity act = openCloud();
        String userId = KMApplication.getInstance().getUserId_2();
        // Stores a favourite named 我的心仪 with id fav-1 for the logged-in user, posting a multipart
        // form straight to the server rather than going through the app.
        okhttp3.RequestBody up = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("userId", userId).addFormDataPart("fileId", "fav-1").addFormDataPart("fileName", "我的心仪")
                .addFormDataPart("size", "40x30").addFormDataPart("img", "")
                .addFormDataPart("file", "fav.xlsd", okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), new byte[]{1}))
                .build();
        // A blocking call, so the favourite is stored before the tab opens. Closing the response
        // releases its connection.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://127.0.0.1:" + ServerStandIn.PORT + "/favourite/up2")
                .post(up).build()).execute().close();
        // The first tab lists the user's favourites and fills once the server replies.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> act.findViewById(R.id.imgbtn1).performClick());
        ListView favourites = act.findViewById(R.id.lv_person);
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 1);
        View[] row = new View[1];
        // The row is built on the main thread. The one-element array carries it out of the lambda,
        // which cannot assign a local variable.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> row[0] = favourites.getAdapter().getView(0, null, favourites));
        assertEquals("我的心仪", ((TextView) row[0].findViewById(R.id.tv_name)).getText().toString());

        // Dismissing the share dialog with Back must leave the favourite unshared (0).
        back(open(row[0].findViewById(R.id.ib_share)::performClick));
        assertEquals(0, Accounts.table(data, "favourites").getAsJsonObject("fav-1").get("shared").getAsInt());
        // This time a category is typed and tv_ok is pressed. The server then marks the favourite
        // shared (1) under that category.
        answer(open(row[0].findViewById(R.id.ib_share)::performClick), R.id.tv_ok, R.id.edShareType, "办公");
        waitFor(() -> Accounts.table(data, "favourites").getAsJsonObject("fav-1").get("shared").getAsInt() == 1);
        assertEquals("办公", Accounts.table(data, "favourites").getAsJsonObject("fav-1").get("category").getAsString());

        // Deleting first asks in an AlertDialog whose message quotes the favourite's name.
        Dialog ask = open(row[0].findViewById(R.id.ib_delete)::performClick);
        assertEquals("要删除标签【我的心仪】的心仪吗？", shadowOf((AlertDialog) ask).getMessage().toString());
        // button1 is the dialog's positive button.
        answer(ask, android.R.id.button1);
        waitFor(() -> favourites.getAdapter().getCount() == 0);
        assertEquals(0, favourites.getAdapter().getCount());
        // Once the list is empty, the server's table no longer holds the favourite either.
        assertFalse(Accounts.table(data, "favourites").has("fav-1"));
    }
}
