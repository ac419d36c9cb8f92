/*
 * Robolectric tests of the RFID screens, reading the tags that bench writes to its file.
 * connectedInventory goes from RfidMain to RfidInventory, then through the device picker, whose
 * result is handed back with receiveResult. inventoryAndLight runs the single, continuous and
 * light steps that two reader types share. Tests check the list through row, count tblHunanLog
 * rows, and read the lit tag from a.lit; the rest cover RfidQuery's filtering and the dialogs
 * opened from a scanned tag.
 */
package com.brabevia.kmeditor.rfid;

import static com.brabevia.kmeditor.rfid.RfidBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.rfid.UHFble.UHFbleDeviceSelectActivity;
import com.rscja.team.qcom.deviceapi.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RfidInventoryTest {
    /**
     * Reads a TextView's text as a String, so assertions can compare it with plain literals.
     */
    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** RfidMain with that reader type chosen, then its inventory screen connected through the device picker. */
    static RfidInventory connectedInventory(int type) {
        RfidMain main = Robolectric.buildActivity(RfidMain.class).setup().get();
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(type);
        // Idling after setSelection lets the spinner's posted selection take effect before
        // tv_query reads the chosen type.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tv_query).performClick();
        RfidInventory inv = Robolectric.buildActivity(RfidInventory.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        inv.findViewById(R.id.tv_connect).performClick();
        // The same intent that started the picker is passed back to receiveResult, so the result
        // matches that request.
        Intent toPicker = shadowOf(inv).getNextStartedActivityForResult().intent;
        UHFbleDeviceSelectActivity picker = Robolectric.buildActivity(UHFbleDeviceSelectActivity.class, toPicker).setup().get();
        ListView devices = picker.findViewById(R.id.list_devices);
        // The picker must list exactly one device, and its row 0 is the one tapped.
        assertEquals(1, devices.getAdapter().getCount());
        shadowOf(devices).performItemClick(0);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are delivered to the inventory screen as if the
        // picker had returned to it.
        shadowOf(inv).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return inv;
    }

    @Test
    public void scansTagsMatchesThemToRecordsAndLightsThem() throws Exception {
        // Each line of the tags file is an EPC and a signal value. Only E1 is stored as a record
        // code, so E2 is a tag with no record.
        SQLiteDatabase db = bench(E1 + ",-48.50\n" + E2 + ",-61.00\n");
        db.execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,?,'机房A','机柜1')", new Object[]{E1});

        RfidInventory inv = connectedInventory(2);   // 手环
        assertTrue(text(inv, R.id.tv_msg).endsWith("connected"));
        assertEquals(View.VISIBLE, inv.findViewById(R.id.ll_disconnect).getVisibility());

        // single inventory: the first tag is a record, so it is ticked, shows the record and is logged
        inv.findViewById(R.id.tv_single).performClick();
        // tv_num reaches 1 once the single read lists a tag; row 0 is then E1, showing its
        // record's text1.
        idleUntil(() -> text(inv, R.id.tv_num).equals("1"));
        RecyclerView list = inv.findViewById(R.id.lstScan);
        View first = row(list, 0);
        assertEquals(E1, ((TextView) first.findViewById(R.id.tv_epc)).getText().toString());
        assertEquals("机房A", ((TextView) first.findViewById(R.id.tv_data)).getText().toString());

        // continuous inventory until the second tag shows, then stop
        inv.findViewById(R.id.tv_start).performClick();
        assertEquals("停止", text(inv, R.id.tv_start));
        // tv_num reaching 2 shows that both tags are listed. tv_total above 4 shows that several
        // reads have happened, since two tags alone give at most two per round.
        idleUntil(() -> text(inv, R.id.tv_num).equals("2") && Integer.parseInt(text(inv, R.id.tv_total)) > 4);
        inv.findViewById(R.id.tv_start).performClick();
        // The stop press only ends polling on the reader; the test waits for the flag to clear
        // before it checks the button text and the log.
        idleUntil(() -> !RfidInventory.reader.polling);
        assertEquals("开始", text(inv, R.id.tv_start));
        // E1 has exactly one log row despite many reads, while E2, which has no record, has none.
        assertEquals(1, count(db, "select count(*) from tblHunanLog where epc='" + E1 + "'"));
        assertEquals(0, count(db, "select count(*) from tblHunanLog where epc='" + E2 + "'"));

        // timed inventory: one read at once, every 30 s after
        int total = Integer.parseInt(text(inv, R.id.tv_total));
        inv.findViewById(R.id.btInventoryPerMinute).performClick();
        idleUntil(() -> Integer.parseInt(text(inv, R.id.tv_total)) == total + 1);
        assertEquals(total + 1, Integer.parseInt(text(inv, R.id.tv_total)));
        inv.findViewById(R.id.tv_start).performClick();   // stops the timer

        // the light icon of the second row lights that tag
        row(list, 1).findViewById(R.id.iv_light).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is E2 because bench cleared a.lit, so the tap on row 1 gives the first tag lit.
        assertEquals(E2, a.lit.get(0));

        inv.findViewById(R.id.tv_submit).performClick();
        // There are three log rows after the submit, against the single E1 row counted before it.
        assertEquals(3, count(db, "select count(*) from tblHunanLog"));
        inv.findViewById(R.id.tv_shutdown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, inv.findViewById(R.id.ll_connect).getVisibility());
    }

    /** 一体机, the default type: the phone's own module reads without a link, singly and continuously, and lights a tag. */
    @Test
    public void builtInModuleReadsFromTheLauncher() throws Exception {
        bench(E1 + "\n" + E2 + "\n");
        // moreSheet gives the intent that the tile "电子标签" starts, so RfidMain is built as the
        // launcher would start it.
        RfidMain main = Robolectric.buildActivity(RfidMain.class, moreSheet("电子标签")).setup().get();
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(0);
        main.findViewById(R.id.tv_query).performClick();
        RfidInventory inv = Robolectric.buildActivity(RfidInventory.class, shadowOf(main).getNextStartedActivity()).setup().get();
        inventoryAndLight(inv);
    }

    /** 充电宝: the reader picked in the device list is connected, reads, lights a tag and is disconnected. */
    @Test
    public void powerBankReaderReadsOnceConnected() throws Exception {
        bench(E1 + "\n" + E2 + "\n");
        RfidInventory inv = connectedInventory(1);
        assertEquals(View.VISIBLE, inv.findViewById(R.id.ll_disconnect).getVisibility());
        inventoryAndLight(inv);
        inv.findViewById(R.id.tv_shutdown).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, inv.findViewById(R.id.ll_connect).getVisibility());
    }

    /** Single inventory, then 开始 until both tags show and 停止, then the light icon of the second row. */
    static void inventoryAndLight(RfidInventory inv) throws Exception {
        inv.findViewById(R.id.tv_single).performClick();
        idleUntil(() -> text(inv, R.id.tv_num).equals("1"));
        assertEquals("1", text(inv, R.id.tv_num));
        inv.findViewById(R.id.tv_start).performClick();
        assertEquals("停止", text(inv, R.id.tv_start));
        // Here the total only has to pass 3, where the record test waited for it to pass 4.
        idleUntil(() -> text(inv, R.id.tv_num).equals("2") && Integer.parseInt(text(inv, R.id.tv_total)) > 3);
        inv.findViewById(R.id.tv_start).performClick();
        assertEquals("开始", text(inv, R.id.tv_start));
        assertEquals("2", text(inv, R.id.tv_num));
        row(inv.findViewById(R.id.lstScan), 1).findViewById(R.id.iv_light).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(E2, a.lit.get(0));
    }

    @Test
    public void queryListsTheRecordsThatMatch() throws Exception {
        SQLiteDatabase db = bench("");
        // Of the three records, the text1 of C1 and of C3 contains 机房, so the filter set below
        // must list two rows.
        db.execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,'C1','东楼机房','A'),('u2',2,'C2','西楼','B'),('u3',3,'C3','南楼机房','C')");
        RfidInventory inv = Robolectric.buildActivity(RfidInventory.class).setup().get();
        inv.findViewById(R.id.tv_query).performClick();
        RfidQuery query = Robolectric.buildActivity(RfidQuery.class, shadowOf(inv).getNextStartedActivity()).setup().get();
        ((Spinner) query.findViewById(R.id.spin_field)).setSelection(1);   // 文本1
        ((Spinner) query.findViewById(R.id.spin_oper)).setSelection(4);    // 包含
        query.findViewById(R.id.tv_value).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.text_content)).setText("机房");
        input.findViewById(R.id.btn_save).performClick();
        query.findViewById(R.id.btn_query).performClick();

        RecyclerView list = query.findViewById(R.id.lstResource);
        assertEquals(2, list.getAdapter().getItemCount());
        // The second listed row is C3, which is why row index 1 is checked.
        assertEquals("C3", ((TextView) row(list, 1).findViewById(R.id.tv_code)).getText().toString());
    }

    /** The test tag is parsed from "EPC:<epc>@<rssi>"; its row opens the tag's details, which open the record's. */
    @Test
    public void scannedTagOpensItsDetailsAndItsRecord() throws Exception {
        String epc = "000000000000000000000001";
        // The tags file is left empty, so the only listed tag comes from the tv_test button, whose
        // EPC equals the record code inserted below.
        SQLiteDatabase db = bench("");
        db.execSQL("insert into tblHunanData(uuid,id,code,text1,text2) values('u1',1,?,'机房B','机柜2')", new Object[]{epc});
        RfidInventory inv = Robolectric.buildActivity(RfidInventory.class).setup().get();
        inv.findViewById(R.id.tv_test).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View first = row(inv.findViewById(R.id.lstScan), 0);
        assertEquals(epc, ((TextView) first.findViewById(R.id.tv_epc)).getText().toString());

        first.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog scan = ShadowDialog.getLatestDialog();
        assertEquals(epc, ((TextView) scan.findViewById(R.id.ed_epc)).getText().toString());
        // ed_count is 1 because the tag was read once, and the dialog's list holds one log row for
        // it.
        assertEquals("1", ((TextView) scan.findViewById(R.id.ed_count)).getText().toString());
        View log = row(scan.findViewById(R.id.lstResource), 0);
        assertEquals(epc, ((TextView) log.findViewById(R.id.tv_epc)).getText().toString());

        scan.findViewById(R.id.btnok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog record = ShadowDialog.getLatestDialog();
        // The record dialog opened from btnok shows the stored record, whose text1 is 机房B.
        assertEquals("机房B", ((TextView) record.findViewById(R.id.ed_text1)).getText().toString());
        assertEquals("1", ((TextView) record.findViewById(R.id.tv_num)).getText().toString());
    }
}
