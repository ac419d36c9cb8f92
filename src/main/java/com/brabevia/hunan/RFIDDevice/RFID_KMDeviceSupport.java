/*
 * Drives an RFID reader as a DeviceBase: connectDevice shows a dialog for choosing TCP or Android
 * serial, connect opens the shared GClient with the chosen settings, and the search and read
 * methods then query SingletonReader and post results to the handler under HunanSup codes.
 * isClient is the link flag every reader call checks and the label and lamp reflect. The dialog
 * fields are filled only while it is open: connect_type by initViewStub, tcp_param once the TCP
 * stub shows, and the serial spinners once serial is picked, so connect depends on that dialog
 * having run.
 */
package com.brabevia.hunan.RFIDDevice;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caysn.autoreplyprint.SerialPortFinder;
import com.gg.reader.api.utils.ThreadPoolUtils;
import com.brabevia.hunan.HunanSup;
import com.brabevia.hunan.deviceBase.DeviceBase;
import com.brabevia.kmeditor.R;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.common.KMini;
import com.brabevia.kmlib.kmcommon.view.KMView;

import app.util.ToastUtil;
import model.TagData;
import reader.SingletonReader;

import java.util.ArrayList;
import java.util.List;

public class RFID_KMDeviceSupport extends DeviceBase {
    public boolean isClient = false;

    /**
     * Last chosen link type, 0 for TCP and 1 for serial; it preselects the spinner when the dialog
     * opens again.
     */
    private int conType = 0;
    private ImageView iv_status;
    Spinner connect_type;
    EditText tcp_param;
    ViewStub tcp_stub;
    Spinner rs232_android_port;
    Spinner rs232_android_baud;
    ViewStub rs232_android_stub;
    TextView connect_param;
    /**
     * The reader reached over the opened link; search and read act only while isClient is true.
     */
    private SingletonReader m_reader = SingletonReader.getInstance();

    public RFID_KMDeviceSupport(Activity activity, Handler handle, ImageView iv_status) {
        super(activity, handle);
        // Looks the status lamp and connection label up in the activity's own layout by id.
        this.iv_status = (ImageView) KMView.findViewById(activity, R.id.iv_status);
        this.connect_param = (TextView) KMView.findViewById(activity, R.id.connect_param);
    }

