/*
 * Moves labels between the label database, files under the label path and print jobs. Loading
 * combines a database record with its XML file. Saving writes XML, PNG and optionally XLSD, then
 * records a file path and MD5 in the database, and deleting removes both the record and the files.
 * Printing rescales a label from cloneLabel to printer resolution, evaluates it once per data row
 * and queues a bitmap and/or command page in the shared DialogPrintProgress, recording bitmap
 * output as print history. doPrint drives this and then opens the printer if needed, while a
 * server-side delete posts to the file service on its own thread.
 */
package com.brabevia.kmeditor.database;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.core.KMPermissions;
import com.brabevia.kmlib.dialog.DialogPrintProgress;
import com.brabevia.kmlib.dialog.DialogPrinterSetting;
import com.brabevia.kmlib.dialog.DialogRequestText;
import com.brabevia.kmlib.dialog.OnDialogReturn;
import com.brabevia.kmlib.kmapi.KMConfig;
import com.brabevia.kmlib.kmcommon.common.Clocation;
import com.brabevia.kmlib.kmcommon.common.Clog;
import com.brabevia.kmlib.kmcommon.common.KMApplication;
import com.brabevia.kmlib.kmcommon.common.KMMD5;
import com.brabevia.kmlib.kmcommon.common.KMString;
import com.brabevia.kmlib.kmcommon.common.KMToast;
import com.brabevia.kmlib.kmcommon.helper.PrintResult;
import com.brabevia.kmlib.kmcommon.utils.UnitConvert;
import com.brabevia.kmlib.kmhelper.kmhelperGlobal;
import com.brabevia.kmlib.kmprintSync.KMPrintSync;
import com.brabevia.kmlib.kmprintsdk.cpcl.PrtPage;
import com.brabevia.kmlib.kmprintsdk.entity.DataRow;
import com.brabevia.kmlib.kmprintsdk.entity.LabelXml;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ModelLabel;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.PrinterInfo;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.SerialSet;
import com.brabevia.okhttp.OkHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class KMModelLabelDBExt {

    /**
     * Returns null when no record matches the id or when reading the image throws.
     */
    public static Bitmap loadPngFromDB(String modelId) {

        try {
            BeanModel item = KMModelLabelDBHelper.GetModelInfoById(modelId);
            if (item != null) {
                return LabelXml.loadPngFromPath(item.localPath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The database record takes priority over the arguments: its size, id, name and path replace
     * the defaults and xmlPath. Any exception is printed and yields null.
     */
    public static ModelLabel loadLabelFromDB(String modelId, String xmlPath, boolean bynew) {
        try {
            BeanModel item = null;
            if (!TextUtils.isEmpty(modelId)) {
                item = KMModelLabelDBHelper.GetModelInfoById(modelId);
            }
            ModelLabel label = null;
            String modelid = modelId;
            String labelname = "";
            float labelWidth = 100;
            float labelHeight = 60;
            String path = xmlPath;

            if (item != null) {
                // labelSize is split on "×" or ",": "50×30" gives width 50 and height 30. Fewer
                // than two parts keeps the 100×60 defaults, and a non-numeric part throws, so the
                // method returns null.
                String[] strs = item.labelSize.split("[×,]");
                if (strs.length >= 2) {
                    labelWidth = Float.parseFloat(strs[0]);
                    labelHeight = Float.parseFloat(strs[1]);
                }
                modelid = item.modelid;
                labelname = item.labelName;
                path = item.localPath;
            }
            if (!TextUtils.isEmpty(path)) {
                label = LabelXml.loadLabelFromFile(path);
            }
            // With bynew, a missing or unreadable file still yields an empty label of the resolved
            // size, so callers such as doPrint get a label instead of null.
            if (label == null && bynew) {
                label = new ModelLabel(labelname, labelWidth, labelHeight);
                label.ModelId = modelid;
                label.LabelName = labelname;
            }

            if (label != null && TextUtils.isEmpty(label.path)) {
                label.path = path;
            }

            // Density and rotation stored in the record override the file's values, and the
            // rotation is copied into every entry of PrintinfoList as well as printerInfo.
            if (item != null) {
                label.PrintDensity = item.printParams;
                label.printerInfo.PrintDirect = item.labelRotation;
                Set<Map.Entry<String, PrinterInfo>> infoset = label.PrintinfoList.entrySet();
                for (Map.Entry<String, PrinterInfo> it : infoset) {//遍历map的key和value
                    PrinterInfo value = it.getValue();
                    value.PrintDirect = item.labelRotation;
                }
            }
            return label;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * The label XML is written first, and buttonId chooses the returned path: R.id.rdPNG gives the
     * .png, R.id.rdXML the .xml, and anything else the .xlsd (-1 defaults to rdXLSD). Example:
     * modelid "A1" with rdXML returns labelpath + "A1.xml". The MD5 of that returned file goes
     * into the database record; null means the XML write failed or an exception was thrown.
     */
    public static String saveLableToFile(ModelLabel label, String modelid, String labelname, int buttonId) {
        String labelpath = KMConfig.getLabelPath();
        File dir = new File(labelpath);
        if (!dir.exists()) {
            // A failed mkdirs only logs and starts the permission chain on the current Activity;
            // saving still continues.
            boolean suc = dir.mkdirs();
            if (!suc) {
                Clog.v("路径未创建成功");
                KMPermissions.verifyPermissions(KMApplication.getCurrentActivity());
            }
        }
        String savePathXlsd = labelpath + modelid + ".xlsd";
        String lableXmlPath = labelpath + modelid + ".xml";
        String savePathPng = labelpath + modelid + ".png";

        if (buttonId == -1) {
            buttonId = R.id.rdXLSD;
        }

        // 除PNG和XML外均按xlsd保存
        if (buttonId != R.id.rdPNG) {
            if (buttonId == R.id.rdXML) {
                savePathPng = lableXmlPath;
            } else {
                savePathPng = savePathXlsd;
            }
        }

        File labelfile = new File(lableXmlPath);

        if (!labelfile.exists()) {
            try {
                labelfile.createNewFile();
            } catch (IOException ex) {
                Clog.v(ex.getMessage());
                KMPermissions.verifyPermissions(KMApplication.getCurrentActivity());
            }
        }

        Clog.v("保存=" + label.printerInfo.PrintDirect + label.ModelId + "," + label.LabelName);

        try {
            label.LabelName = labelname;
            label.ModelId = modelid;
            // CreateTime and LabelAuthor are set only on the first save; later saves refresh only
            // UpdateTime and UpdatePos.
            if (TextUtils.isEmpty(label.CreateTime)) {
                label.CreateTime = KMString.genDatetime();
                AppKMEditor app = AppKMEditor.getInstance();
                String userid = app.getUserId_2();
                label.LabelAuthor = userid;
            }
            label.UpdateTime = KMString.genDatetime();
            label.UpdatePos = Clocation.getxyz();

            //保存
            if (!LabelXml.LabelToXmlFile(label, labelfile)) {
                Clog.v("Fail to Save Xml");
                return null;
            }

            // A preview image is written on every save, whatever format was chosen.
            Bitmap bmp = label.createLabelBitmap();
            LabelXml.savePng(modelid, bmp);

            // Only the XLSD choice calls labelToXlsd; for rdPNG and rdXML the .xlsd is not
            // refreshed.
            if (buttonId == R.id.rdXLSD) {
                label.labelToXlsd();
            }

            String size = label.getLabelSize();
            String md5 = KMMD5.getFileMD5(new File(savePathPng));


            // The record stores the size string, current rotation and density, the chosen file
            // path and its MD5; needSave is cleared only once every step above has succeeded.
            KMModelLabelDBHelper.DBSaveModelInfo(modelid, labelname, size, label.printerInfo.PrintDirect, label.PrintDensity
                    , savePathPng, md5, "", 0l);
            label.needSave = false;

            return savePathPng;

        } catch (Exception ex) {
            Clog.v("FAIL:" + ex.getMessage());
        }
        return null;
    }

    /**
     * The database row is removed first, then each of the .xlsd, .xml and .png files is deleted on
     * its own; a missing file is simply not logged.
     */
    public static void delete(String xModelId) {
        Clog.v("数据库中删除了" + xModelId);
        KMModelLabelDBHelper.DeleteLabel(xModelId);

        String labelpath = KMConfig.getLabelPath();
        File dir = new File(labelpath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String savePathXlsd = labelpath + xModelId + ".xlsd";
        String lableXmlPath = labelpath + xModelId + ".xml";
        String savePathPng = labelpath + xModelId + ".png";

        File xlsd = new File(savePathXlsd);
        if (xlsd.delete()) {
            Clog.v("删除：" + savePathXlsd);
        }
        File xml = new File(lableXmlPath);
        if (xml.delete()) {
            Clog.v("删除：" + lableXmlPath);
        }
        File png = new File(savePathPng);
        if (png.delete()) {
            Clog.v("删除：" + savePathPng);
        }
    }

    //通过服务器方式删除
    public static void deleteServerFileList(String fileId, String labelName, int Flag) {

        // Runs on a new thread, and the outcome is reported only through toasts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> pars = new HashMap<>();

                pars.put("fileId", fileId);
                pars.put("userId", ((KMApplication) KMApplication.getApplication()).getUserId_2());
                pars.put("fileName", labelName);

                pars.put("flag", String.valueOf(Flag));

                OkHttpUtil.post(KMConfig.urlfile + "/del", pars, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responsestr = response.body().string();
                        String status = "0";
                        try {
                            JSONObject out = new JSONObject(responsestr);
                            status = out.getString("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // status defaults to "0", so an unparsable body shows the failure toast. A
                        // transport failure in onFailure shows nothing, and any status other than
                        // "0" or "1" is ignored.
                        if (status.equals("0")) {
                            KMToast.show("删除失败");
                        } else if (status.equals("1")) {
                            KMToast.show("删除成功" + labelName);
                        }
                    }
                });

            }
        }).start();
    }

    //--------------------------------------------打印相关的函数-----------------------------------------

    public static void SavePrintHistory(ModelLabel labelmodel, Bitmap bmp, String printername, SerialSet serials) {
        String labelpath;
        try {
            labelpath = KMConfig.getHistoryPath();
            File dir = new File(labelpath);

            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Each history image gets a fresh UUID name with the .ppp extension, and the same UUID
            // keys its database row.
            String uuid = KMString.genUUID();
            String path = labelpath + "/" + uuid + ".ppp";
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }

            try (FileOutputStream out = new FileOutputStream(f)) {
                // PNG is lossless, so the quality argument 50 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.flush();
            }
            // Info has the form name,width*height,direction, e.g. "Tag,50*30,0".
            String info = labelmodel.LabelName + "," + labelmodel.TWidth + "*" + labelmodel.THeight + "," + labelmodel.printerInfo.PrintDirect;
            // The database row is written only after the image is flushed; an IOException before
            // that skips the row with no message.
            KMModelLabelDBHelper.DBSavePrintInfo(uuid, labelmodel.ModelId, labelmodel.ModelId, info, serials.toString(), path, printername);
        } catch (IOException ex) {

        }
    }

    /**
     * 生成批量打印的标签
     *
     * @param modelid
     * @param xmlpath
     */
    public static ModelLabel buildLabelPrintBmps(String modelid, String xmlpath, List<Integer> rows) {

        // bynew true gives a blank label of the record's size when no file can be loaded, so the
        // overload below gets a label unless loading throws.
        ModelLabel modellabel = loadLabelFromDB(modelid, xmlpath, true);
        buildLabelPrintBmps(modellabel, rows);
        return modellabel;
    }

    /**
     * 较检和生成批量打印的标签
     */
    public static void buildLabelPrintBmps(final ModelLabel modellabel, List<Integer> rows) {
        String printername = kmhelperGlobal.getPrintSync().getPrinterName();

        //处理分辨率差异的缩放
        ModelLabel labelmodel = LabelXml.cloneLabel(modellabel);
        // Rescaling and evaluation act on the result of cloneLabel rather than the passed label;
        // the scale is derived from the label's PageDpi.
        float scale = UnitConvert.ScreenPrinterScale(labelmodel.PageDpi);
        labelmodel.changeScale(scale);
        labelmodel.datasrc.setDatasource(labelmodel.dataUrl);
        int rowsCount = labelmodel.datasrc.rowCount();
        int printRows = rowsCount;
        // An empty data source still prints one label: rowsCount 0 with rows null gives row number
        // 1, index 0 is not below 0, so that label gets a null DataRow.
        if (printRows <= 0) {
            printRows = 1;
        }

        // rows holds 1-based row numbers, and null means every row. Example: with 3 rows and rows
        // [2,5], row 2 prints with data index 1, while 5 falls past the end and prints with a null
        // DataRow.
        List<Integer> plist = rows;
        if (rows == null) {
            plist = new ArrayList<Integer>();
            for (int i = 0; i < printRows; i++) {
                plist.add(i + 1);
            }
        }

        for (int i = 0; i < plist.size(); i++) {
            DataRow dataRow = null;
            int index = plist.get(i) - 1;
            if (index < rowsCount) {
                dataRow = labelmodel.datasrc.getrow(index);
            }
            buildPrintBitmapFor(labelmodel, dataRow, printername);
        }
    }

    public static void buildPrintBmpsFromVals(final ModelLabel modellabel, List<Map<String, String>> vals) {

        String printername = kmhelperGlobal.getPrintSync().getPrinterName();
        //处理分辨率差异的缩放
        ModelLabel labelmodel = LabelXml.cloneLabel(modellabel);
        // Uses a fixed 203.2 dpi here, unlike the PageDpi used by buildLabelPrintBmps, and builds
        // one label per map in vals.
        float scale = UnitConvert.ScreenPrinterScale(203.2f);
        labelmodel.changeScale(scale);

        labelmodel.datasrc.setData(vals);
        labelmodel.datasrc.rowCount();
        for (int i = 0; i < vals.size(); i++) {
            DataRow dataRow =labelmodel.datasrc.getrow(i);
            buildPrintBitmapFor(labelmodel, dataRow, printername);
        }
    }

    public static void buildPrintBitmapFor(ModelLabel labelmodel, DataRow dataRow, String printername) {
        KMPrintSync printSync = kmhelperGlobal.getPrintSync();
        // With the printer closed, isCPCL stays 0 and the bitmap path is taken.
        int isCPCL = 0;
        boolean isRFID = false;
        if(printSync.isPrinterOpen()){
            isCPCL = printSync.m_printer.getPrinterParam().printCPCL;
            isRFID = printSync.m_printer.getPrinterDevice().isRfid();

        }

        SerialSet serials = new SerialSet();
        labelmodel.eval_print(dataRow, serials);
        PrtPage page = null;
        Bitmap bmp = null;
        // A CPCL printer gets only a command page and bmp stays null, so no history is saved;
        // otherwise a bitmap and the page from buildRFIDCmdsFromLabel are queued together.
        if (isCPCL > 0) {
            page = labelmodel.buildCPCLCmdsFromLabel(printername);
        } else {
            bmp = labelmodel.buildBitmapFromLabel(printername);
            page = labelmodel.buildRFIDCmdsFromLabel(printername);
        }

        DialogPrintProgress.getInstance().addBitmap(bmp,page, 1);
        if (bmp != null) {
            SavePrintHistory(labelmodel, bmp, printername, serials);
        }

        // Runs once per label, after the label has been queued and recorded.
        labelmodel.commitSerialNext();
    }

    public static void doPrint(Activity context, String modelid, ModelLabel modellabel, int printCount, List<Integer> rows) {
        final DialogPrintProgress dlg = DialogPrintProgress.getInstance();
        // The dialog is shown and prepared before any image is built, so every queued page reaches
        // it before prepareComplete.
        dlg.Show(context, true);
        dlg.prepareStart();

        kmhelperGlobal g = kmhelperGlobal.getInstance();
        // Speed, quality and paper type come from the passed modellabel, even when modelid makes
        // the label below be reloaded from the database.
        g.printQuality = modellabel.PrintQuality;
        g.gapType = modellabel.PaperType;
        g.printSpeed = modellabel.PrintSpeed;

        Clog.v("打印配置：速度="+ g.printSpeed+",质量="+ g.printQuality+",纸张="+g.gapType+",浓度="+g.getDensity());

        ModelLabel labelmodel = modellabel;

        if (!TextUtils.isEmpty(modelid)) {
            labelmodel = KMModelLabelDBExt.loadLabelFromDB(modelid, null, true);
        }

        // Each copy rebuilds the full row set: printCount 2 with rows [1,2] queues rows 1, 2, 1,
        // 2.
        for (int i = 0; i < printCount; i++) {
            buildLabelPrintBmps(labelmodel, rows);
        }

        dlg.prepareComplete();

        Clog.v("开始打印");
        final String printername = kmhelperGlobal.getPrintSync().getPrinterName() ;
        // With no printer selected, the settings dialog opens and the queued pages stay in the
        // progress dialog without printing starting.
        if (TextUtils.isEmpty(printername)) {
            DialogPrinterSetting.show(context);
            return;
        }
        if (kmhelperGlobal.getPrintSync().isPrinterOpen()) {
            Clog.v("开始打印");
            dlg.startPrint();
        } else {
            KMToast.show("正在联接 " + printername);
            // openPrinter runs on a new thread; printing starts only if the printer reports open
            // afterwards, and otherwise the PrintResult is shown in a toast.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PrintResult res = kmhelperGlobal.getPrintSync().openPrinter();
                    if (kmhelperGlobal.getPrintSync().isPrinterOpen()) {
                        dlg.startPrint();
                    } else {
                        KMToast.show("打印机无法联接:" + res);
                    }
                }
            }).start();
        }
    }

    public static void buildPrintBmpsFromInput(Context context, ModelLabel modellabel, List<Map<String, String>> vals, final String printername) {
        ModelLabel labelmodel = LabelXml.cloneLabel(modellabel);

        // Each PARAMETER element on the clone gets a text prompt seeded with its data, and the
        // callback writes the entered text back into that element.
        for (final ElementBase elem : labelmodel.Elements) {
            if (elem.type == ElementBase.ELEMENTTYPE.PARAMETER) {
                DialogRequestText dialog = new DialogRequestText((Activity) context, elem.id, elem.data, new OnDialogReturn() {
                    @Override
                    public boolean onPositiveReturn(String val) {
                        elem.data = val;
                        return false;
                    }
                });
            }
        }

        DataRow datrow = new DataRow();
        final Map<String, String> values = new HashMap<String, String>();

        //动态数据部分
        for (int i = 0; i < modellabel.datasrc.getColumnCount(); i++) {
            // Field names come from the passed label's data source, and the answers are kept in
            // values under each field name.
            final String name = modellabel.datasrc.getColumn(i).fldname;
            DialogRequestText dialog = new DialogRequestText((Activity) context, name, "", new OnDialogReturn() {
                @Override
                public boolean onPositiveReturn(String val) {
                    values.put(name, val);
                    return false;
                }
            });
        }

        labelmodel.changeScale(UnitConvert.ScreenPrinterScale(203.2f));
        SerialSet serials = new SerialSet();
        // Each element is evaluated against datrow: a dataType 1 element registers its result in
        // serials under serialName, and every element's data is replaced by its result.
        for (ElementBase elem : labelmodel.Elements) {
            String result = elem.eval_print(datrow, serials);
            if (elem.dataType == 1) {
                serials.put(elem.serialName, result);
            }
            elem.data = result;

        }
        // Only a bitmap is queued here, with no command page, and it is always recorded in print
        // history.
        Bitmap bmp = labelmodel.buildBitmapFromLabel(printername);
        DialogPrintProgress.getInstance().addBitmap(bmp,null, 1);
        SavePrintHistory(labelmodel, bmp, printername, serials);
        labelmodel.commitSerialNext();
    }


}
