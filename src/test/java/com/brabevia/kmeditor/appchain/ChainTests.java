package com.brabevia.kmeditor.appchain;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import app.util.KMApplication;

/** What the app-chain tests share: a logged-in user, server calls made as another client would, waiting for replies. */
final class ChainTests {
    private ChainTests() {
    }

    static void login(String userId) {
        KMApplication.getInstance().getUserInfo().setDownloadUrl(userId);
        KMApplication.getInstance().getUserInfo().setLatestVersion(userId);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Runs the main looper until the condition holds (the replies of the server arrive there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
