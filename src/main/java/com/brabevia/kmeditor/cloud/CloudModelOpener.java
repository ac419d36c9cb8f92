/*
 * Starts label editing from a cloud model. Models whose image URL ends in ".xlsd" are downloaded
 * as a template on a background thread. Other models open LabelEditActivity directly, with size,
 * tail, rotation, print settings and a Base64 preview packed into the Intent. The size string
 * gives width and height, plus an optional tail length after a '+'.
 */
package com.brabevia.kmeditor.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brabevia.kmeditor.AppConfig;
import com.brabevia.kmeditor.AppKMEditor;
import com.brabevia.kmeditor.bean.BeanModel;
import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.util.BitmapUtils;
import app.util.KMApplication;
import app.util.StringUtils;

class CloudModelOpener {

    /**
     * Builds the URL from the current user id and the file id, then starts a
     * TemplateDownloadThread and returns at once. The editor opens later, from
     * TemplateDownloadCallback, if the download succeeds.
     */
    public static void downloadTemplate(Context context, String id, String name) {
        String userId = ((AppKMEditor) KMApplication.getApplication()).getUserId_2();
        String url = AppConfig.favouriteDownUrl + "?userId="+ userId +"&fileId=" + id;
        TemplateDownloadThread downloadThread = new TemplateDownloadThread(url,
                context, name);
        downloadThread.start();
    }

    public static void openLabel(Context context,
                                 BeanModel labelModel, Bitmap bmp, int paperType, int density, int speed, int quality) {

        // Template files take the download-and-copy path instead of the size-based editor setup
        // below.
        if (labelModel.getLabelimgUrl().endsWith(".xlsd")) {
            downloadModel(context, labelModel);
            return ;
        }

        Intent intent = new Intent(context, LabelEditActivity.class);
        intent.putExtra("from", "ModelDetailsActivity");

        intent.putExtra("name", labelModel.getLabelName());

        //标签规格
        String labelsize = labelModel.getLabelsize();

        // Example: "40x30+10mm" splits into "40x30" and "10mm"; "mm" is cut off and the tail
        // parses to 10.0. Without a '+' the tail stays 0.
        String[] parts = labelsize.split("\\+");
        float taillen = 0;
        if (parts.length > 1) {
            if (parts[1].contains("mm")) parts[1] = parts[1].substring(0, parts[1].indexOf("mm"));
            taillen = StringUtils.parseFloatSafe(parts[1]);
        }

        if (!TextUtils.isEmpty(parts[0])) {
            // Width and height may be separated by 'x', ',' or '*'. Width is passed through
            // parseFloatSafe, so "40" is sent as "40.0", while height is sent as the raw text.
            String[] sizes = parts[0].split("[x,\\*]");
            intent.putExtra("width", String.valueOf(StringUtils.parseFloatSafe(sizes[0])));
            intent.putExtra("height", sizes[1]);
        } else {
            // Reached only for an empty size part: splitting "" gives one empty element, so width
            // and height are both "".
            String[] sizes = parts[0].split("[x,\\*]");
            intent.putExtra("width", sizes[0]);
            intent.putExtra("height", sizes.length > 1 ? sizes[1] : "");
        }

        // A nonzero tail selects style 1. Tail position 1 is used only when the direction equals
        // "右下"; any other direction gives 0.
        if (taillen != 0) {
            intent.putExtra("style", 1);
            intent.putExtra("taillength", taillen);
            int tailPos = 0;//左中
            //尾巴位置
            if ("右下".equals(labelModel.getTailDirection())) {//右下
                tailPos = 1;
            }
            intent.putExtra("tailpos", tailPos);
        } else {
            intent.putExtra("style", 0);
        }

        //标签纸张方向
        String direction = labelModel.getPaperDirection();
        // The paper direction text becomes the rotation extra through parseIntSafe.
        intent.putExtra("rotation", StringUtils.parseIntSafe(direction));

        intent.putExtra("papertype", paperType);
        intent.putExtra("density", density);
        intent.putExtra("quality", quality);
        intent.putExtra("speed", speed);

        intent.putExtra("isOriginBmp", true);
        // The preview bitmap travels in the Intent as a Base64 string made by
        // BitmapUtils.toBase64.
        intent.putExtra("img", BitmapUtils.toBase64(bmp, false));
        intent.putExtra("action", "newlabel");
        context.startActivity(intent);
    }

    private static void downloadModel(Context context, BeanModel labelModel) {
        String templateName = labelModel.getLabelName();
        downloadTemplate(context, labelModel.getModelId(), templateName);
    }

}
