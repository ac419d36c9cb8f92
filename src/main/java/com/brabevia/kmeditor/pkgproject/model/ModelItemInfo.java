/*
 * Data holder for one print dependency of a model. It is Parcelable so it can travel in intents
 * and bundles. The constructor and writeToParcel handle the same seven fields in the same order.
 * preview is never written, so a copy read from a Parcel has a null preview.
 */
package com.brabevia.kmeditor.pkgproject.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 模板的一个打印依赖项：某种打印机型号使用的标签。预览图不随 Parcel 传递。
 */
public class ModelItemInfo implements Parcelable {
    public String modelId;
    public String itemId;
    public String labelId;
    public String printerType;
    public String path;
    public String labelPath;
    public int type;
    public Bitmap preview;

    public ModelItemInfo() {
    }

    /**
     * The reads must follow writeToParcel exactly. A new field has to be added at the same
     * position in both places, or the later values shift.
     */
    protected ModelItemInfo(Parcel in) {
        modelId = in.readString();
        itemId = in.readString();
        labelId = in.readString();
        printerType = in.readString();
        path = in.readString();
        labelPath = in.readString();
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(modelId);
        dest.writeString(itemId);
        dest.writeString(labelId);
        dest.writeString(printerType);
        dest.writeString(path);
        dest.writeString(labelPath);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModelItemInfo> CREATOR = new Creator<ModelItemInfo>() {
        @Override
        public ModelItemInfo createFromParcel(Parcel in) {
            return new ModelItemInfo(in);
        }

        @Override
        public ModelItemInfo[] newArray(int size) {
            return new ModelItemInfo[size];
        }
    };
}
