package com.brabevia.kmeditor.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.MainActivity;
import com.brabevia.kmeditor.appchain.FromHome;
import com.brabevia.kmeditor.db.ModelDatabase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.util.ClientInfo;
import app.util.DeviceUtils;
import app.util.KMApplication;
import standin.server.ServerStandIn;

/** Test helpers: the server stand-in's SMS codes, a user made on it, waiting for the app's background requests. */
public final class Accounts {
    private Accounts() {
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
    }

    /** Waits, without running the main thread, until something is queued on it or unchanged turns false (at most 5 s). */
    public static void untilPosted(BooleanSupplier unchanged) throws InterruptedException {
        for (int i = 0; i < 200 && unchanged.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
    }

    /** Whether a thread still stands in a network answer (onData/onResponse) of one of the screen's callbacks. */
    public static boolean answering(Class<?> screen) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(screen.getName() + "$")
                        && (e.getMethodName().equals("onData") || e.getMethodName().equals("onResponse"))) return true;
            }
        }
        return false;
    }

    /** A table the stand-in keeps in its data folder (users, codes, files, orders, …); empty if none yet. */
    public static JsonObject table(File data, String name) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(new File(data, name + ".json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** The SMS code the stand-in "sent" to the phone (its codes.json), or null. */
    public static String smsCode(File data, String phone) {
        JsonObject codes = table(data, "codes");
        return codes.has(phone) ? codes.getAsJsonObject(phone).get("code").getAsString() : null;
    }

    public static JsonObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + ServerStandIn.PORT + pathAndQuery).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** What MainActivity does at the start: the device id, the storage folders and the label database. */
    public static void started() throws Exception {
        // a fresh process: no preferences object kept from the application of an earlier test
        for (Class<?> c : new Class<?>[]{app.util.PrefsHelper.class, com.brabevia.kmlib.kmcommon.common.KMini.class}) {
            java.lang.reflect.Field f = c.getDeclaredField(c == app.util.PrefsHelper.class ? "instance" : "m_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        DeviceUtils.init(RuntimeEnvironment.getApplication());
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ModelDatabase.close();
        ModelDatabase.init(RuntimeEnvironment.getApplication());
    }

    /**
     * The launcher as on a phone (shared storage, the package known under its uid, the permissions that a user grants),
     * a tap on a view of the home screen, then the home screen closed; the intent of the screen that the tap starts.
     */
    public static Intent tapOnHome(int id) throws Exception {
        FromHome.phone();
        Intent[] next = new Intent[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // a tap, not a quick click after an earlier one
            home.get().findViewById(id).performClick();
            next[0] = shadowOf(home.get()).getNextStartedActivity();
            home.pause().stop().destroy();
        });
        return next[0];
    }

    /** Starts the screen of an intent that the program started, on the main thread. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        Object[] act = new Object[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> act[0] = Robolectric.buildActivity(screen, intent).setup().get());
        return screen.cast(act[0]);
    }

    /** Registers phone 86|number on the running stand-in (SMS login) and makes it the app's logged-in user. */
    public static String loginOnServer(File data, String number) throws Exception {
        started();
        String phone = "86%7C" + number;
        get("/user/sms?phone=" + phone);
        JsonObject d = get("/user/login?type=2&u_phone=" + phone + "&u_code=" + smsCode(data, "86|" + number)).getAsJsonObject("data");
        ClientInfo user = KMApplication.getInstance().getUserInfo();
        user.setDownloadUrl(d.get("userId").getAsString());
        user.setLatestVersion(d.get("uid").getAsString());
        user.setChannel(d.get("phone").getAsString());
        KMApplication.getInstance().saveUserInfo();
        return d.get("userId").getAsString();
    }
}
