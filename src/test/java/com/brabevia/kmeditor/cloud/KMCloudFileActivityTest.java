package com.brabevia.kmeditor.cloud;

import static com.brabevia.kmeditor.personal.Accounts.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.personal.Accounts;
import com.brabevia.kmeditor.tagdetails.ModelDetailsActivity;
import com.brabevia.kmeditor.tagdetails.SearchForActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmeditor.widget.CTreeNode;
import com.brabevia.kmlib.kmwidget.KMEDTextView;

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

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class KMCloudFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * data holds the server's stored tables and content holds the template tree it serves. Both
     * are fresh temporary folders for each case.
     */
    private File data;
    private File content;
    /**
     * The bytes of the bundled sample label. They are used for both templates and the uploaded
     * favourite, and compared after download.
     */
    private byte[] sample;

    @After
    public void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    private KMCloudFileActivity openCloud() throws Exception {
        data = tmp.newFolder();
        content = tmp.newFolder();
        File dir = new File(content, "templates/A#标签/常用");
        dir.mkdirs();
        // Read from the app's assets, so the server serves a real label file.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("label/sample1.xlsd")) {
            sample = in.readAllBytes();
        }
        Files.write(new File(dir, "样品.xlsd").toPath(), sample);
        // Two templates go in A#标签/常用. The search for 物 later narrows them to 物流 alone.
        Files.write(new File(dir, "物流.xlsd").toPath(), sample);
        ServerStandIn.start(ServerStandIn.PORT, data, content);
        Accounts.loginOnServer(data, "13800000007");
        return Accounts.open(KMCloudFileActivity.class, Accounts.tapOnHome(R.id.iv_cloud));
    }

    /** The templates in the list's adapter (the list view under it counts only what it was told of). */
    private static int templates(ListView list) {
        // The adapter returned here also counts footer rows, so these are subtracted. For example,
        // 2 templates plus one footer gives 3 - 1 = 2.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void commonTemplatesOfTheFirstCategoryAreListedAndSearched() throws Exception {
        KMCloudFileActivity act = openCloud();
        ListView labels = act.findViewById(R.id.lv_labels);
        ListView tree = act.findViewById(R.id.treelist);
        // The list fills from the server's reply, so the test waits for it.
        waitFor(() -> templates(labels) == 2);

        assertEquals(2, templates(labels));
        // The summary line counts the same two templates.
        assertEquals("共2个模板", ((TextView) act.findViewById(R.id.tv_statics)).getText().toString());
        // The category tree must have at least two rows; the exact count is left open.
        assertTrue(tree.getAdapter().getCount() >= 2);

        ((KMEDTextView) act.findViewById(R.id.tv_search)).setText("物");
        // Searches the cloud screen for 物.
        act.findViewById(R.id.iv_search).performClick();
        Thread.sleep(1000); // the server answers; the list changes only when the main thread takes the answer
        // Both templates are still listed, because the reply has not yet been run on the main
        // thread.
        assertEquals(2, templates(labels));
        // Once the reply runs, only 物流 matches.
        waitFor(() -> templates(labels) == 1);
        assertEquals(1, templates(labels));
    }

    @Test
    public void aTemplateIsDownloadedAndOpenedInTheEditor() throws Exception {
        KMCloudFileActivity act = openCloud();
        ListView labels = act.findViewById(R.id.lv_labels);
        waitFor(() -> templates(labels) == 2);
        // Opens the details of the first template. The started intent is taken from the cloud
        // screen's shadow.
        labels.getAdapter().getView(0, null, labels).findViewById(R.id.iv_detail).performClick();
        Intent details = shadowOf(act).getNextStartedActivity();
        // Robolectric records the started activity instead of launching it, so the details screen
        // is built by hand from that intent.
        KMModelDetailsShowActivity show = Robolectric.buildActivity(KMModelDetailsShowActivity.class, details).setup().get();
        TextView name = show.findViewById(R.id.tv_show_tag_details_name);
        // The name fills in after the server answers, so the test waits for it before tapping
        // edit.
        waitFor(() -> name.getText().length() > 0);
        show.findViewById(R.id.btn_newedit).performClick();
        // peek leaves the intent in place so that the next line can take it.
        waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);

        Intent editor = shadowOf(show).getNextStartedActivity();
        assertEquals(LabelEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("newcopy", editor.getStringExtra("action"));
        // The file named by xmlpath must hold exactly the sample bytes the server served.
        assertArrayEquals(sample, Files.readAllBytes(new File(editor.getStringExtra("xmlpath")).toPath()));
    }

    @Test
    public void aTopCategoryWithoutSubcategoriesIsTappedOnTheTemplateScreen() throws Exception {
        openCloud();
        // Adds top category B, with no subcategory, directly on the server.
        Accounts.get("/templete/addcategory?userId=" + app.util.KMApplication.getInstance().getUserId_2() + "&category=B&categoryId=");
        KMTemplateActivity act = Robolectric.buildActivity(KMTemplateActivity.class).setup().get();
        ListView tree = act.findViewById(R.id.treelist);
        // Two rows are expected, one of them B. Their order is not assumed, so B's position is
        // found first.
        waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 2);
        int b = "B".equals(((CTreeNode) tree.getAdapter().getItem(0)).getName()) ? 0 : 1;
        assertEquals("B", ((CTreeNode) tree.getAdapter().getItem(b)).getName());

        // The view is null; the position and the id are both B's index.
        tree.performItemClick(null, b, b);
        // Tapping a category with nothing under it must not close the screen.
        assertFalse(act.isFinishing());
    }

    /** The template screen, opened on C_常用, which holds one template (with the given details, when not null). */
    private KMTemplateActivity openOnOneTemplate(String details) throws Exception {
        openCloud();
        // Adds a third top category C with one template, 箱唛, in its 常用 subcategory. When given,
        // the JSON beside it holds the template's details.
        new File(content, "templates/C/常用").mkdirs();
        Files.write(new File(content, "templates/C/常用/箱唛.xlsd").toPath(), sample);
        if (details != null) Files.write(new File(content, "templates/C/常用/箱唛.json").toPath(), details.getBytes("UTF-8"));
        KMTemplateActivity act = Robolectric.buildActivity(KMTemplateActivity.class).setup().get();
        ListView tree = act.findViewById(R.id.treelist);
        ListView labels = act.findViewById(R.id.lv_labels);
        // Waits for three tree rows before tapping one by its position.
        waitFor(() -> tree.getAdapter() != null && tree.getAdapter().getCount() == 3);
        tree.performItemClick(null, 2, 2); // C_常用
        // Returns only once C_常用's single template is listed.
        waitFor(() -> templates(labels) == 1);
        return act;
    }

    @Test
    public void theTemplateScreensListChangesOnlyWhenItsMainThreadTakesTheReply() throws Exception {
        KMTemplateActivity act = openOnOneTemplate(null);
        ListView tree = act.findViewById(R.id.treelist);
        ListView labels = act.findViewById(R.id.lv_labels);
        assertEquals(1, templates(labels));

        tree.performItemClick(null, 0, 0); // A#标签, which holds none
        // Runs the main looper for 200 ms of its clock.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Accounts.untilPosted(() -> true); // the reply is in
        labels.layout(0, 10, labels.getWidth(), labels.getHeight()); // a layout pass; throws when the rows changed untold
        // Once the reply runs, the list is empty.
        waitFor(() -> templates(labels) == 0);
        assertEquals(0, templates(labels));
    }

    @Test
    public void theTemplateScreensFavouritesTabTappedAgainListsEachFavouriteOnce() throws Exception {
        openCloud();
        // The favourite must be on the server before the template screen opens.
        upFavourite();
        KMTemplateActivity act = Robolectric.buildActivity(KMTemplateActivity.class).setup().get();
        ListView favourites = act.findViewById(R.id.lv_person);
        // On this screen, img1 is the favourites tab.
        act.findViewById(R.id.img1).performClick();
        try {
            // The first answer fills one row.
            waitFor(() -> favourites.getAdapter() != null && favourites.getCount() == 1);
            act.findViewById(R.id.img1).performClick(); // again, twice, before an answer
            act.findViewById(R.id.img1).performClick();
            favourites.layout(0, 10, favourites.getWidth(), favourites.getHeight()); // a layout pass; throws when the rows changed untold
            waitFor(() -> favourites.getCount() == 1);
            Thread.sleep(500); // the second answer
            // Runs everything the main looper holds, including the later replies.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Still one row: tapping the tab again did not list the favourite twice.
            assertEquals(1, favourites.getCount());
        } finally {
            act.findViewById(R.id.img2).performClick(); // the screen opens on the view chosen last: the tree again for the next case
        }
    }

    @Test
    public void theSearchScreensListChangesOnlyWhenItsMainThreadTakesTheReply() throws Exception {
        openCloud();
        // Opened directly with type 1 and the pattern *, which ends with both seeded templates
        // listed.
        SearchForActivity act = Robolectric.buildActivity(SearchForActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SearchForActivity.class).putExtra("type", "1").putExtra("sarchefor", "*")).setup().get();
        ListView list = act.findViewById(R.id.lv_searchfor_content_show);
        Accounts.untilPosted(() -> list.getAdapter().getCount() == 0); // the reply is in
        assertEquals(list.getCount(), list.getAdapter().getCount()); // the list view knows every row of its adapter
        // These are the two seeded templates.
        waitFor(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());
    }

    @Test
    public void aTemplatesDetailsShowItsQuantity() throws Exception {
        // The details JSON gives a quantity of 500张, which the details screen must show.
        KMTemplateActivity act = openOnOneTemplate("{\"quantity\":\"500张\"}");
        ListView labels = act.findViewById(R.id.lv_labels);
        labels.getAdapter().getView(0, null, labels).findViewById(R.id.iv_detail).performClick();
        // The details screen is built from the intent that the row's detail button started.
        ModelDetailsActivity details = Robolectric.buildActivity(ModelDetailsActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        TextView quantity = details.findViewById(R.id.tv_quantity);
        waitFor(() -> quantity.getText().length() > 0);

        assertEquals("500张", quantity.getText().toString());
    }

    @Test
    public void designingATemplateWhoseDetailsDidNotArriveDoesNothing() {
        // Opened with id 1 without openCloud, so no server is running and no details ever arrive.
        ModelDetailsActivity details = Robolectric.buildActivity(ModelDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ModelDetailsActivity.class).putExtra("id", "1")).setup().get();
        details.findViewById(R.id.ll_edit_details).performClick();
        // With no details, tapping design must start nothing.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /** Uploads one favourite, 我的心仪, for the user logged in. */
    private void upFavourite() throws Exception {
        // The same fields as the favourite upload in CloudDialogsTest, but carrying the real
        // sample bytes.
        String userId = app.util.KMApplication.getInstance().getUserId_2();
        okhttp3.RequestBody up = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("userId", userId).addFormDataPart("fileId", "fav-1").addFormDataPart("fileName", "我的心仪")
                .addFormDataPart("size", "40x30").addFormDataPart("img", "")
                .addFormDataPart("file", "fav.xlsd", okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/octet-stream"), sample))
                .build();
        // Blocks until the server answers, and closes the response straight away.
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://127.0.0.1:" + ServerStandIn.PORT + "/favourite/up2")
                .post(up).build()).execute().close();
    }

    @Test
    public void theFavouritesTabListsTheUsersFavourites() throws Exception {
        KMCloudFileActivity act = openCloud();
        upFavourite();
        // imgbtn1 opens the favourites tab, which fills from the server.
        act.findViewById(R.id.imgbtn1).performClick();
        ListView favourites = act.findViewById(R.id.lv_person);
        waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() == 1);

        assertEquals(1, favourites.getAdapter().getCount());
        // A row built from the adapter must show the uploaded name.
        android.view.View row = favourites.getAdapter().getView(0, null, favourites);
        assertEquals("我的心仪", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
    }
}
