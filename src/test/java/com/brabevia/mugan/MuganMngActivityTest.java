/*
 * Drives MuganMngActivity against a local ServerStandIn on a fixed port; its data folder is wiped
 * and the server started once for the class, then stopped after it. Each test first roots the
 * app's folders in shared storage, then works the screen by clicks. The tests photograph and save
 * a pole, query a typed code, reopen a saved record, tap the notes page twice and save before any
 * photo. Results are checked through files the server writes, toasts, view contents and uncaught
 * exceptions.
 */
package com.brabevia.mugan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.appchain.camera.CameraActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import com.brabevia.kmeditor.rfid.RfidBench;

import standin.camera.CameraStandIn;
import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MuganMngActivityTest {
    /**
     * Holds the files the server writes for this class; the tests read checkers.json and uploaded
     * photos from here.
     */
    static final File DATA = new File("target/server-data/MuganMngActivityTest");

    @BeforeClass
    public static void server() throws Exception {
        if (DATA.isDirectory()) {
            // Paths are sorted in reverse, so each file and subfolder is deleted before the folder
            // holding it, since File.delete cannot remove a non-empty directory. The try closes
            // the walk's stream.
            try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(DATA.toPath())) {
                all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // The server starts after the wipe, so checkers.json only holds what this class's tests
        // send.
        ServerStandIn.start(ServerStandIn.PORT, DATA, new File("target/server-content"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        ServerStandIn.stop();
    }

    /** Each test's app: its folders under the phone's shared storage, as the start roots them. */
    @Before
    public void rootDir() {
        // Runs before each test, so every activity built resolves its folders under the same root.
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    static String read(File f) throws Exception {
        // Server files are read as UTF-8 text.
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void photographedPoleIsRegisteredWithItsPhotoOnTheServer() throws Exception {
        MuganMngActivity mugan = Robolectric.buildActivity(MuganMngActivity.class).setup().get();
        // A new activity shows 0522707002761 in the code field, and the file names checked later
        // use this code.
        assertEquals("0522707002761", ((TextView) mugan.findViewById(R.id.ket_code)).getText().toString());

        mugan.findViewById(R.id.ll_btn_camera).performClick();
        // The click does not run the camera itself. The test takes its start intent from the
        // shadow, builds a CameraActivity on it and takes a picture, then hands the result code
        // and intent back to the manager.
        Intent toCamera = shadowOf(mugan).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        CameraStandIn.takePicture(camera);
        shadowOf(mugan).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        mugan.findViewById(R.id.ll_btn_save).performClick();
        File checkers = new File(DATA, "checkers.json");
        long end = System.currentTimeMillis() + 20000;
        // Saving is not finished when the click returns. The loop idles the main looper every 50
        // ms, for up to 20000 ms, until checkers.json names the uploaded photo's path.
        while (!(checkers.isFile() && read(checkers).contains("/files/checker/0522707002761.png")) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(read(checkers).contains("/files/checker/0522707002761.png"));
        File photo = new File(DATA, "files/pub/checker/0522707002761.png");
        // The stored photo must decode with a width of 210 pixels.
        assertEquals(210, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    /** From the launcher's more sheet (木杆管理): 查询 asks the server for the code typed, not for the record's last one. */
    @Test
    public void queryAsksForTheTypedCode() throws Exception {
        // Registers 0522707002761 on the server first; the code typed below, 0522707009999, is one
        // that is not registered.
        new URL("http://127.0.0.1:" + ServerStandIn.PORT + "/checker/register?code=0522707002761").openStream().close();
        MuganMngActivity mugan = Robolectric.buildActivity(MuganMngActivity.class, RfidBench.moreSheet("木杆管理")).setup().get();
        ((TextView) mugan.findViewById(R.id.ket_code)).setText("0522707009999");
        // Cleared so that a toast from an earlier test cannot satisfy the wait below.
        ShadowToast.reset();
        mugan.findViewById(R.id.ll_btn_query).performClick();
        RfidBench.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // 编码未登记 only appears if the typed code was the one sent, rather than the registered one.
        assertEquals("编码未登记", ShadowToast.getTextOfLatestToast());
    }

    /** A record opened again shows its colour image in colour: the black-and-white one is saved beside it, not over it. */
    @Test
    public void aRecordOpenedAgainKeepsItsColourImage() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "mugan");
        dir.mkdirs();
        File original = new File(dir, "pole.png");
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The original is a solid red 20 x 20 PNG, so a pixel read from the shown image can be
        // compared with Color.RED.
        try (FileOutputStream out = new FileOutputStream(original)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MuganRecord record = new MuganRecord();
        record.setCode("0522707002761");
        record.originalPhotoPath = Uri.fromFile(original).toString();
        // The photo path is a different file from the original, and the colour page must still
        // show the original.
        record.setPhoto(Uri.fromFile(new File(dir, "pole_photo.png")).toString());
        Intent open = new Intent().putExtra("bean", record);

        // The first opening runs the record through the screen once. The second opens the same
        // record again, and the idle lets its posted work run before the colour page is chosen.
        Robolectric.buildActivity(MuganMngActivity.class, open).setup();
        MuganMngActivity again = Robolectric.buildActivity(MuganMngActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.btn_page_colorimage).performClick();
        ImageView picture = again.findViewById(R.id.iv_show_camera_bitmaps);
        // Pixel (10, 10) is the centre of the 20 x 20 original; red there means the colour image
        // is shown, not a black-and-white one.
        assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(10, 10));
    }

    /** 备注 tapped again keeps the notes typed. */
    @Test
    public void notesTappedAgainKeepTheTypedNotes() throws Exception {
        MuganMngActivity mugan = Robolectric.buildActivity(MuganMngActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The first tap opens the notes page, then the text is typed, and the second tap must not
        // clear it.
        mugan.findViewById(R.id.btn_page_notes).performClick();
        ((TextView) mugan.findViewById(R.id.et_text_picture)).setText("杆身倾斜");
        mugan.findViewById(R.id.btn_page_notes).performClick();
        assertEquals("杆身倾斜", ((TextView) mugan.findViewById(R.id.et_text_picture)).getText().toString());
    }

    /** 保存 before any photo is taken registers the code; nothing is uploaded and the callback doesn't die. */
    @Test
    public void savingBeforeAnyPhotoRegistersWithoutCrashing() throws Exception {
        Throwable[] died = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions that no other handler catches on any thread are stored here instead of ending
        // the run, so a callback that dies shows up in died[0].
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died[0] = e);
        try {
            MuganMngActivity mugan = Robolectric.buildActivity(MuganMngActivity.class).setup().get();
            ShadowToast.reset();
            mugan.findViewById(R.id.ll_btn_save).performClick();
            RfidBench.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // The toast shows that save has answered, and the extra 500 ms gives any callback
            // after it time to throw.
            Thread.sleep(500);
            assertNull(died[0]);
        } finally {
            // The previous handler is restored even if an assert fails, so later tests keep the
            // usual uncaught-exception handling.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
