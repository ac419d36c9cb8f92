/*
 * Round-trips one label through XlsdCodec.saveElement and loadFile in three save formats under
 * Robolectric with native graphics, checking what survives each one: the name, width and element
 * contents for format 0, the element count for format 2, and for format 1 a background bitmap
 * whose pixel width over eight gives the width.
 */
package app.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.element.BarcodeElement1D;
import app.element.Label;
import app.element.TextElement;
import app.util.KMApplication;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XlsdCodecTest {

    /** A label saved as .xlsd, .xml and .png opens again with its size and elements. */
    @Test
    public void savesAndOpensTheThreeFormats() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both storage permissions are granted on the test application before anything is written
        // under target/labels.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KMApplication.setCurrentActivity(activity);
        Label label = new Label("货架", 50, 30);
        label.addElement(TextElement.createConstant(label, "品名：苹果", 1));
        label.addElement(BarcodeElement1D.create(label, "6901234567892", 1));
        // Relative to the working directory, made absolute and given a trailing slash before it is
        // handed to each save.
        String dir = new File("target/labels").getAbsolutePath() + "/";

        Label xlsd = XlsdCodec.loadFile(XlsdCodec.saveElement(label, dir, "a", 0));
        assertEquals("货架", xlsd.name);
        assertEquals(50f, xlsd.width, 0.01);
        assertEquals(2, xlsd.getElements().size());
        assertEquals("品名：苹果", xlsd.getElements().get(0).content);
        assertEquals("6901234567892", xlsd.getElements().get(1).content);

        Label xml = XlsdCodec.loadFile(XlsdCodec.saveElement(label, dir, "b", 2));
        assertEquals(2, xml.getElements().size());

        Label png = XlsdCodec.loadFile(XlsdCodec.saveElement(label, dir, "c", 1));
        assertNotNull(png.backgroundBitmap);
        // Width must equal the bitmap width divided by 8, so a 400-pixel-wide image reopens with
        // width 50.
        assertEquals(png.backgroundBitmap.getWidth() / 8f, png.width, 0.01);
    }
}
