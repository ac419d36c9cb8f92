/*
 * Checks label rules through Label.layoutElements and buildPrintBitmap. The rules covered are data
 * fields filling a formula, a date offset in the GMT+8 zone, serials stepping across labels and
 * registries, and the page turning with a left offset. A last check covers inserting a row inside
 * a merged table cell.
 */
package app.element;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.table.Entry;
import app.table.EntryList;
import app.table.Record;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelRulesTest {

    /** Data fields fill a formula, dates take their offset, and serials step per label and go on after a print. */
    @Test
    public void evaluatesDataDateAndSerialValues() {
        Label label = new Label("v", 50, 30);
        TextElement data = TextElement.createConstantAt(label, "", 0, 0);
        data.dataType = TextSourceType.DATASOURCE;
        // The binding name must match the Entry key for {{name}} in the formula to be replaced.
        data.bindings.add("name");
        data.formula = "品名:{{name}}";
        TextElement date = (TextElement) TextElement.createDateTime(label, "yyyyMMdd", 0);
        // "1D" moves the date one day ahead, so the expected text is tomorrow's date in GMT+8.
        date.dateOffset = "1D";
        TextElement serial = (TextElement) TextElement.createTextBox(label, "", 0);
        label.addElement(data);
        label.addElement(date);
        label.addElement(serial);
        EntryList row = new EntryList();
        row.add(new Entry("name", "苹果"));

        ElementRegistry registry = new ElementRegistry();
        // Index 0 is the first label of the run, so the serial starts at 1, padded to ten digits.
        label.layoutElements(new Record(row), registry, 0);
        assertEquals("品名:苹果", data.displayText);
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        tomorrow.add(Calendar.DATE, 1);
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        assertEquals(f.format(tomorrow.getTime()), date.displayText);
        assertEquals("0000000001", serial.displayText);
        // The same registry with index 1 steps the serial to 0000000002.
        label.layoutElements(new Record(row), registry, 1);
        assertEquals("0000000002", serial.displayText);
        // After refreshAll, layout with a fresh registry and index 0 continues at 3 instead of
        // restarting at 1.
        registry.refreshAll();
        label.layoutElements(new Record(row), new ElementRegistry(), 0);
        assertEquals("0000000003", serial.displayText);
    }

    /** The printer's direction turns the page, and a left expansion widens it by the offset. */
    @Test
    public void rotatesAndOffsetsThePrintBitmap() {
        Label label = new Label("r", 20, 10);
        PrintParams p = label.selectPrinter("T20-0009");
        // Rotation 1 turns the page a quarter, so width and height swap.
        p.rotation = 1;
        // With flags 0x800 set, offsetX 16 adds 16 pixels, which appear in the width after the
        // turn: plain height + 16.
        p.flags = 0x800;
        p.offsetX = 16;
        Bitmap page = label.buildPrintBitmap("T20-0009");
        Bitmap plain = new Label("r", 20, 10).buildPrintBitmap("T20");
        assertEquals(plain.getHeight() + 16, page.getWidth());
        assertEquals(plain.getWidth(), page.getHeight());
    }

    /** A row inserted inside a merged cell keeps the cells below it in that cell. */
    @Test
    public void rowInsertedInAMergeKeepsTheCellsBelowInIt() {
        Label label = new Label("t", 50, 30);
        TableElement table = TableElement.createTable(label, 3, 3, 0);
        label.addElement(table);
        // A non-null result means the merge was made.
        assertNotNull(table.cells.mergeCells(table, 0, 0, 0, 2));
        assertTrue(table.insertRowAfter(0));
        // A non-null span owner at (0, 3) shows the cell moved down by the insert still belongs to
        // the merge.
        assertNotNull(table.cells.getSpanOwner(0, 3));
    }
}
