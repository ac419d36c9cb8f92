/*
 * Builds one label holding each element type created here and lays it out with no data record. It
 * checks the date and serial texts, renders the print bitmap for T20, and sends it to a paired
 * printer through PrintEngineImpl. The printer stores each page as a PNG, which is read back with
 * ImageIO to count pure black pixels.
 */
package app.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import app.print.barcode.PrinterStatus;
import app.printer.engine.PrintEngineImpl;
import standin.printer.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPrintTest {

    /** A label holding every element type prints through the SPP driver; the printer's PNG shows ink. */
    @Test
    public void everyElementTypePrintsOverSpp() throws Exception {
        PrinterStandIn printer = PrinterStandIn.pairBluetooth("T20-0001", new File("target/standin/label"));
        Label label = new Label("all", 48, 150);
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // One all-black picture feeds both the image and free-draw elements, so each adds ink.
        new Canvas(picture).drawColor(Color.BLACK);
        label.addElement(TextElement.createConstant(label, "标签ABC", 1));
        PrintElement dated = TextElement.createDateTime(label, "yyyy-MM-dd", 1);
        label.addElement(dated);
        // An empty text box acts as a serial, and layout fills it with the first value checked
        // below.
        PrintElement serial = TextElement.createTextBox(label, "", 1);
        label.addElement(serial);
        label.addElement(BarcodeElement1D.create(label, "6901234567892", 1));
        label.addElement(BarcodeElement2D.create(label, "http://x", 1));
        BarcodeElement2D micro = BarcodeElement2D.create(label, "12345", 1);
        micro.barcodeType = 3; // Micro QR
        // Changing the type needs buildBitmap so the code's bitmap matches the new type.
        micro.buildBitmap();
        label.addElement(micro);
        label.addElement(ImageElement.create(label, picture, 1));
        label.addElement(LineElement.create(label, 1));
        label.addElement(ShapeElement.createShape(label, 1));
        label.addElement(TableElement.createTable(label, 2, 2, 1));
        label.addElement(RingElement.create(label, "环形文字", 1));
        label.addElement(RfidElement.create(label, 0, "0123456789ABCDEF01234567", ""));
        label.addElement(ParameterElement.create(label, 1, "P1"));
        FreeDrawElement drawn = new FreeDrawElement(label, 30, 140, 10, 8, 1);
        drawn.image = picture;
        label.addElement(drawn);
        label.addElement(ObjectElement.create(label, 1));
        // A null record and index 0 lay out the first label without a data row.
        assertTrue(label.layoutElements(null, new ElementRegistry(), 0));
        java.text.SimpleDateFormat today = new java.text.SimpleDateFormat("yyyy-MM-dd");
        today.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8")); // the date element's fixed zone
        assertEquals(today.format(new java.util.Date()), dated.displayText);
        assertEquals("0000000001", serial.displayText);
        // Rendered for the T20 model to match the printer paired above.
        Bitmap page = label.buildPrintBitmap("T20");

        PrintEngineImpl engine = new PrintEngineImpl(RuntimeEnvironment.getApplication(), null);
        assertEquals(PrinterStatus.IsOK, engine.connect("T20-0001", PrinterStandIn.DEFAULT_ADDRESS));
        assertTrue(engine.connection.printBitmap(page, new Bundle()));
        assertEquals(1, printer.pages.size());
        BufferedImage png = ImageIO.read(printer.pages.get(0));
        // Counts pixels whose RGB part is exactly 0, ignoring alpha.
        int black = 0;
        for (int y = 0; y < png.getHeight(); y++)
            for (int x = 0; x < png.getWidth(); x++) if ((png.getRGB(x, y) & 0xFFFFFF) == 0) black++;
        // Ink must cover more than 2% of the page; for example, a 100 by 300 page needs over 600
        // black pixels.
        assertTrue("ink on the printed page: " + black, black > page.getWidth() * page.getHeight() / 50);
        // Closes the link the engine opened.
        engine.close();
    }
}
