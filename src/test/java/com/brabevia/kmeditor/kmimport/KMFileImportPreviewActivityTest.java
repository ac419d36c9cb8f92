/*
 * Exercises KMFileImportPreviewActivity in two of its import modes, chosen through
 * KMEditorGlobal.g_importfilemode before the screen is built. In mode 2, pickCell opens a sheet
 * written by writeSheet, checks the grid's cell count, clicks one cell and returns the last
 * broadcast. In mode 99, chooseAndReturn answers the screen's file-picker request with a temp file
 * and returns the path from the importfile broadcast. One test has DialogFileImport download a
 * file without an extension from ServerStandIn, and checks the copy handed to the next screen.
 */
package com.brabevia.kmeditor.kmimport;

import static com.brabevia.kmeditor.datasrc.KMDatasourceLabelActvityTest.writeSheet;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.core.KMEditorGlobal;
import com.brabevia.kmeditor.personal.Accounts;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standin.server.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class KMFileImportPreviewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedCellOfAnExcelFileBecomesTheContent() throws Exception {
        // The sheet has 3 rows of 3 grid cells each (label cell, code, name). Cell 5 is row 1,
        // position 2, counting from 0, which is the cell after A01.
        File xls = writeSheet("goods.xls", new String[]{"code", "name"}, new String[]{"A01", "苹果"}, new String[]{"A02", "梨"});
        // Row labels and column headers around the sheet: 3 rows x (2 columns + the label column).
        Intent result = pickCell(xls, 9, 5);
        assertEquals("com.brabevia.kmeditor.importstring", result.getAction());
        // The returned content is the cell's text followed by a newline.
        assertEquals("苹果\n", result.getStringExtra("result"));
    }

    /**
     * Opens the sheet as DialogFileImport does for a text element's content (mode 2), checks the grid's cell count,
     * picks a cell and returns what the screen sends back.
     */
    private static Intent pickCell(File xls, int cells, int cell) {
        // Set before the screen is built, so that it opens in this mode.
        KMEditorGlobal.g_importfilemode = 2;
        Intent intent = new Intent(Intent.ACTION_CALL).setClass(RuntimeEnvironment.getApplication(), KMFileImportPreviewActivity.class)
                .putExtra("data", xls.getPath());
        KMFileImportPreviewActivity act = Robolectric.buildActivity(KMFileImportPreviewActivity.class, intent).setup().get();
        GridView grid = act.findViewById(R.id.grid);
        assertEquals(cells, grid.getAdapter().getCount());
        // Builds the grid item view for that position from the adapter and clicks it.
        grid.getAdapter().getView(cell, null, grid).findViewById(R.id.ll_griditem).performClick();
        // Runs what the click posted on the main looper before the text is returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        act.findViewById(R.id.ll_returntext).performClick();
        // The broadcast from the return click is the last one sent, so the last entry is taken.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * gaps.xls has 4 rows of 2 cells each, so 8 in all. Cell 7 is row 3, position 1: A03, below
     * the blank row 2.
     */
    @Test
    public void rowsBelowABlankRowOfTheSheetAreShown() throws Exception {
        // row 2 left blank, as a user's sheet often has
        File xls = writeSheet("gaps.xls", new String[]{"code"}, new String[]{"A01"}, null, new String[]{"A03"});
        // 4 rows x (1 column + the label column), the blank row shown empty.
        assertEquals("A03\n", pickCell(xls, 8, 7).getStringExtra("result"));
    }

    @Test
    public void aFileChosenForHunanDataIsCopiedToTheDataFolderAndAnnounced() throws Exception {
        // The copy keeps the chosen file's name inside KMConfig's data folder, and its bytes read
        // back unchanged as UTF-8.
        File copy = chooseAndReturn("hunan.txt");
        assertEquals(new File(com.brabevia.kmlib.kmapi.KMConfig.getDataPath(), "hunan.txt"), copy);
        assertEquals("A01,苹果\n", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void aChosenFileWithAPercentSignInItsNameKeepsItsName() throws Exception {
        // The percent sign in the name comes back as it was, not read as an escape.
        File copy = chooseAndReturn("100%.txt");
        assertEquals(new File(com.brabevia.kmlib.kmapi.KMConfig.getDataPath(), "100%.txt"), copy);
    }

    @Test
    public void aFileAtAUrlWithNoDotInItsPathIsDownloadedForThePreview() throws Exception {
        // The served file's path has no dot, so no extension names its type.
        File content = tmp.newFolder();
        java.nio.file.Files.write(new File(content, "goods").toPath(), "A01,苹果\n".getBytes("UTF-8"));
        // ServerStandIn serves the content folder, and the URL below reaches "goods" under
        // /content.
        ServerStandIn.start(ServerStandIn.PORT, tmp.newFolder(), content);
        try {
            com.brabevia.kmlib.kmapi.KMConfig.setContentPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
            android.app.Activity act = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            DialogFileImport.DownLoading(act, "http://127.0.0.1:" + ServerStandIn.PORT + "/content/goods");
            // Waits up to about 10 s for the dialog to start the preview screen. The screen's data
            // extra names the downloaded copy.
            Accounts.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
            File copy = new File(shadowOf(act).getNextStartedActivity().getStringExtra("data"));
            assertEquals("A01,苹果\n", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
        } finally {
            ServerStandIn.stop();
        }
    }

    /** Chooses a file of this name in the phone's file picker for Hunan data and returns the copy that the screen announces. */
    private File chooseAndReturn(String name) throws Exception {
        // The user's file lies outside the app folders, in the test's temp folder.
        File mine = tmp.newFile(name);
        java.nio.file.Files.write(mine.toPath(), "A01,苹果\n".getBytes("UTF-8"));
        // the kmlib folders, as the start roots them (AppInitializer.initApp)
        com.brabevia.kmlib.kmapi.KMConfig.setContentPath(android.os.Environment.getExternalStorageDirectory().getAbsolutePath());
        // As DialogFileImport opens it from HunanPrint's import (mode 99, no file yet): the phone's file picker first.
        KMEditorGlobal.g_importfilemode = 99;
        // No data extra: in mode 99 the screen asks the file picker first.
        Intent intent = new Intent(Intent.ACTION_CALL).setClass(RuntimeEnvironment.getApplication(), KMFileImportPreviewActivity.class);
        KMFileImportPreviewActivity act = Robolectric.buildActivity(KMFileImportPreviewActivity.class, intent).setup().get();
        // The screen asks for a file at start. Its request is answered with RESULT_OK and a file
        // Uri of the temp file.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(mine)));
        // The return-file click sends the importfile broadcast, whose path extra names the copy.
        act.findViewById(R.id.ll_returnfile).performClick();

        // Only importfile broadcasts are kept; the first carries the path.
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.brabevia.kmeditor.importfile".equals(i.getAction())).findFirst().get();
        return new File(result.getStringExtra("path"));
    }
}
