/*
 * Static helpers shared by the RFID tests. bench writes a tags file, points class a at it through
 * a system property, clears a's reader and its lit tags, grants the Bluetooth permissions,
 * switches the adapter on, and reopens the database with two tables emptied. launcher starts
 * MainActivity and keeps its controller in home, so closeLauncher can tear it down; moreSheet uses
 * both to get the intent of a tile in the more sheet. idleUntil, row and count are the polling,
 * layout and query helpers that the tests' assertions rely on.
 */
package com.brabevia.kmeditor.rfid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.db.ModelDatabase;
import com.rscja.team.qcom.deviceapi.a;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.database.DatabaseManager;

/** What the RFID tests share: the reader stand-in with its tags, Bluetooth on, and the app's database. */
public class RfidBench {
    public static final String E1 = "E20000172211010118905A01", E2 = "E20000172211010118905A02";

    /** The tags file given to the reader stand-in, Bluetooth on and allowed, the database opened as at start. */
    public static SQLiteDatabase bench(String tags) throws Exception {
        // The path is relative to the working directory, and its parent is created so the write
        // does not fail on a first run.
        File file = new File("target/standin/rfid/tags.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), tags.getBytes());
        System.setProperty(a.TAGS_PROPERTY, file.getAbsolutePath());
        // Releasing a.F() and clearing a.lit drops state left by an earlier test; tests read
        // a.lit.get(0) as the first tag lit, so the list must start empty.
        a.F().release();
        a.lit.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Closing before init makes each call open the database again, as at start, instead of
        // reusing the previous test's connection.
        ModelDatabase.close();
        ModelDatabase.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = DatabaseManager.getDatabase();
        // Both tables are emptied, so the tests' counts see only the rows they insert or the
        // screens log.
        db.execSQL("delete from tblHunanData");
        db.execSQL("delete from tblHunanLog");
        return db;
    }

    /**
     * The launcher started as on the phone (a shared storage volume, the package of this uid, what the user grants when
     * asked), its start-up screens passed.
     */
    public static MainActivity launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        // Mapping this uid to the app's package and granting every permission the manifest
        // requests stands for a user who accepts each prompt.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The controller is kept in home so that closeLauncher can pause, stop and destroy this
        // same activity later.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(home.get()).getNextStartedActivity() != null) ;
        return home.get();
    }

    private static ActivityController<MainActivity> home;

    /** Closes the home screen that {@link #launcher()} started, as the user leaves it. */
    public static void closeLauncher() {
        if (home != null)
            home.pause().stop().destroy();
        home = null;
    }

    /** The launcher, its "more" sheet and the tile of that title tapped: the screen that the tile starts. */
    public static Intent moreSheet(String title) throws Exception {
        MainActivity home = launcher();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        home.findViewById(R.id.iv_more).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
        // Every tile whose "text" equals title is clicked; when none matches, nothing starts and
        // next is null.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (title.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("text")))
                grid.performItemClick(null, i, i);
        Intent next = shadowOf(home).getNextStartedActivity();
        closeLauncher();
        return next;
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is ten seconds of wall time. The body runs at least once even when done
        // already holds, a final idle runs tasks posted during the last sleep, and a timeout does
        // not fail by itself.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View row(RecyclerView list, int i) {
        // A RecyclerView creates child views only after measure and layout; exact 1080 by 1920
        // specs give it a screen-sized box. getChildAt counts laid-out children, so i must be a
        // row that fits in that box.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    public static int count(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // The query must yield at least one row whose first column is an integer, as count(*)
            // does; on an empty result getInt would throw.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
