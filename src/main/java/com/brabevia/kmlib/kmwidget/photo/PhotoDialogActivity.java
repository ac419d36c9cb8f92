/*
 * Full-screen black activity that shows one image file and closes on a tap. The file path is built
 * from the dir and file extras.
 */
package com.brabevia.kmlib.kmwidget.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

/**
 * 大图查看:显示 ImagePhoto 缓存目录中的图片(extras: dir、file),点击关闭
 */
public class PhotoDialogActivity extends Activity {
    // 打开本页的图片控件
    public static ImagePhoto imagePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView view = new ImageView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra becomes the text "null" through String.valueOf, which forms a path
            // that normally does not exist.
            File file = new File(String.valueOf(extras.getString("dir")), String.valueOf(extras.getString("file")));
            // A missing or undecodable file leaves the view plain black.
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null)
                view.setImageBitmap(bitmap);
        }
        view.setOnClickListener(v -> finish());
        setContentView(view);
    }
}
