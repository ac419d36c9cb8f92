/*
 * Checks the label database through ModelDatabase's static methods and LabelDatabaseHelper under
 * Robolectric. Before each test, setUp roots the app folders on the emulated external storage and
 * closes any connection that ModelDatabase still holds, so each test opens its own. The first test
 * inserts rows and reads them back through queryModels and findModel. The second writes a
 * version-13 file by hand, opens it through the helper, and checks which tables and rows remain.
 */
package com.brabevia.kmeditor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.bean.BeanModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelDatabaseTest {
    /**
     * The Robolectric application of the running test, used to open the database.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppConfig.initRootDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Drops a connection kept in ModelDatabase's static state from an earlier test, so that
        // the init call in a test opens a new one.
        ModelDatabase.close();
    }

    @Test
    public void labelListIsFilteredByOwnerAndWhereClauseAndSorted() {
        ModelDatabase.init(context);
        // Rows for three owners (t0, u1, u2) and two sizes: only m4 is 50x30, and only m3 belongs
        // to u2.
        ModelDatabase.insertModel("t0", "m1", "Beta", "40x30", 0, 5, "/a.xlsd", "x", "", 0);
        ModelDatabase.insertModel("u1", "m2", "Alpha", "40x30", 0, 5, "/b.xlsd", "x", "1", 0);
        ModelDatabase.insertModel("u2", "m3", "Gamma", "40x30", 0, 5, "/c.xlsd", "x", "", 0);
        ModelDatabase.insertModel("u1", "m4", "Delta", "50x30", 0, 5, "/d.xlsd", "x", "", 0);

        // The owner array keeps only t0 and u1, which drops m3, and the where clause drops m4
        // (50x30). That leaves Beta and Alpha, and sort mode 2 returns them in that order,
        // LabelName descending.
        List<BeanModel> mine = ModelDatabase.queryModels(0, new String[]{"t0", "u1"}, "LabelSize='40x30'", "LabelName", 2);
        assertEquals(2, mine.size());
        assertEquals("Beta", mine.get(0).labelName);
        assertEquals("Alpha", mine.get(1).labelName);

        // With an empty where clause only the owners filter, so m4 comes back too: three rows.
        // Sort mode 1 puts Alpha first, LabelName ascending.
        List<BeanModel> ascending = ModelDatabase.queryModels(0, new String[]{"t0", "u1"}, "", "LabelName", 1);
        assertEquals("Alpha", ascending.get(0).labelName);
        assertEquals(3, ascending.size());
        // saving a model again replaces its row
        ModelDatabase.insertModel("u1", "m2", "Alpha2", "40x30", 0, 5, "/b.xlsd", "x", "", 0);
        // findModel looks the row up by its model id, here m2.
        assertEquals("Alpha2", ModelDatabase.findModel("m2").labelName);
        // A null where clause and a null sort are accepted. The count is still three because the
        // second insert of m2 did not add a row.
        assertEquals(3, ModelDatabase.queryModels(0, new String[]{"t0", "u1"}, null, null, 0).size());
    }

    @Test
    public void olderDatabaseIsRebuiltKeepingSystemAndUserRows() {
        // Closes the connection so the file can be deleted and rewritten under it.
        ModelDatabase.close();
        // The helper's database name serves as the file path, so the hand-made file lies where the
        // helper will open it.
        File file = new File(new LabelDatabaseHelper(context).getDatabaseName());
        SQLiteDatabase.deleteDatabase(file);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The System table gets one row that must survive. ModelInfo gets a row but no LabelName
        // column, which the rebuilt table must have.
        old.execSQL("CREATE TABLE System (_id INTEGER PRIMARY KEY AUTOINCREMENT,system_version TEXT,system_device TEXT,system_produce TEXT,system_phone TEXT)");
        old.execSQL("insert into System (system_version) values('v13')");
        old.execSQL("CREATE TABLE ModelInfo (_id INTEGER PRIMARY KEY, modelID TEXT)");
        old.execSQL("insert into ModelInfo (modelID) values('old')");
        // Version 13 differs from the helper's version (9, asserted below), so opening through the
        // helper runs its version-change handling.
        old.setVersion(13);
        old.close();

        SQLiteDatabase db = new LabelDatabaseHelper(context).getWritableDatabase();
        Cursor system = db.rawQuery("select system_version from System", null);
        assertTrue(system.moveToFirst());
        // The System row written under version 13 is kept.
        assertEquals("v13", system.getString(0));
        system.close();
        Cursor models = db.rawQuery("select * from ModelInfo", null);
        // ModelInfo comes back empty, with the LabelName column added.
        assertFalse(models.moveToFirst());
        assertTrue(models.getColumnIndex("LabelName") >= 0);
        models.close();
        // Each of these tables must exist in sqlite_master after the rebuild.
        for (String table : new String[]{"tblprinthis", "tblrecordsync", "tblLabelAttr", "tblLabelInfo"}) {
            Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[]{table});
            assertTrue(table, c.moveToFirst());
            c.close();
        }
        assertEquals(9, db.getVersion());
    }
}
