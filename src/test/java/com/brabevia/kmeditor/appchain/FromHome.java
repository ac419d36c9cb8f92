package com.brabevia.kmeditor.appchain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.GridView;

import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.project.ProjectSession;
import com.brabevia.kmeditor.report.SyncService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

import standin.server.ServerStandIn;

/** The app-chain and docking-package jobs start as a user starts them: the launcher, then taps on the home screen. */
public final class FromHome {
    private FromHome() {
    }

    /** A phone whose user granted what the app asks for, the server stand-in at dir/server; returns the home screen. */
    public static MainActivity launch(File dir) throws Exception {
        ServerStandIn.start(ServerStandIn.PORT, new File(dir, "server"), new File(dir, "content"));
        phone();
        ProjectSession.initialized = false; // a new process: the chain session comes back from the settings
        home = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    private static ActivityController<MainActivity> home;

    /** The phone: a shared storage volume, the package known under its uid, what the user grants when asked. */
    public static void phone() throws Exception {
        ShadowEnvironment.addExternalDir("storage");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Closes the home screen (its monitor and sync service with it) and the server stand-in. */
    public static void close() throws Exception {
        ActivityController<MainActivity> screen = home;
        home = null;
        try {
            if (screen != null) // on the main thread, also where it runs apart (LooperMode INSTRUMENTATION_TEST)
                InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> screen.pause().stop().destroy());
            SyncService.stopService();
        } finally {
            ServerStandIn.stop();
        }
    }

    /** Taps a view, a while after the previous tap (the app ignores quick repeats), and returns what it started. */
    public static Intent tap(Activity screen, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the home "more" sheet; returns its tiles. */
    public static GridView moreSheet(MainActivity home) {
        tap(home, R.id.iv_more);
        return ShadowDialog.getLatestDialog().findViewById(R.id.gridView);
    }

    /** Taps the tile at position of the home "more" sheet and returns what it started. */
    public static Intent more(MainActivity home, int position) {
        moreSheet(home).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }
}
