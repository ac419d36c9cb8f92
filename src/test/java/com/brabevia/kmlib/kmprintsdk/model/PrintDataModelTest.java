package com.brabevia.kmlib.kmprintsdk.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brabevia.kmlib.kmprintsdk.model.data.DataConverter;
import com.brabevia.kmlib.kmprintsdk.model.parser.XmlDataParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.element.Label;
import app.table.EntryList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDataModelTest {

    /** JSON print data with a key such as 1dCode (the sample data's own) reaches the label under that key. */
    @Test
    public void jsonKeyStartingWithADigitKeepsItsName() {
        List<EntryList> rows = new XmlDataParser().parse(DataConverter.toXml("{\"PrintType\":\"1004\",\"1dCode\":\"123\"}"));
        assertEquals(1, rows.size());
        assertEquals("123", rows.get(0).findValue("1dCode"));
    }

    /** Indented XML print data gives one record per item, with one cell per field. */
    @Test
    public void indentedXmlGivesOneRecordPerItem() {
        List<EntryList> rows = new XmlDataParser().parse("<Data>\n  <Print>\n    <PrintType>1004</PrintType>\n    <Code>1</Code>\n  </Print>\n</Data>");
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).size());
        assertEquals("1", rows.get(0).findValue("Code"));
    }

    /** A label with a background image is previewed again after a change (e.g. of font size). */
    @Test
    public void labelWithABackgroundPreviewsTwice() {
        Label label = new Label("", 40, 30);
        label.backgroundBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        List<Label> labels = new ArrayList<>();
        labels.add(label);
        PrintModel model = new PrintModel(null);
        ReflectionHelpers.setField(model, "labels", labels);
        model.getLabelPreviewBitmaps(true);
        assertEquals(1, model.getLabelPreviewBitmaps(true).size());
    }

    /** A printed picture keeps showing in its preview when the preview is rebuilt. */
    @Test
    public void pictureStaysInItsRebuiltPreview() {
        Bitmap picture = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        LabelModel model = new LabelModel(null);
        model.mkbmpLabels(picture, 0);
        model.getLabelPreviewBitmaps(false);
        assertEquals(Color.BLACK, model.getLabelPreviewBitmaps(true).get(0).m_bmp.getPixel(40, 20));
    }
}