    @Override
    public void disconnectDevice() {
        if (isClient) {
            RFIDGlobalClient.getClient().close();
            isClient = false;
            // Goes through runOnUiThread because views may only be changed on the UI thread,
            // whichever thread calls this.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iv_status.setImageDrawable(AppCompatResources.getDrawable(parentActivity, R.drawable.white_round));//显示白灯
                }
            });
        }else {
            ToastUtil.showText("未连接");
        }
    }

    @Override
    public void initDevice() {

    }

    @Override
    public void setBright(String bright) {
        readRfid("4", "1", "00000000", 0, bright, 32, 0x60, 1);
    }

    @Override
    public boolean isConnect() {
        return isClient;
    }

    @Override
    public void searchSingleRfid() {
        if (!isClient) return;
        TagData info = m_reader.getLastTag();
        if (info != null) {
            m_handler.sendMessage(m_handler.obtainMessage(HunanSup.MSG_FLAG_UHFINFO, info));
        }
    }

    /**
     * Starts the reader's inventory and a pool thread that posts each drained batch as 960 until
     * searchRfidStop.
     */
    @Override
    public boolean searchRfidStart() {
        // Refuses to start unless the link flag is set and the reader reports open, returning
        // false so the caller knows no polling thread runs.
        if (!isClient || !m_reader.isOpen()) return false;
        m_onLoopSearch = true;
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (m_onLoopSearch) {
                    List<TagData> list = m_reader.getTagList();
                    // A non-empty batch is posted at once with no pause; only a null or empty poll
                    // sleeps 10 ms, which keeps the loop from spinning.
                    if (list != null && list.size() > 0) {
                        m_handler.sendMessage(m_handler.obtainMessage(HunanSup.MSG_FLAG_UHFINFO_LIST, list));
                    } else {
                        SystemClock.sleep(10);
                    }
                }
            }
        });
        return true;
    }

    @Override
    public void searchRfidStop() {
        // Clearing the flag ends the polling thread after its current pass, so a batch already
        // fetched may still be posted after this returns.
        m_onLoopSearch = false;
        m_reader.isReady();
    }

    @Override
    public void writeRfid() {

    }

    /**
     * Argument order as setBright passes it: word address and word count of the read, password,
     * memory bank, then the EPC to filter by (empty for a plain read) with the filter's bit pointer,
     * bit length and bank. The result goes to the handler as 991.
     */
    @Override
    public void readRfid(String Enable, String High12, String password, int writeIntervalTime, String MemBank, int startAddress, int dataLength, int extensionReadCount) {
        if (!isClient) return;
        // An empty MemBank selects readTag, anything else writeTag with the filter arguments;
        // setBright's call takes writeTag whenever bright is non-empty, with 32, 0x60 (96) and 1
        // as pointer, length and bank. Enable and High12 go through Integer.parseInt, so
        // setBright's "4" and "1" become 4 and 1, while non-numeric text throws
        // NumberFormatException.
        String data = TextUtils.isEmpty(MemBank)
                ? m_reader.readTag(password, writeIntervalTime, Integer.parseInt(Enable), Integer.parseInt(High12))
                : m_reader.writeTag(password, extensionReadCount, startAddress, dataLength, MemBank, writeIntervalTime, Integer.parseInt(Enable), Integer.parseInt(High12));
        Message msg = m_handler.obtainMessage(HunanSup.MSG_READDATA);
        // arg1 is 1 for non-empty data and 0 for null or empty, so the handler can test the
        // outcome without inspecting obj.
        msg.arg1 = TextUtils.isEmpty(data) ? 0 : 1;
        msg.obj = data;
        m_handler.sendMessage(msg);
    }

    @Override
    public void connectDevice() {
        final View writeView = parentActivity.getLayoutInflater().inflate(R.layout.rfid_connect, null, false);
        initViewStub(writeView);

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setView(writeView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK while already linked only shows a toast and leaves the open link
                // untouched.
                if (!isClient) {
                    connect(connect_type);
                } else {
                    KMToast.show("已连接，请勿重复连接");
                }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // An AlertDialog can carry this flag, which keeps the soft keyboard from appearing;
        // clearing it lets the TCP address field take typed input.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Set after show; the spinner reports its initial selection once laid out, which opens the
        // stub for conType without a user tap.
        connect_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        conType = 0;
                        // The first VISIBLE inflates the stub and later calls just show or hide
                        // the inflated view; tcp_param can only be found after that inflation.
                        tcp_stub.setVisibility(View.VISIBLE);
                        tcp_param = (EditText) writeView.findViewById(R.id.tcp_param);
                        tcp_param.setText(KMini.getInstance().getString("RFID_tcp", "127.0.0.1:" + 8160));
                        rs232_android_stub.setVisibility(View.GONE);
                        break;
                    case 1:
                        conType = 1;
                        rs232_android_stub.setVisibility(View.VISIBLE);
                        // Rebuilds the port list each time serial is chosen, so ports that
                        // appeared since the last time are listed.
                        initAndroidPorts(writeView);
                        tcp_stub.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    public void connect(Spinner connect_type) {
        int index = connect_type.getSelectedItemPosition();
        switch (index) {
            case 0:
                // The TCP open runs on a pool thread, keeping the network call off the UI thread;
                // the flag, saved address and label are set from there, with the label change
                // posted by setConnect_param.
                ThreadPoolUtils.run(new Runnable() {
                    @Override
                    public void run() {
                    if (RFIDGlobalClient.getClient().openTcp(tcp_param.getText().toString().trim(), 0)) {
                        isClient = true;
                        KMini instance = KMini.getInstance();
                        // Saved only after a successful open, so the next dialog prefills an
                        // address that worked.
                        instance.putStr("RFID_tcp", tcp_param.getText().toString().trim());
                        instance.commit();
                        setConnect_param("Tcp " + tcp_param.getText().toString().trim());
                        ToastUtil.showText("连接成功");
                    } else {
                        isClient = false;
                        setConnect_param("Tcp " + tcp_param.getText().toString().trim());
                        ToastUtil.showText("连接失败");
                    }
                    }
                });
                break;
            case 1:
                // The baud text is cut before its first "b": port "ttyS1" with an item such as
                // "115200 bps" gives "/dev/ttyS1:115200". An item without "b" makes indexOf return
                // -1 and substring throw.
                String dev = "/dev/" + rs232_android_port.getSelectedItem().toString().trim() + ":" + rs232_android_baud.getSelectedItem().toString().substring(0, rs232_android_baud.getSelectedItem().toString().indexOf("b")).trim();
                System.out.println(dev);
                // Unlike the TCP branch, the serial open runs on the calling thread, which from
                // the OK button is the UI thread.
                if(RFIDGlobalClient.getClient().openAndroidSerial(dev, 1000)){
                    isClient = true;
                    KMini instance = KMini.getInstance();
                    // Stores the port's list position rather than its name.
                    instance.putInt("RFID_dev", rs232_android_port.getSelectedItemPosition());
                    instance.commit();
                    setConnect_param("/dev/" + rs232_android_port.getSelectedItem() + ":" + rs232_android_baud.getSelectedItem());
                    KMToast.show("连接成功");
                } else {
                    isClient = false;
                    setConnect_param("/dev/" + rs232_android_port.getSelectedItem() + ":" + rs232_android_baud.getSelectedItem());
                    KMToast.show("连接失败");
                }
                break;
            default:
                break;
        }

    }

    public void setConnect_param(final String msg) {
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isClient is read when the runnable runs, so callers set it first; both branches
                // of connect do.
                if (isClient) {
                    connect_param.setText(msg + " Success");
                    connect_param.setTextColor(parentActivity.getResources().getColor(R.color.colorBlue));//设置文字颜色
                } else {
                    connect_param.setText(msg + " Fail");
                    connect_param.setTextColor(parentActivity.getResources().getColor(R.color.colorRed));//设置文字颜色
                }
            }
        });
    }


    public void initViewStub(View writeView) {
        connect_type = (Spinner) writeView.findViewById(R.id.connect_type);
        // Preselects the last link type so reopening the dialog starts from the previous choice.
        connect_type.setSelection(conType);
        tcp_stub = (ViewStub) writeView.findViewById(R.id.tcp_stub);
        rs232_android_stub = (ViewStub) writeView.findViewById(R.id.rs232_android_stub);
    }

    public void initAndroidPorts(View view) {
        SerialPortFinder mSerialPortFinder = new SerialPortFinder();
        List<String> devices = new ArrayList<String>();
        String[] entries = mSerialPortFinder.getAllDevices();
        for (String entry : entries) {
            // Keeps the text before the first "(", so "ttyS1 (driver)" becomes "ttyS1 " and
            // connect trims the space; an entry with no "(" makes substring throw.
            entry = entry.substring(0, entry.indexOf("("));
            devices.add(entry);
        }
        ArrayAdapter aa = new ArrayAdapter(view.getContext(), R.layout.rfid_spinner_item, devices);
        aa.setDropDownViewResource(R.layout.rfid_spinner_item);
        rs232_android_port = (Spinner) view.findViewById(R.id.rs232_android_port);
        rs232_android_port.setAdapter(aa);

        rs232_android_baud = (Spinner) view.findViewById(R.id.rs232_android_baud);
        // Preselects the third baud entry as the default.
        rs232_android_baud.setSelection(2);
    }


    @Override
    public void free() {

    }
}
