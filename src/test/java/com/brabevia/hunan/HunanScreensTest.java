package com.brabevia.hunan;

import static com.brabevia.kmeditor.rfid.RfidBench.bench;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older copy of the RFID screens: the hub opens the record list, the reader test and the inventory. */
@RunWith(RobolectricTestRunner.class)
public class HunanScreensTest {
    @Test
    public void hubOpensTheRecordListTheReaderTestAndTheInventory() throws Exception {
        SQLiteDatabase db = bench("");
        db.execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,'000000000000000000000001','机房','机柜')");
        HunanMain main = Robolectric.buildActivity(HunanMain.class).setup().get();

        main.findViewById(R.id.tv_print).performClick();
        HunanPrint print = Robolectric.buildActivity(HunanPrint.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((RecyclerView) print.findViewById(R.id.recycleview_data)).getAdapter().getItemCount());

        main.findViewById(R.id.tv_test).performClick();
        assertEquals(UHFbleTestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.tv_query).performClick();
        HunanQuery query = Robolectric.buildActivity(HunanQuery.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(1, ((RecyclerView) query.findViewById(R.id.lstResource)).getAdapter().getItemCount());
        query.findViewById(R.id.btnTest).performClick();   // the test tag, a registered code
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, query.lstScan.size());
        assertEquals("机房", query.lstScan.get(0).data);
    }
}
