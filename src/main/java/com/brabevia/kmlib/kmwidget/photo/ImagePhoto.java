/*
 * A compound view that inflates an image and a caption, styles them from XML attributes, and loads
 * its picture from a server address built from its home, id, subdir and name fields. The address
 * is hashed into a cache file name inside a directory shared by every instance. showImage either
 * downloads the bitmap, saves it there and displays it, or decodes the cached file scaled to a
 * requested width. Tapping the image opens PhotoDialogActivity with the same address and cache
 * details, plus a static link back to this view.
 */
package com.brabevia.kmlib.kmwidget.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.StyleableAttrs;

import app.net.http.ImageLoader;
import com.brabevia.kmeditor.AppConfig;
import app.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImagePhoto extends LinearLayout {
    private final static String TAG = ImagePhoto.class.getSimpleName();
    private Context context;

    /**
     * Defaults used to build the request address whenever no explicit url has been set.
     */
    private String home = "_misc" ;
    private String subdir = "" ;
    private String gid = "999999" ;
    private String gname = "1001.jpg" ;
    private String url;
    private String fileName;
    private boolean uploaded = false;

    private ImageView imageView;
    private TextView textView;
    /**
     * Static, so it is resolved once from AppConfig and then shared by every instance; it stays
     * null while AppConfig has no instance, and saveBitmap then skips writing.
     */
    private static String cacheDir;

    @SuppressLint("NewApi")
    public ImagePhoto(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.imgphoto, this, true);
        isInEditMode();

        imageView = (ImageView) this.findViewById(R.id.widget_image_text_btn_Img);
        this.textView = (TextView) this.findViewById(R.id.widget_image_text_btn_TV);
        imageView.setOnClickListener(clickListener);

        // Only attributes actually present in the XML are visited through getIndexCount and
        // getIndex, and each index is routed to the branch that applies it to the image or text
        // view.
        TypedArray array = context.obtainStyledAttributes(attrs,	StyleableAttrs.ImagePhoto);
        int n = array.getIndexCount();
        for (int i = 0; i < n; i++) {
            int id = array.getIndex(i);
            if (id == 0) {
                Drawable background = array.getDrawable(id);
                // setBackground does not exist below API 16, so the deprecated setter is used
                // there.
                if (Build.VERSION.SDK_INT < 16)
                    imageView.setBackgroundDrawable(background);
                else
                    imageView.setBackground(background);
            } else if (id == 6) {
                // This branch sets max and min width to the same value, fixing the image width;
                // the index 1 branch does the same for height.
                int width = array.getDimensionPixelSize(id, -1);
                imageView.setMaxWidth(width);
                imageView.setMinimumWidth(width);
            } else if (id == 1) {
                int height = array.getDimensionPixelSize(id, -1);
                imageView.setMaxHeight(height);
                imageView.setMinimumHeight(height);
            } else if (id == 5) {
                int minWidth = array.getDimensionPixelSize(id, -1);
                imageView.setMinimumWidth(minWidth);
            } else if (id == 4) {
                int minHeight = array.getDimensionPixelSize(id, -1);
                imageView.setMinimumHeight(minHeight);
            } else if (id == 2) {
                int maxHeight = array.getDimensionPixelSize(id, -1);
                imageView.setMaxHeight(maxHeight);
            } else if (id == 3) {
                int maxWidth = array.getDimensionPixelSize(id, -1);
                imageView.setMaxWidth(maxWidth);
            } else if (id == 7) {
                CharSequence text = array.getText(id);
                this.textView.setText(text);
            } else if (id == 9) {
                // The pixel value is passed to setTextSize with the pixel unit.
                int size = array.getDimensionPixelSize(id, 15);
                // COMPLEX_UNIT_PX keeps the size from being scaled a second time, since
                // getDimensionPixelSize has already converted it to pixels.
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }

        // The TypedArray goes back to the shared pool here and must not be read afterwards.
        array.recycle();

        if (cacheDir == null) {
            AppConfig instance = AppConfig.getInstance();
            if (instance != null) {
                cacheDir = instance.withPrefix("photo");
            }
        }
    }

    /**
     * Builds the address from home, id, subdir and name only when url is empty, so an explicit or
     * previously built url is kept even if those fields change later. The cache name is the MD5
     * hex of the url plus .jpg, so each distinct address maps to its own file.
     */
    private void prepareUrl() {
        if (TextUtils.isEmpty(url)) {
            url = AppConfig.getInstance().withSuffix("/getpic")
                    + "?t=" + home + "&id=" + gid + "&d=" + subdir + "&n="
                    + gname + "&u=";
        }
        fileName = StringUtils.md5Hex(url) + ".jpg";
    }

    /**
     * Prepares the address first so that fileName is current, then passes the cache location, the
     * address and the raw fields to the dialog activity.
     */
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.widget_image_text_btn_Img) {
                prepareUrl();
                Intent intent = new Intent(context, PhotoDialogActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("dir", cacheDir);
                bundle.putString("file", fileName);
                bundle.putString("url", url);
                bundle.putString("home", home);
                bundle.putString("id", gid);
                bundle.putString("subdir", subdir);
                bundle.putString("name", gname);
                // Starting an activity from a Context that is not an Activity requires a new task,
                // and the view's context is not guaranteed to be one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);
                // Lets the dialog activity reach this view through a static field, since a Bundle
                // can only carry the string details.
                PhotoDialogActivity.imagePhoto = ImagePhoto.this;
                context.startActivity(intent);
            }
        }
    };

    /**
     * Writes the bitmap as a quality-100 JPEG to cacheDir/fileName, creating the directory if
     * needed; if the directory cannot be created, or no directory is configured, nothing is
     * written.
     */
    private void saveBitmap(Bitmap bmp) {
        if (bmp == null || cacheDir == null) {
            return;
        }

        File dir = new File(cacheDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return;
            }
        }

        // This is the same file that showImage checks with new File(cacheDir, fileName), so a
        // saved download is found on the next load.
        String path = cacheDir + "/" + fileName;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The stream is flushed and closed in finally, so it is released even when compress
            // throws.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same as setImageDetails with an empty subdir.
     */
    public void setImageInfo(String url, String home, String id, String name) {
        setImageDetails(url, home, id, "", name);
    }

    public void setImageDetails(String url, String home, String id, String subdir, String name) {
        this.url = url;
        this.home = home;
        this.gid = id;
        this.subdir = subdir;
        this.gname = name;

        // If the given url is empty, the address is rebuilt here from the new fields; otherwise
        // the given url is kept and only the cache name is recomputed.
        prepareUrl();
    }

    public void loadImage() {
        showImage(false, 0);
    }

    /**
     * Downloads when there is an address and either update is true or no cached file exists;
     * otherwise it decodes the cached file, scaled toward width, where 0 means full size.
     */
    public void showImage(boolean update, final int width) {
        prepareUrl();
        File file = new File(cacheDir, fileName);
        if (!TextUtils.isEmpty(url) && (update || !file.exists())) {
            ImageLoader.getInstance().loadBitmap(url, new ImageLoader.BitmapCallback() {
                @Override
                public void onError(Exception e) {
                    // 加载失败时保持当前图片
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // Saving before display means a later call with update false reads this image
                    // from disk instead of downloading again.
                    saveBitmap(bitmap);

                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            String path = file.getPath();

            BitmapFactory.Options option = new BitmapFactory.Options();
            // The first pass only reads the image dimensions into outWidth, without allocating
            // pixels.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, option);
            int w = width == 0 ? option.outWidth : width;
            // For example, a file 1200 pixels wide shown at width 400 gives 1200 / 400 = 3; with
            // width 0, w equals outWidth and the sample size is 1.
            option.inSampleSize = (int) (option.outWidth * 1.0f / w);
            option.inJustDecodeBounds = false;

            Bitmap bmp = BitmapFactory.decodeFile(path, option);
            if (imageView != null) {
                imageView.setImageBitmap(bmp);
            }
        }
    }

    public boolean getUploaded() {
        return this.uploaded;
    }

    public String getgid() {
        return gid;
    }

    public String getgname() {
        return gname;
    }

    public String gethome() {
        return home;
    }

    public String getsubdir() {
        return subdir;
    }

    public String geturl() {
        return url;
    }

    /**
     * Pushes this view's drawable state to the image background and recomputes the caption colour
     * from its ColorStateList, so both follow pressed or selected states of the container.
     */
    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        isInEditMode();

        Drawable drawable = imageView.getBackground();
        Log.d(TAG, "drawable = " + drawable);

        if (drawable != null && drawable.isStateful()) {
            drawable.setState(getDrawableState());
        }

        ColorStateList colorList = textView.getTextColors();
        // 0 is returned when no state in the list matches the current drawable state.
        int color = colorList.getColorForState(getDrawableState(), 0);
        // The paint colour is set directly and the text redrawn only when the resolved colour
        // differs from the current one.
        if (textView.getCurrentTextColor() != color) {
            final TextPaint textPaint = textView.getPaint();
            textPaint.setColor(color);
            textView.invalidate();
        }
    }

    public void setImgViewResource(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImgViewResource(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setTextViewText(int resid) {
        textView.setText(resid);
    }

    public void setTextViewText(String info) {
        textView.setText(info);
    }

    public void setUploaded(boolean upload) {
        this.uploaded = upload;
    }

    /**
     * These setters change the address only if url is empty at the next prepareUrl call.
     */
    public void setgid(String newGid) {
        gid = newGid;
    }

    public void setgname(String newgname) {
        gname = newgname;
    }

    public void sethome(String home) {
        this.home = home;
    }

    public void setsubdir(String subdir) {
        this.subdir = subdir;
    }

    /**
     * Unlike setImageDetails, this does not call prepareUrl, so fileName keeps its old value until
     * showImage or a click recomputes it.
     */
    public void seturl(String url) {
        this.url = url;
    }
}
