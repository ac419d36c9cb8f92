/*
 * Runs the home screen's jobs under Robolectric with native graphics: it launches MainActivity,
 * taps views, and follows started intents into the screens they open. Before each test,
 * freshInstallWithStandIns wipes the test folder, label tables and preferences. It then serves the
 * content folder through ServerStandIn and pairs a Bluetooth PrinterStandIn; close undoes the
 * printer selection, sync service, printer and server. The helpers keep the timing the screen
 * relies on. tap moves the clock 2 s before each click and idle drains the main looper. await
 * alternates real sleeps with clock advances so background HTTP and printer threads can deliver.
 * Tests shape the server's answers by writing files into content before launch.
 */
package com.brabevia.kmeditor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.cloud.KMCloudFileActivity;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.brabevia.kmeditor.first_installation.CheckPrototypeActivity;
import com.brabevia.kmeditor.first_installation.GuideActivity;
import com.brabevia.kmeditor.fragment.Activity_Mall;
import com.brabevia.kmeditor.fragment.Activity_New;
import com.brabevia.kmeditor.fragment.Fragment_HomePage;
import com.brabevia.kmeditor.fragment.Fragment_Labels;
import com.brabevia.kmeditor.fragment.Fragment_Models;
import com.brabevia.kmeditor.personal.KMPersonPrintHisActivity;
import com.brabevia.kmeditor.personal.file.KMLocalFileActivity;
import com.brabevia.kmeditor.report.SyncService;
import com.brabevia.kmeditor.share.KMFileImportPreviewActivity;
import com.brabevia.kmeditor.setting.ScanActivity;
import com.brabevia.kmeditor.tagdetails.SearchForActivity;
import com.brabevia.kmeditor.shopping.CommodityShoppingActivity;
import com.brabevia.kmeditor.ui.KMEditorPrintReviewActivity;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmeditor.usrinstance.UserInstanceActivity;
import app.util.PrefsHelper;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.scan.view.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import standin.printer.PrinterStandIn;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's jobs, started as a user starts them: the launcher activity, then taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    static {
        // before the application loads the server addresses
        System.setProperty("kmeditor.server", "http://127.0.0.1:" + ServerStandIn.PORT);
    }

    /**
     * Set by launch. close destroys it only when non-null, which is why the sync test sets it to
     * null after destroying the screen itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * launchConnectedToAT20 replaces it with a T20 device, so close always closes whichever
     * printer is current.
     */
    private PrinterStandIn printer;

    /**
     * Folder that ServerStandIn serves; tests write products, banners, updates and templates here
     * before launching.
     */
    private File content;

    /**
     * Runs before every test. The root dir is set before the database is read, and rows are
     * cleared only when getDatabase returns a database.
     */
    @Before
    public void freshInstallWithStandIns() throws Exception {
        File dir = new File("target/home-test").getAbsoluteFile();
        // Removes the previous test's server, content and printer folders so each test starts
        // empty.
        deleteTree(dir);
        content = new File(dir, "content");
        content.mkdirs();
        // a fresh install: no stored settings, no label rows left by an earlier test (the app keeps both in statics);
        // the app's root dir is this test's storage, as at a process start (AppConfig keeps it in a static)
        AppConfig.initRootDir(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        android.database.sqlite.SQLiteDatabase db = ModelDatabase.getDatabase();
        if (db != null)
            for (String table : new String[]{"ModelInfo", "tblprinthis", "tblrecordsync", "tblLabelAttr"})
                db.execSQL("delete from " + table);
        // the phone has a shared storage volume and knows which package runs under this uid (all-files access is
        // looked up by both)
        ShadowEnvironment.addExternalDir("storage");
        PrefsHelper.getInstance().enteredit().clear();
        PrefsHelper.getInstance().commit();
        // Listens on the port that the static block wrote into kmeditor.server.
        ServerStandIn.start(ServerStandIn.PORT, new File(dir, "server"), content);
        // Pairs a printer named T10-0001 whose received pages are kept under dir/printer and
        // exposed through printer.pages.
        printer = PrinterStandIn.pairBluetooth("T10-0001", new File(dir, "printer"));
        Application app = RuntimeEnvironment.getApplication();
        // Maps this uid to the app's package and grants every permission in its package info, so
        // no permission dialog interrupts a test.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * Depth first, because File.delete fails on a directory that still has children. A plain file
     * has a null listFiles and is simply deleted; failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteTree(c);
        f.delete();
    }

    /**
     * setup takes the activity to resumed; idle then runs the work it posted before any assertion
     * reads the screen.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Lets background threads (HTTP, printer) finish: up to 20 s, until done says so. */
    private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 200 ms, about 20 s. Each round sleeps in real time for other
        // threads, moves the Robolectric clock by the same 200 ms so delayed messages come due,
        // then idles. It returns silently on timeout, so callers assert the condition again.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            idle();
        }
    }

    @After
    public void close() throws Exception {
        // The screen closes first, before the printer, sync service and server it talks to are
        // shut down.
        if (controller != null)
            controller.pause().stop().destroy();
        // the next fresh install has no printer connected or chosen (the app keeps both in statics)
        if (app.crypto.PrinterManager.getInstance().isConnected())
            app.crypto.PrinterManager.getPrinter().close();
        app.crypto.PrinterManager.getPrinter().selectDevice("", "", app.print.barcode.ConnectionType.SPP);
        SyncService.stopService();
        printer.close();
        ServerStandIn.stop();
    }

    private void idle() {
        // Runs every task posted to the main looper up to the current clock; tasks delayed past it
        // wait for a clock advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the home screen, a second after the previous tap (BaseClickListener's quick clicks). */
    private void tap(int id) {
        // Advancing 2 s clears that interval even when taps come back to back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
        idle();
    }

    private RecyclerView labels() {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // A RecyclerView creates row views only during layout, so without this measure and layout
        // at 1000×600 px getChildAt(0) would be null; adapter counts do not need it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 600);
        return list;
    }


    /** Opens the more sheet and taps the tile with this text (the untitled tile: ""). */
    private void more(String text) {
        tap(R.id.iv_more);
        // The sheet is the latest dialog; each grid item is a map whose "text" entry is the tile's
        // label.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (text.equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("text"))) {
                // Passes the position as both position and id, with no view.
                grid.performItemClick(null, i, i);
                idle();
                return;
            }
        // A missing tile fails the test instead of tapping nothing.
        throw new AssertionError("no tile " + text);
    }

    private void connectThePairedPrinter() throws InterruptedException {
        tap(R.id.rr_connect);
        // The connect tap opens the printer settings dialog, whose list holds the paired printer
        // as its first row.
        Dialog settings = ShadowDialog.getLatestDialog();
        RecyclerView printers = settings.findViewById(R.id.pr_recycleview);
        // Measured and laid out at 800×600 so the list creates its first row for the click.
        printers.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        printers.layout(0, 0, 800, 600);
        printers.getChildAt(0).performClick();
        // The connection is made off the main looper, hence the await of up to 20 s.
        await(() -> app.crypto.PrinterManager.getInstance().isConnected());
        // Closes the settings dialog once the wait ends, so the home screen is in front again.
        settings.cancel();
    }

    @Test
    public void startCopiesTheSampleLabelsAndShowsThemWithThePrinterBar() throws Exception {
        launch();
        // Every asset under label must be copied into the label dir and listed. For example, three
        // shipped files give three copied files and three rows.
        String[] shipped = activity.getAssets().list("label");
        assertTrue(shipped.length > 0);
        for (String name : shipped)
            assertTrue(name, new File(app.AppPaths.getLabelDir(""), name).exists());
        assertEquals(shipped.length, labels().getAdapter().getItemCount());
        assertTrue(new File(app.AppPaths.getFontDir(), "SIMHEI.TTF").exists());
        assertNotNull(activity.findViewById(R.id.banner));
        // A fresh install shows position 0 in the title.
        assertTrue(((TextView) activity.findViewById(R.id.tv_title)).getText().toString().startsWith("0:"));
    }

    @Test
    public void tappingALabelOpensItInTheEditor() {
        launch();
        // The first row opens the editor in edit mode, with a lid that names a stored model.
        labels().getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabelEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("edit", started.getStringExtra("action"));
        assertNotNull(ModelDatabase.findModel(started.getStringExtra("lid")));
    }

    @Test
    public void favouriteDirectionAndDetailsOfTheCurrentLabel() {
        launch();
        String title = ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
        // The title's digits before the colon give the current model's position in the list.
        BeanModel before = activity.models.getModelByPos(Integer.parseInt(title.substring(0, title.indexOf(':'))));
        int rotation = before.labelRotation;
        tap(R.id.iv_description);
        // The favourite icon stores "1" in the row's description.
        assertEquals("1", ModelDatabase.findModel(before.modelid).description);
        tap(R.id.iv_direction);
        // Each direction tap adds 90 degrees; for example, a rotation of 0 is stored as 90.
        assertEquals(rotation + 90, ModelDatabase.findModel(before.modelid).labelRotation);
        tap(R.id.tv_title);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(before.labelName, ((TextView) details.findViewById(R.id.tv_label_name)).getText().toString());
    }

    @Test
    public void theDirectionIconShowsTheCurrentLabelsPrintDirection() {
        launch();
        android.widget.ImageView direction = activity.findViewById(R.id.iv_direction);
        // A fresh label shows the up-arrow icon.
        assertEquals(R.drawable.n_movesize_up, shadowOf(direction.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void newLabelOpensTheEditorWithTheChosenSize() {
        launch();
        tap(R.id.iv_newer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming the size dialog unchanged starts the editor with the default 80 by 50 size.
        dialog.findViewById(R.id.ll_confirm).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LabelEditActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("new", started.getStringExtra("action"));
        assertEquals(80f, Float.parseFloat(started.getStringExtra("width")), 0.01f);
        assertEquals(50f, Float.parseFloat(started.getStringExtra("height")), 0.01f);
    }

    @Test
    public void theMoreSheetOpensTheCloudFiles() {
        launch();
        tap(R.id.iv_more);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        // The cloud files tile is position 2 of the sheet, so this test depends on the tile order.
        grid.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KMCloudFileActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void printingTheCurrentLabelSendsAPageToThePrinterAndKeepsItInThePrintHistory() throws Exception {
        launch();
        connectThePairedPrinter();
        // The bar shows the connected printer's name.
        assertEquals("T10-0001", ((TextView) activity.findViewById(R.id.tv_printer)).getText().toString());
        tap(R.id.rr_printing);
        // awaitPages waits up to 20000 ms for one page and returns how many pages arrived.
        assertEquals(1, printer.awaitPages(1, 20000));
        assertTrue(printer.pages.get(0).length() > 0);
        // the job ends once the printer reports the page printed, and its progress dialog closes (else the next
        // print reuses it)
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
        assertTrue(!app.print.progress.PrintProgressDialog.getInstance().isRunning());

        // more sheet, 打印历史: the page is listed, and a tap shows it again with its printer
        more("打印历史");
        // Robolectric records started intents without starting them, so the history screen is
        // built from the intent here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity history = Robolectric.buildActivity(KMPersonPrintHisActivity.class, started).setup().get();
        android.widget.ListView rows = history.findViewById(R.id.lv_myfiles_swipe);
        assertEquals(1, rows.getAdapter().getCount());
        // getView supplies a real row view for the click on the single history entry.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent shown = shadowOf(history).getNextStartedActivity();
        Activity review = Robolectric.buildActivity(KMEditorPrintReviewActivity.class, shown).setup().get();
        // The review screen names the printer that took the page.
        assertEquals("T10-0001", ((TextView) review.findViewById(R.id.tv_dev)).getText().toString());
        assertNotNull(((android.widget.ImageView) review.findViewById(R.id.printviewlabelimage)).getDrawable());
    }

    @Test
    public void theUntitledTileLogsTheHomeLayout() {
        launch();
        more("");
        // The untitled tile is found by its empty text; its log line starts with 标签:.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("标签:")));
    }

    /** A T20 printer is paired and the home screen connects it. */
    private void launchConnectedToAT20() throws Exception {
        // The T10 is closed first so only the T20 is paired; the new device reuses the same
        // printer folder.
        printer.close();
        printer = PrinterStandIn.pairBluetooth("T20-0001", new File(content.getParentFile(), "printer"));
        // The T20 must be paired before launch so the connect list shows it as the first row.
        launch();
        connectThePairedPrinter();
    }

    @Test
    public void longTextTileDropsTheT20PrinterConnection() throws Exception {
        launchConnectedToAT20();
        assertTrue(app.crypto.PrinterManager.getInstance().isConnected());
        // The long-text tile on a T20 drops the link, and the home screen shows the
        // printer-disconnected toast.
        more("长文本");
        // the link drops (the home screen says so; its printer monitor then connects the printer again)
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(activity.getString(R.string.printerdisconnected)));
    }

    @Test
    public void switchingOnTheBatteryCheckKeepsTheConnectedPrinterAndShowsItsBattery() throws Exception {
        launchConnectedToAT20();
        android.widget.ImageView battery = activity.findViewById(R.id.iv_battery);
        // the stand-in reports battery level 5
        await(() -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.n_battery_high);
        // 我, 系统设置: the automatic battery check is switched on, then back to the home screen
        controller.pause();
        // The settings screen is built directly while home is paused, as if the user had opened it
        // from home.
        Robolectric.buildActivity(com.brabevia.kmeditor.personal.KMPersonConfigActivity.class).setup().get()
                .findViewById(R.id.chkbattery).performClick();
        // Resuming home is the return from settings; the connection and battery icon must both
        // survive it.
        controller.resume();
        assertTrue(app.crypto.PrinterManager.getInstance().isConnected());
        assertEquals(R.drawable.n_battery_high, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theMallListsTheProductsOfTheServerAndOpensOne() throws Exception {
        Activity mall = openTheMallWithOneProduct();
        GridView products = mall.findViewById(R.id.gv_show_mall);
        // The product list comes from a background request, so the adapter count is awaited.
        await(() -> products.getAdapter().getCount() == 1);
        View item = products.getAdapter().getView(0, null, products);
        assertEquals("热敏标签纸", ((TextView) item.findViewById(R.id.tv_mall_name)).getText().toString());
        item.findViewById(R.id.ll_gridview_mall_item).performClick();
        Intent page = shadowOf(mall).getNextStartedActivity();
        assertEquals(CommodityShoppingActivity.class.getName(), page.getComponent().getClassName());
        // The id is the product file's name without .json: 2001.json gives "2001".
        assertEquals("2001", page.getStringExtra("id"));
    }

    @Test
    public void theMallsGridChangesOnlyWhenItsMainThreadTakesTheReply() throws Exception {
        GridView products = openTheMallWithOneProduct().findViewById(R.id.gv_show_mall);
        com.brabevia.kmeditor.personal.Accounts.untilPosted(() -> products.getAdapter().getCount() == 0); // the reply is in
        assertEquals(products.getCount(), products.getAdapter().getCount()); // the grid knows every row of its adapter
        await(() -> products.getCount() == 1);
        assertEquals(1, products.getCount());
    }

    /** The server sells one product; the home screen opens the mall. */
    private Activity openTheMallWithOneProduct() throws Exception {
        // One JSON file under content/products is the server's entire catalogue.
        new File(content, "products").mkdirs();
        java.nio.file.Files.write(new File(content, "products/2001.json").toPath(),
                "{\"productName\":\"热敏标签纸\",\"price\":\"29.9\",\"productSize\":\"0\"}".getBytes("UTF-8"));
        return Robolectric.buildActivity(Activity_Mall.class, tapTheMall()).setup().get();
    }

    /** The home screen's mall tap; returns the mall screen that it starts. */
    private Intent tapTheMall() {
        launch();
        // the mall's loading spinner turns without end: frames run only as the clock moves
        ShadowChoreographer.setPaused(true);
        // The mall tap only records an intent; callers build the mall screen from it.
        tap(R.id.ll_mall);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMallsSpinnerStopsWhenTheServerCannotBeReached() throws Exception {
        Intent started = tapTheMall();
        // The server is stopped after the tap but before the mall screen is built, so the mall's
        // first request cannot connect.
        ServerStandIn.stop(); // no connection
        Activity mall = Robolectric.buildActivity(Activity_Mall.class, started).setup().get();
        View spinner = mall.findViewById(R.id.ll_show_loading);
        // The spinner must be hidden once the failed request is handled.
        await(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void sortAndFilterTheLabelListFromTheSettingDialog() {
        launch();
        tap(R.id.iv_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        com.brabevia.kmlib.kmwidget.KMMultiCheckView order = settings.findViewById(R.id.mc_sortmode);
        // The third sort option stores MAIN_ORDER 2 and orders rows by _id descending, newest
        // first; each shown model is matched in turn against that query.
        order.getChildAt(2).performClick();
        idle();
        assertEquals(2, PrefsHelper.getInstance().getInt("MAIN_ORDER", 0));
        java.util.List<BeanModel> shown = activity.models.getList();
        android.database.Cursor byId = ModelDatabase.getDatabase().rawQuery("select modelID from ModelInfo order by _id desc", null);
        for (BeanModel m : shown) {
            assertTrue(byId.moveToNext());
            assertEquals(byId.getString(0), m.modelid);
        }
        byId.close();
        // This filter keeps labels whose size starts with 50; exactly one sample label matches
        // after the reload.
        com.brabevia.kmeditor.app.AppState.whereClause = "LabelSize like '50%'";
        activity.reloadModels();
        idle();
        assertEquals(1, activity.models.getList().size());
    }

    @Test
    public void bannersAndANewerVersionComeFromTheServer() throws Exception {
        new File(content, "banners").mkdirs();
        new File(content, "update").mkdirs();
        // A PNG signature is enough for the server to list one banner.
        java.nio.file.Files.write(new File(content, "banners/spring.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The version in the update file's name must appear in the update dialog.
        java.nio.file.Files.write(new File(content, "update/KMEditor-99.0.apk").toPath(), new byte[]{'P', 'K'});
        launch();
        // Waits until the banners are loaded and a dialog has appeared, since each arrives on its
        // own request.
        await(() -> com.brabevia.kmeditor.home.BannerManager.banners != null && ShadowDialog.getLatestDialog() != null);
        assertEquals(1, com.brabevia.kmeditor.home.BannerManager.banners.size());
        TextView newVersion = ShadowDialog.getLatestDialog().findViewById(R.id.tv_newversion);
        assertTrue(newVersion.getText().toString().contains("99.0"));
    }

    @Test
    public void theLabelsOfALoggedInUserAreSyncedToTheServerUntilTheHomeScreenCloses() throws Exception {
        // Threads alive before launch are subtracted later, so only the sync thread started by
        // this test is counted.
        java.util.Set<Thread> before = syncThreads();
        launch();
        app.util.KMApplication kmApp = app.util.KMApplication.getInstance();
        kmApp.getUserInfo().setDownloadUrl("1001");
        kmApp.getUserInfo().setLatestVersion("1001");
        kmApp.saveUserInfo();
        BeanModel label = activity.models.getList().get(0);
        ModelDatabase.saveModelFile("1001", label.localPath, 0);
        SyncService.resetSync("标签");
        SyncService.resumeSync();
        File files = new File("target/home-test/server/files.json");
        // Waits until the label's syncflag reads 9; the server's files.json must then name the
        // model.
        await(() -> syncFlag(label.modelid) == 9);
        assertTrue(readText(files).contains(label.modelid));
        assertEquals(9, syncFlag(label.modelid));

        java.util.Set<Thread> started = syncThreads();
        started.removeAll(before);
        // Exactly one new SyncService thread is expected.
        assertEquals(1, started.size());
        // Destroying the home screen must end the sync thread within 5 s. controller is cleared so
        // close does not destroy the screen a second time.
        controller.pause().stop().destroy();
        controller = null;
        Thread sync = started.iterator().next();
        sync.join(5000);
        assertTrue(!sync.isAlive());
    }

    private static java.util.Set<Thread> syncThreads() {
        // Copies the live-thread snapshot into a mutable set, then keeps only alive SyncService
        // threads.
        java.util.Set<Thread> threads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !(t instanceof SyncService) || !t.isAlive());
        return threads;
    }

    @Test
    public void aLabelFileImportedFromThePhoneShowsInTheLocalFiles() throws Exception {
        // Places a copy of the sample1 asset in the phone's Download folder as the file the user
        // will pick.
        File mine = new File(android.os.Environment.getExternalStorageDirectory(), "Download/shelf-label.xlsd");
        mine.getParentFile().mkdirs();
        java.nio.file.Files.write(mine.toPath(), RuntimeEnvironment.getApplication().getAssets().open("label/sample1.xlsd").readAllBytes());
        launch();
        tap(R.id.iv_local);
        // Built from the intent the home screen's local-files tap recorded.
        ActivityController<KMLocalFileActivity> local = Robolectric.buildActivity(KMLocalFileActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        android.widget.ListView files = local.get().findViewById(R.id.lv_myfiles_swipe);
        // The count before import, so the final check expects exactly one more row.
        int listed = files.getAdapter().getCount();
        local.get().findViewById(R.id.iv_import).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ib_local).performClick();
        ActivityController<KMFileImportPreviewActivity> preview = Robolectric.buildActivity(KMFileImportPreviewActivity.class,
                shadowOf(local.get()).getNextStartedActivity()).setup();
        // The local-files screen is paused and stopped, as when the preview screen covers it.
        local.pause().stop();
        // the phone's file picker answers with the chosen file
        Intent pick = shadowOf(preview.get()).getNextStartedActivityForResult().intent;
        // Answers the picker request with a file Uri for the copied label.
        shadowOf(preview.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(mine)));
        preview.get().findViewById(R.id.ll_returnfile).performClick();
        // Returning the file must finish the preview screen.
        assertTrue(preview.get().isFinishing());
        preview.pause().stop().destroy();
        // Bringing the local-files screen back must list the imported file.
        local.restart().start().resume();
        idle();
        assertEquals(listed + 1, files.getAdapter().getCount());
    }

    private static int syncFlag(String modelId) {
        android.database.Cursor c = ModelDatabase.getDatabase().rawQuery("select syncflag from ModelInfo where modelID=?", new String[]{modelId});
        // Returns -1 when no row has this id, so a missing row never passes as a real flag.
        int flag = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return flag;
    }

    private static String readText(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as empty, so a contains check fails instead of
            // throwing.
            return "";
        }
    }

    @Test
    public void scanningAPrinterCodeLooksForThatPrinter() throws Exception {
        launch();
        tap(R.id.iv_scan);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup().get();
        // Encodes T10-0002 as a 200×200 QR matrix, then draws it pixel by pixel, set cells black
        // and others white, as a camera frame.
        BitMatrix matrix = new QRCodeWriter().encode("T10-0002", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                frame.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // decodeFrame must read the code and set the result intent with the text under "result".
        assertTrue(capture.decodeFrame(frame));
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals("T10-0002", result.getExtras().getString("result"));
        // Hands the scan result back to the home screen, which then opens a dialog showing a
        // printer field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_printer));
    }

    @Test
    public void theOlderScreensOpen() {
        launch();
        ActivityController<CheckPrototypeActivity> consent = Robolectric.buildActivity(CheckPrototypeActivity.class).setup();
        // Agreeing on the consent screen opens the guide.
        consent.get().findViewById(R.id.tv_first_yes).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(consent.get()).getNextStartedActivity().getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Skipping the guide must start some next screen.
        guide.findViewById(R.id.btnskip).performClick();
        assertNotNull(shadowOf(guide).getNextStartedActivity());
        assertNotNull(Robolectric.buildActivity(MainActivityOld.class).setup().get().findViewById(R.id.frame_main));
        // an instance whose name has eleven group parts, saved as the new-instance form saves one
        com.brabevia.kmeditor.bean.BeanLabel deep = new com.brabevia.kmeditor.bean.BeanLabel();
        deep.LabelName = "a_b_c_d_e_f_g_h_i_j_k_标签";
        deep.modelID = "m1";
        deep.originID = "o1";
        // Saves the eleven-part name through the same record call the new-instance form uses; the
        // tree screen must then build.
        deep.saveRecord();
        assertNotNull(Robolectric.buildActivity(UserInstanceActivity.class).setup().get().findViewById(R.id.treelist));
    }

    @Test
    public void backFromTheTemplateScreenOfTheOlderMainScreenDoesNotOpenItAgain() {
        launch();
        ActivityController<MainActivityOld> old = Robolectric.buildActivity(MainActivityOld.class).setup();
        // The new-label row of the older main screen opens the template screen.
        old.get().findViewById(R.id.ll_new).performClick();
        idle();
        assertEquals(Activity_New.class.getName(), shadowOf(old.get()).getNextStartedActivity().getComponent().getClassName());
        while (shadowOf(old.get()).getNextStartedActivity() != null) ;
        // back from the template screen: the older main screen starts again
        old.pause().stop().restart().start().resume();
        idle();
        assertNull(shadowOf(old.get()).getNextStartedActivity());
    }

    @Test
    public void deletingALabelLeavesTheFilesOfLabelsWhoseIdEndsTheSame() throws Exception {
        launch();
        // Deleting label 2 must remove 2.xml but not 12.xml, a name ending in the same digits.
        assertDeletesOnlyItsOwnFile("2.xml", "12.xml", new Fragment_Labels()::deleteLocalFile);
        // Deleting label 2 must remove 2.xml but not 42.png.
        assertDeletesOnlyItsOwnFile("2.xml", "42.png", new Fragment_Models()::deleteLocalFile);
        // Deleting label 2 must remove 2.xlsd but not 12.xlsd.
        assertDeletesOnlyItsOwnFile("2.xlsd", "12.xlsd", new Fragment_HomePage()::deleteLocalFile);
    }

    /** Writes both files to the label folder, deletes label "2" and checks that only the first file is gone. */
    private static void assertDeletesOnlyItsOwnFile(String mineName, String otherName, java.util.function.Consumer<String> delete) throws Exception {
        // Both files go into the same label folder, so only the name decides which file the delete
        // removes.
        File mine = new File(KMConfig.getLabelPath(), mineName), other = new File(KMConfig.getLabelPath(), otherName);
        mine.getParentFile().mkdirs();
        java.nio.file.Files.write(mine.toPath(), new byte[]{1});
        java.nio.file.Files.write(other.toPath(), new byte[]{1});
        delete.accept("2");
        assertFalse(mineName, mine.exists());
        assertTrue(otherName, other.exists());
    }

    @Test
    public void theScanRowOfTheTemplateScreenSearchesTheScannedCode() throws Exception {
        launch();
        Activity_New screen = Robolectric.buildActivity(Activity_New.class).setup().get();
        screen.findViewById(R.id.ll_sweep_code_tempalte).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // Returns a scanned code to the template screen, which must search for exactly that text
        // under the "sarchefor" extra.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6901234567892"));
        Intent search = shadowOf(screen).getNextStartedActivity();
        assertEquals(SearchForActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("6901234567892", search.getStringExtra("sarchefor"));
    }

    @Test
    public void theTemplateScreensGridChangesOnlyWhenItsMainThreadTakesTheReply() throws Exception {
        // One template file in category 标签/常用 gives the server one grid row to return.
        new File(content, "templates/标签/常用").mkdirs();
        java.nio.file.Files.write(new File(content, "templates/标签/常用/箱唛.xlsd").toPath(), new byte[]{1});
        launch();
        Activity_New screen = Robolectric.buildActivity(Activity_New.class).setup().get();
        android.widget.ListView grid = screen.findViewById(R.id.lv_content_show_fornewff);
        // Waiting for the titles adapter means the grid's own request has also been sent.
        await(() -> screen.lv_title_show.getAdapter() != null); // the titles are in and the grid's request is sent
        // The row count before the reply, so the grid is expected to grow by exactly one.
        int empty = grid.getAdapter().getCount();
        com.brabevia.kmeditor.personal.Accounts.untilPosted(() -> grid.getAdapter().getCount() == empty); // the reply is in
        assertEquals(grid.getCount(), grid.getAdapter().getCount()); // the grid knows every row of its adapter
        // Only after the main thread handles the reply does the grid show the extra row.
        await(() -> grid.getCount() == empty + 1);
        assertEquals(empty + 1, grid.getCount());
    }

    @Test
    public void aLaterPageOfTheTemplateScreenComesFromTheCategoryShownNotFromATitleOfTheOneBefore() throws Exception {
        // Two categories, A/x and B/y, each with 21 files named from a100 and b100.
        for (String c : new String[]{"A/x/a", "B/y/b"}) {
            new File(content, "templates/" + c).getParentFile().mkdirs();
            for (int i = 0; i < 21; i++) // one more than a page
                java.nio.file.Files.write(new File(content, "templates/" + c + (100 + i) + ".xlsd").toPath(), new byte[]{1});
        }
        launch();
        Activity_New screen = Robolectric.buildActivity(Activity_New.class).setup().get();
        // The first page holds 20 items, so a 21st item needs a later page.
        await(() -> screen.dataListContext.size() == 20);
        // Selects title 0, A_x, as a tap on it would.
        screen.lv_title_show.performItemClick(null, 0, 0); // A_x, as a tap on its title
        ((android.view.ViewGroup) screen.ff_new_lv.getChildAt(0)).getChildAt(1).performClick(); // B
        // Waits until B's first page has replaced A's: its first item must be b100.
        await(() -> !screen.dataListContext.isEmpty() && "b100".equals(screen.dataListContext.get(0).get("text")));
        // Loading the next page must continue category B, so its 21st item is b120.
        screen.loadData(); // the grid scrolled to its end
        await(() -> screen.dataListContext.size() == 21);
        assertEquals("b120", screen.dataListContext.get(20).get("text"));
    }
}
