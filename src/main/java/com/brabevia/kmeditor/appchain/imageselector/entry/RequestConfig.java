/*
 * Holds the options for an image-selection request as mutable public fields with defaults and
 * passes them between components as a Parcelable.
 */
package com.brabevia.kmeditor.appchain.imageselector.entry;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RequestConfig implements Parcelable {
    public boolean showCamera = false;//是否展示相机
    public boolean showImage = true;//是否显示图片
    public boolean crop = false;//是否支持裁剪
    public boolean compress = false;//是否压缩
    public boolean enablePreview = true;//支持预览
    public int maxSelect;//最大选择数
    public ArrayList<String> originalPaths;//原始选择的图片
    public float aspectRatio = 1;//裁剪比例
    public int requestCode;

    /**
     * Leaves every field at its declared default, so maxSelect starts at 0 and originalPaths
     * starts at null.
     */
    public RequestConfig() {
    }

    protected RequestConfig(Parcel in) {
        // Each boolean travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        showCamera = in.readByte() != 0;
        showImage = in.readByte() != 0;
        crop = in.readByte() != 0;
        compress = in.readByte() != 0;
        enablePreview = in.readByte() != 0;
        maxSelect = in.readInt();
        // A null list written by writeStringList reads back as null here.
        originalPaths = in.createStringArrayList();
        aspectRatio = in.readFloat();
        requestCode = in.readInt();
    }


    public static final Creator<RequestConfig> CREATOR = new Creator<RequestConfig>() {
        @Override
        public RequestConfig createFromParcel(Parcel in) {
            return new RequestConfig(in);
        }

        @Override
        public RequestConfig[] newArray(int size) {
            return new RequestConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must stay in step with the Parcel constructor: five flags, then
        // maxSelect, the paths, aspectRatio and requestCode.
        dest.writeByte((byte) (showCamera ? 1 : 0));
        dest.writeByte((byte) (showImage ? 1 : 0));
        dest.writeByte((byte) (crop ? 1 : 0));
        dest.writeByte((byte) (compress ? 1 : 0));
        dest.writeByte((byte) (enablePreview ? 1 : 0));
        dest.writeInt(maxSelect);
        dest.writeStringList(originalPaths);
        dest.writeFloat(aspectRatio);
        dest.writeInt(requestCode);
    }

}
