/*
 * Connects stored labels to printing: it loads a label from a model record or a file, renders one
 * page per data row into a PrintBitmap, records print history, and exports or deletes labels.
 * startPrintJob clones the label and loads its data once. The progress dialog then calls
 * generatePage per copy, which picks a row and calls renderPage to lay out and build CPCL or
 * bitmap output. When AppConfig.autoUpdate is set, renderPage also saves a history image and row.
 * ModelDatabase holds model rows and per-label attributes such as HOMEPOS, the next row to print.
 */
package com.brabevia.kmeditor.db;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.bean.BeanModel;

import app.AppPaths;
import app.crypto.PrinterManager;
import app.screen.ScreenUtil;
import app.element.ElementRegistry;
import app.element.Label;
import app.element.PrintElement;
import app.element.PrintParams;
import app.net.http.HttpUtil;
import app.print.progress.PrintProgressDialog;
import app.printer.engine.PrintEngineImpl;
import app.printer.tspl.PrintBitmap;
import app.table.Record;
import app.table.XlsdCodec;
import app.util.FileUtils2;
import com.brabevia.kmlib.kmcommon.common.Clocation;
import app.util.KMApplication;
import app.util.Logger;
import app.util.Md5Utils;
import app.util.StringUtils;
import app.util.Stopwatch;
import app.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelManager
{

    /**
     * The image goes to the user's history directory as a random-uuid .ppp file, and ModelDatabase
     * gets a row under the same uuid. The row records that path even when pbImage is null and no
     * file is written. An IOException while writing ends the method before any row is inserted.
     */
    public static void saveHistoryRecord(Label label, Bitmap pbImage, String printerName, ElementRegistry registry)
    {
        try {

            KMApplication app = KMApplication.getInstance();
            String historyPathPrefix = AppPaths.getHistoryDir(app.getUid());
            File pathFolder = new File(historyPathPrefix);
            if (!pathFolder.exists()) {
                if (!pathFolder.mkdirs()) Logger.logPlain("历史目录无法生成");
            }
            String keyId = StringUtils.randomUuid();
            String pngPath = historyPathPrefix + "/" + keyId + ".ppp";
            if (pbImage != null) {
                File ifile = new File(pngPath);
                if (ifile.exists()) {
                    if (!ifile.delete()) Logger.logPlain("历史图片已存在");
                }
                try (FileOutputStream outStream = new FileOutputStream(ifile)) {
                    // PNG is lossless, so Android ignores the quality value 50.
                    pbImage.compress(Bitmap.CompressFormat.PNG, 50, outStream);
                    outStream.flush();
                }
            }
            // A label never saved has no model id yet: the editor's id for it (labelId) keys its record.
            String userId = TextUtils.isEmpty(label.modelId) ? label.labelId : label.modelId;
            String projectId = userId;
            String serialId = "";
            JSONObject datas = new JSONObject();

            // serialId ends as the text of the last 2D barcode in list order. datas maps the id of
            // each element that has text to its shown text, so a later element with the same id
            // overwrites the earlier one.
            for (int i = 0; i < label.elements.size(); i++) {
                PrintElement bean = label.elements.get(i);
                if (bean.type == PrintElement.ElementType2.BARCODE2D) serialId = bean.displayText;
                if (bean.hasText()) {
                    try {
                        datas.put(bean.elementId, bean.displayText);
                    } catch (JSONException e) {
                    }
                }
            }
            String printHis = datas.toString();
            String labelSpec = label.describe();
            ModelDatabase.insertPrintRecord(keyId, userId, projectId, labelSpec, registry.toString(), pngPath, printerName, serialId, printHis);
        } catch (IOException e2) {

        }
    }

   /**
    * A negative printPage uses the stored HOMEPOS row and advances it; any index at or past the
    * row count prints the last row. With an empty data store the page renders with a null row.
    */
   public static PrintBitmap generatePage(Label label, int printPage) {

        String printerName = PrinterManager.getPrinter().getDeviceName();

        int nPageCount = label.fileStore.getRowCount();
        Record currentPage = null;
        if (nPageCount != 0) {
            int maxPos = nPageCount - 1;
            int currentPagePos = printPage;
            if (currentPagePos < 0) {
                // no page given: print the stored home position and store the next one
                String uid = KMApplication.getInstance().getUid();
                String strPos = ModelDatabase.getLabelAttr(label.modelId, uid, "HOMEPOS");
                currentPagePos = StringUtils.parseIntSafe(strPos);
                // With 5 rows: HOMEPOS 3 prints row 3 and stores 4; HOMEPOS 4 prints row 4 and
                // stores 5; HOMEPOS 5 is not advanced and is clamped to row 4, so every later call
                // prints the last row.
                if (currentPagePos < nPageCount) {
                    ModelDatabase.saveLabelAttr(label.modelId, uid, "HOMEPOS", String.valueOf(currentPagePos + 1));
                }
            }
            currentPagePos = (currentPagePos >= nPageCount) ? maxPos : currentPagePos;
            currentPage = label.fileStore.getRow(currentPagePos);
        }
        return renderPage(label, currentPage, printerName);
   }

    /**
     * Scaling and the data reload happen on a copy, leaving the caller's label unchanged; unlike
     * cloneLabelForPrint, the copy is not laid out before scaling.
     */
    public static PrintBitmap generateCopyPage(Label label, int printPage) {
        Label labelCopy = XlsdCodec.copyLabel(label);
        labelCopy.setScale(ScreenUtil.pxToInch(labelCopy.pageDpi));
        labelCopy.fileStore.load(labelCopy.dataUrl);
        return generatePage(labelCopy, printPage);
    }

    public static PrintBitmap renderPage(Label label, Record currentRow, String printerName)
    {

        int nCpclMode = label.cpclMode;
        boolean rfidUse = label.rfidUse;
        Logger.logPlain("##" + rfidUse);
        PrintEngineImpl printer = PrinterManager.getPrinter();
        // A connected printer whose model is known replaces the label's cpclMode with the model's
        // printCPCL, so the branch taken below depends on the device.
        if (printer.isConnected()) {
            if (printer.connection.getModel() != null)
                nCpclMode = printer.connection.getModel().printCPCL;
        }

        Logger.logPlain("##" + rfidUse);
        ElementRegistry registry = new ElementRegistry();

       label.layoutElements(currentRow, registry, 0);

       PrintBitmap printImage;
       // A positive mode builds CPCL output. Otherwise the result is getRfidData's for RFID labels
       // or a new PrintBitmap, and in both cases its bitmap comes from buildPrintBitmap.
       if (nCpclMode > 0) {
           printImage = label.buildCpcl(printerName);
       } else {
           if (rfidUse) printImage = label.getRfidData(printerName);
           else printImage = new PrintBitmap();
           printImage.bitmap = label.buildPrintBitmap(printerName);
       }

       // History is saved before refreshAll, so the record stores registry.toString() from this
       // page's layout.
       if (AppConfig.autoUpdate) {
           saveHistoryRecord(label, printImage.bitmap, printerName, registry);
       }

       registry.refreshAll();
        Logger.logPlain("生成打印：" + rfidUse + ":" + printImage.rows.toString());
       return printImage;
   }


    public static void deleteLabel(String modelId) {
        deleteLabelAndFiles(modelId, null);
    }

    public static void deleteLabelWithPath(String modelId, String filePath) {
        deleteLabelAndFiles(modelId, filePath);
    }

    /**
     * The outcome is reported only by toast: status 1 shows success with fileName, while status 0,
     * invalid JSON or a reply without a status shows failure. Any other status, a transport error
     * or a progress call shows nothing.
     */
    public static void deleteRemoteFile(String modelId, String fileName, int action) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("fileId", modelId);
        paramMap.put("userId", ((KMApplication) KMApplication.getApplication()).getUserId_2());
        paramMap.put("fileName", fileName);
        paramMap.put("flag", String.valueOf(action));

        new HttpUtil().request(AppConfig.fileUrl + "/del", "POST", paramMap, new HttpUtil.DownloadCallback() {
            @Override public void onProgress(long written, final long total) {
            }

            @Override public void onError(int code,String msg) {
            }

            @Override
            public void onSuccess(String value) {
                String status = "0";
                try
                {
                    JSONObject aJsonObject = new JSONObject(value);
                    status = aJsonObject.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String toast;
                if (status.equals("0")) {
                    toast = "删除失败";
                } else if (status.equals("1")) {
                    toast = "删除成功" + fileName;
                } else {
                    return;
                }
                ToastUtil.showText(toast);
            }
        });
    }


    /**
     * The database row is removed before any file, so a missing file cannot keep the row alive.
     * Companion files share the stored path minus its extension: /d/a.xlsd gives /d/a.xlsd,
     * /d/a.xml and /d/a.png, each deleted if present.
     */
    public static void deleteLabelAndFiles(String modelId, String filePath) {
        BeanModel bean = ModelDatabase.findModelByIdAndUser(modelId,filePath);
        if (bean == null) return;

        String labelPath = bean.getFilePath();
        String fName = new File(new File(labelPath).getParent(), FileUtils2.getBaseName(labelPath)).getPath();
        String sDFileFullName = fName + ".xlsd";
        String xmlFileFullName = fName + ".xml";
        String imageFileFullName = fName + ".png";

        Logger.logPlain("数据库中删除了" + modelId);
        ModelDatabase.deleteModel(modelId);

        File destFile = new File(labelPath);
        if (!destFile.exists()) if (!destFile.mkdirs()) return;
        // remove the label file and its companion xml and preview image
        File sdFile = new File(sDFileFullName);
        if (sdFile.delete()) Logger.logPlain("删除：" + sDFileFullName);
        File xmlFile = new File(xmlFileFullName);
        if (xmlFile.delete()) Logger.logPlain("删除：" + xmlFileFullName);
        File imageFile = new File(imageFileFullName);
        if (imageFile.delete()) Logger.logPlain("删除：" + imageFileFullName);
    }

    public static void startPrintJob(Activity activity, String labelPath, Label label, int printer, List<Integer> numList) {
        Logger.logPlain("创建打印进度窗" + Stopwatch.markTime() + ":" + label.rfidUse);
        PrintProgressDialog.show(activity, true);
        PrintProgressDialog pdlg = PrintProgressDialog.getInstance();
        PrinterManager printMgr = PrinterManager.getInstance();
        // Print settings come from the label passed in, even when labelPath loads a different
        // label for printing.
        printMgr.applySettings(label);
        Logger.logPlain("打印配置：速度=" + (int) printMgr.speed + ",质量=" + (int) printMgr.quality + ",纸张=" + (int) printMgr.gapType + ",浓度=" + printMgr.getDensity());

        Logger.logPlain("启动打印页面生成线程");
        Label sourceLabel;
        if (!TextUtils.isEmpty(labelPath)) {
            sourceLabel = loadLabel(null, labelPath, true);
        } else {
            sourceLabel = label;
        }
        Label printLabel = cloneLabelForPrint(sourceLabel);
        printLabel.fileStore.load(printLabel.dataUrl);

        // The copy count is numList's size, or 1 without a list. numList holds 1-based page
        // numbers, so [2, 5] prints rows 1 and 4. Without a list the callback asks for row 0,
        // never a negative index, so this path leaves HOMEPOS unused.
        pdlg.startPrint(true, 0, numList != null ? numList.size() : 1, printer, copyIndex -> {
            int pageIndex = (numList == null) ? 0 : (numList.get(copyIndex) - 1);
            return generatePage(printLabel, pageIndex);
        });
    }

    /**
     * When modelId finds a model record, its id, name and local path replace the arguments, and
     * its size sets the blank-label dimensions. If no label is read from a file, create chooses
     * between a blank label and null; any exception also returns null.
     */
    public static Label loadLabel(String modelId, String localPath, boolean create) {
        try {
            Label label = null;

            String bookName = "";
            BeanModel modelBean = null;

            if (!TextUtils.isEmpty(modelId)) modelBean = ModelDatabase.findModel(modelId);

            float labelWidth = 100;
            float labelHeight = 60;

            if (modelBean != null) {
                // Size text 60×40 or 60,40 gives width 60 and height 40. Text with fewer than two
                // parts keeps 100×60, and an unparsable number reaches the catch and returns null.
                String[] sArray = modelBean.labelSize.split("[×,]");
                if (sArray.length >= 2) {
                    labelWidth = Float.parseFloat(sArray[0]);
                    labelHeight = Float.parseFloat(sArray[1]);
                }
                modelId = modelBean.modelid;
                bookName = modelBean.labelName;
                localPath = modelBean.localPath;
            }

            if (!TextUtils.isEmpty(localPath)) label = XlsdCodec.loadFile(localPath);

            if (label == null) {
                if (!create) return null;
                label = new Label(bookName, labelWidth, labelHeight);
                label.modelId = modelId;
                label.name = bookName;
            }
            if (TextUtils.isEmpty(label.labelId)) label.labelId = localPath;

            if (modelBean != null) {
                label.printDensity = modelBean.printParams;
                label.printer.rotation = modelBean.labelRotation;
                // The record's rotation goes to the default printer params and to each entry in
                // printers, so whichever printer is used later gets it.
                for (Map.Entry<String, PrintParams> entry : label.printers.entrySet()) {
                    PrintParams printer = entry.getValue();
                    printer.rotation = modelBean.labelRotation;
                }
            }
            return label;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays out with no row and no registry before scaling. modelId and labelId are set again from
     * the source label.
     */
    private static Label cloneLabelForPrint(Label label) {
        Label result = XlsdCodec.copyLabel(label);
        result.layoutElements(null, null, 0);
        result.setScale(ScreenUtil.pxToInch(result.pageDpi));
        result.modelId = label.modelId;
        result.labelId = label.labelId;
        return result;
    }

    public static String exportLabel(Label label, String userId, String labelId, String labelName, int labelKind) {
        int actionType = 0;
        // labelKind is a radio button id: PNG gives action 1, XML 2, anything else 0.
        if (labelKind == R.id.rdPNG) actionType = 1;
        else if (labelKind == R.id.rdXML) actionType = 2;


        label.modelId = labelId;
        label.name = labelName;

        // createTime and author are set only on the first export; updateTime and updatePos change
        // on every export.
        if (TextUtils.isEmpty(label.createTime)) {
            label.createTime = StringUtils.currentDateTimeString();
            label.author = userId;
        }
        label.updateTime = StringUtils.currentDateTimeString();
        label.updatePos = Clocation.getxyz();

        String nodePath = XlsdCodec.saveElementToDir(label, userId, labelId, actionType);
        String message;
        if (nodePath != null) {
            try {
                String fileMd5 = Md5Utils.md5(new File(nodePath));
                // The row is registered as local-only with the saved file's MD5. On any failure
                // here, the method logs the message and returns null.
                ModelDatabase.insertModel(userId, labelId, labelName, label.getSizeString(), label.printer.rotation, label.printDensity, nodePath, fileMd5, "", BeanModel.FILE_LOCAL_ONLY);
                label.layoutDone = false;
                return nodePath;
            } catch (Exception e) {
                message = "FAIL:" + e.getMessage();
            }
        } else message = "保存标签到文件未成功";
        Logger.logPlain(message);
        return null;
    }
}
