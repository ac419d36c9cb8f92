/*
 * Tests a label model through its document paths: XML save and load, rendering to a print bitmap,
 * fitted text, an Excel data source and merged table cells. labelWithEveryElement builds one 48 x
 * 40 mm label with an element of each kind laid out on a grid. The XML test and the bitmap test
 * both start from that label, and types gives the ordered element types that a round trip must
 * keep.
 */
package com.brabevia.kmlib.kmprintsdk.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvityTest;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode1d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBarcode2d;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementFreeDraw;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementImage;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementLine;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementLogo;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementObject;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementParam;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementRfid;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementRing;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementShape;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementTable;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementText;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelDocumentTest {

    /** A label with one element of each type the model holds. */
    public static ModelLabel labelWithEveryElement() {
        ModelLabel lb = new ModelLabel("all", 48, 40);
        // A 40 x 40 all-black bitmap is shared by the image, logo and free-draw elements, so each
        // of them puts ink on the page.
        Bitmap dot = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        lb.AddElement(ElementText.newText(lb, "文本ABC", 0));
        lb.AddElement(ElementText.newTextSerial(lb, "NO", 0));
        lb.AddElement(ElementText.newTextDatetime(lb, "yyyy-MM-dd", 0));
        lb.AddElement(ElementBarcode1d.newBarcode1d(lb, "1234567890", 0));
        lb.AddElement(ElementBarcode2d.newBarcode2d(lb, "https://example.org/qr", 0));
        lb.AddElement(ElementImage.newImage(lb, dot, 0));
        lb.AddElement(new ElementLogo(lb, dot, 40, 5, lb.scale));
        lb.AddElement(ElementLine.newLine(lb, 0));
        lb.AddElement(ElementShape.newShape(lb, 0));
        lb.AddElement(ElementTable.newTable(lb, 3, 2, 0));
        lb.AddElement(ElementRing.newRing(lb, "RING", 0));
        lb.AddElement(ElementRfid.newElementRfid(lb, 0, "11111111111111", "PSWDPSWD"));
        lb.AddElement(ElementParam.newElementParam(lb, 0, "VAR1"));
        lb.AddElement(new ElementObject(lb, 2, 30, 10, 5, lb.scale));
        ElementFreeDraw fd = new ElementFreeDraw(lb, 30, 30, 10, 5, lb.scale);
        fd.image = dot;
        lb.AddElement(fd);
        // spread over the label in a 3 x 5 grid of 16 x 8 mm cells
        for (int i = 0; i < lb.getElements().size(); i++) {
            // There are 15 elements, so index 7 lands at left (7 % 3) * 16 = 16 and top (7 / 3) *
            // 8 = 16 mm. The last, index 14, lands at 32, 32, so every cell starts inside the 48 x
            // 40 label.
            lb.getElements().get(i).ElementLeft = (i % 3) * 16;
            lb.getElements().get(i).ElementTop = (i / 3) * 8;
        }
        return lb;
    }

    /**
     * Lists the element types in list order, so comparing two of these lists checks both which
     * types are present and their order.
     */
    static List<ElementBase.ELEMENTTYPE> types(ModelLabel lb) {
        List<ElementBase.ELEMENTTYPE> t = new ArrayList<>();
        for (ElementBase e : lb.getElements()) t.add(e.type);
        return t;
    }

    @Test
    public void xmlFileKeepsEveryElementAndTheLabelSize() throws Exception {
        ModelLabel lb = labelWithEveryElement();
        File xml = File.createTempFile("label", ".xml");
        // The temporary file is written, then read back by its path. The label size, the type list
        // and the first text's content, with its non-ASCII characters, must all survive the round
        // trip.
        assertTrue(LabelXml.LabelToXmlFile(lb, xml));

        ModelLabel back = LabelXml.loadLabelFromFile(xml.getPath());
        assertNotNull(back);
        assertEquals(48f, back.TWidth, 0.01f);
        assertEquals(40f, back.THeight, 0.01f);
        assertEquals(types(lb), types(back));
        assertEquals("文本ABC", back.getElements().get(0).content);
    }

    @Test
    public void printBitmapHasLabelSizeAndInk() {
        ModelLabel lb = labelWithEveryElement();
        Bitmap bmp = lb.buildBitmapFromLabel("");
        // The bitmap uses 8 dots per mm, so 48 mm gives 384 pixels wide and 40 mm gives 320 high.
        assertEquals(48 * 8, bmp.getWidth());
        assertEquals(40 * 8, bmp.getHeight());
        int ink = 0;
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // A pixel counts as ink when its red channel is under 128. Of the 384 * 320 = 122880
        // pixels, more than 2000 must be ink, and the assert message shows the count when it
        // fails.
        for (int p : px) if (Color.red(p) < 128) ink++;
        assertTrue("ink " + ink, ink > 2000);
    }

    /** Text fitted to its box, with automatic height and no height given, keeps its font size. */
    @Test
    public void fittedTextWithAutoHeightKeepsItsFontSize() {
        ModelLabel lb = new ModelLabel("fit", 48, 40);
        ElementText plain = ElementText.newText(lb, "ABC", 0, 0);
        ElementText fitted = ElementText.newText(lb, "ABC", 0, 0);
        fitted.chkAdjust = true;
        // Both heights are zero, so only chkAdjust differs between the two texts. With no box
        // height to fit to, the fitted bitmap must be exactly as tall as the plain one.
        plain.ElementHeight = fitted.ElementHeight = 0;
        plain.buildBitmap();
        fitted.buildBitmap();
        assertEquals(plain.normalBmp.getHeight(), fitted.normalBmp.getHeight());
    }

    /** A blank line in an Excel data file neither stops the load nor drops the records after it. */
    @Test
    public void excelRecordsAfterABlankLineAreRead() throws Exception {
        File xls = KMDatasourceLabelActvityTest.writeSheet("gap-old.xls", new String[]{"code", "name"},
                new String[]{"A01", "苹果"}, null, new String[]{"A03", "桃"});
        DataTable table = new DataTable();
        assertTrue(table.setDatasource(xls.getPath()));
        // Two rows means the load went past the gap. Row 1 holding the A03 record's name shows
        // that the record after the gap was neither dropped nor shifted.
        assertEquals(2, table.getRowCount());
        assertEquals("桃", table.getrowcell(1, "name"));
    }

    /** A merged cell refuses a one-row join that cuts it, and a row inserted inside it keeps the cells below in it. */
    @Test
    public void mergedCellStaysWholeOnJoinAndRowInsert() {
        ModelLabel lb = new ModelLabel("tbl", 48, 40);
        ElementTable table = new ElementTable(lb);
        lb.AddElement(table);
        // This first join must succeed, because it gives the merged cell that the next two calls
        // run against.
        assertNotNull(table.joinCells(0, 0, 0, 2));
        // A null result is the refusal, since this one-row join overlaps the merged cell.
        assertNull(table.joinCells(0, 0, 1, 0));
        // Row 1 lies inside the merged area. A non-null cell at row 3 afterwards shows the cells
        // below stayed part of the merge.
        assertTrue(table.insertRow(1));
        assertNotNull(table.cells.getCellOn(0, 3));
    }
}
