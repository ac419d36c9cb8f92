/*
 * Covers the spreadsheet side of label data. writeSheet builds .xls files that these tests and the
 * element test open. KMDatasourceView is checked on rows given in memory. KMDatasourceLabelActvity
 * is opened with a file path to list its records and return the columns ticked for text and
 * barcode fields.
 */
package com.brabevia.kmeditor.datasrc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.AppPaths;

@RunWith(RobolectricTestRunner.class)
public class KMDatasourceLabelActvityTest {

    /** An Excel data file in the shared datasource folder: a header row, then the records. */
    public static File writeSheet(String name, String[]... rows) throws Exception {
        // Every sheet goes into AppPaths' datasource folder, which is created if absent.
        File dir = new File(AppPaths.getDatasourceDir(""));
        dir.mkdirs();
        File file = new File(dir, name);
        // try-with-resources closes both after the write, the stream before the workbook.
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            // Sheet row r is array entry r, so a null entry leaves that row number unused instead
            // of shifting the later rows up.
            for (int r = 0; r < rows.length; r++) {
                if (rows[r] == null) continue; // a blank line
                Row row = sheet.createRow(r);
                // Every cell is written as a string.
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            wb.write(out);
        }
        return file;
    }

    @Test
    public void theDatasourceViewShowsTheColumnsAndRowsItIsGiven() {
        // Column 0 holds code and column 1 holds name; the second DataRow stays empty.
        DataRow row = new DataRow();
        row.put(0, "A01");
        row.put(1, "苹果");
        // The view is built straight from the rows and the column names, with no file behind it.
        KMDatasourceView view = new KMDatasourceView(RuntimeEnvironment.getApplication(), java.util.Arrays.asList(row, new DataRow()), new String[]{"code", "name"});

        LinearLayout header = view.findViewById(R.id.datasource_header).findViewById(R.id.mhsbody);
        assertEquals("name", ((TextView) header.getChildAt(0)).getText().toString());
        ListView rows = view.findViewById(R.id.datasource_list);
        // Both rows are listed, including the empty one.
        assertEquals(2, rows.getAdapter().getCount());
        LinearLayout cells = rows.getAdapter().getView(0, null, rows).findViewById(R.id.mhsbody);
        // The first row's second cell shows its column-1 value.
        assertEquals("苹果", ((TextView) cells.getChildAt(1)).getText().toString());
    }

    @Test
    public void pickedColumnsComeBackForTheLabel() throws Exception {
        // A header row followed by two records.
        File xls = writeSheet("goods.xls", new String[]{"code", "name"}, new String[]{"A01", "苹果"}, new String[]{"A02", "梨"});
        // As the label editor's insert toolbar opens it (request 77).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KMDatasourceLabelActvity.class)
                .putExtra("action", "SELECT_FIELD").putExtra("url", xls.getPath());
        KMDatasourceLabelActvity act = Robolectric.buildActivity(KMDatasourceLabelActvity.class, intent).setup().get();

        LinearLayout header = act.findViewById(R.id.datasource_header).findViewById(R.id.mhsbody);
        // The header's second cell reads name, the sheet's second column.
        assertEquals("name", ((TextView) header.getChildAt(1)).getText().toString());
        ListView rows = act.findViewById(R.id.datasource_list);
        // Only the two records are listed; the header row is not counted.
        assertEquals(2, rows.getAdapter().getCount());

        // Column "name" as text, column "code" as a 1-D barcode.
        LinearLayout textRow = act.findViewById(R.id.datasource_cktext).findViewById(R.id.mhsbody);
        ((CheckBox) textRow.getChildAt(1)).setChecked(true);
        // Ticks go by column position: cell 1 of the text row is name, and cell 0 of the b1 row is
        // code.
        LinearLayout barcodeRow = act.findViewById(R.id.datasource_ckb1).findViewById(R.id.mhsbody);
        ((CheckBox) barcodeRow.getChildAt(0)).setChecked(true);
        // Confirming sets the picks as the activity's result.
        act.findViewById(R.id.iv_confirm).performClick();

        Intent result = shadowOf(act).getResultIntent();
        // uri echoes the path the screen was opened with.
        assertEquals(xls.getPath(), result.getStringExtra("uri"));
        assertEquals("name", result.getStringExtra("text"));
        assertEquals("code", result.getStringExtra("b1"));
        // Nothing is ticked for b2, so it comes back as an empty string rather than null.
        assertEquals("", result.getStringExtra("b2"));
    }

    /** A blank line between the records neither stops the sheet loading nor hides the records after it. */
    @Test
    public void recordsAfterABlankLineAreListed() throws Exception {
        // Records sit at sheet rows 1 and 3, with row 2 left blank.
        File xls = writeSheet("gap.xls", new String[]{"code", "name"}, new String[]{"A01", "苹果"}, null, new String[]{"A03", "桃"});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KMDatasourceLabelActvity.class)
                .putExtra("action", "SELECT_FIELD").putExtra("url", xls.getPath());
        KMDatasourceLabelActvity act = Robolectric.buildActivity(KMDatasourceLabelActvity.class, intent).setup().get();
        // Both records are listed, including the one after the gap.
        assertEquals(2, ((ListView) act.findViewById(R.id.datasource_list)).getAdapter().getCount());
    }
}
