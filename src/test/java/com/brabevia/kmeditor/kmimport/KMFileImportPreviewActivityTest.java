package com.brabevia.kmeditor.kmimport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KMFileImportPreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedCellOfAnExcelFileBecomesTheContent() throws Exception {
        File xls = tmp.newFile("goods.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            Sheet sheet = wb.createSheet();
            String[][] cells = {{"code", "name"}, {"A01", "苹果"}, {"A02", "梨"}};
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 2; c++) row.createCell(c).setCellValue(cells[r][c]);
            }
            wb.write(out);
        }
        // As DialogFileImport opens it for a text element's content (mode 2).
        KMEditorGlobal.g_importfilemode = 2;
        Intent intent = new Intent(Intent.ACTION_CALL).setClass(RuntimeEnvironment.getApplication(), KMFileImportPreviewActivity.class)
                .putExtra("data", xls.getPath());
        KMFileImportPreviewActivity act = Robolectric.buildActivity(KMFileImportPreviewActivity.class, intent).setup().get();

        // Row labels and column headers around the sheet: 3 rows x (2 columns + the label column).
        GridView grid = act.findViewById(R.id.grid);
        assertEquals(9, grid.getAdapter().getCount());
        grid.getAdapter().getView(5, null, grid).findViewById(R.id.ll_griditem).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        act.findViewById(R.id.ll_returntext).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertEquals("com.brabevia.kmeditor.importstring", result.getAction());
        assertEquals("苹果\n", result.getStringExtra("result"));
    }
}
