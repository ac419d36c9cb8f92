/*
 * Draws a bitmap centred inside a target rectangle on a canvas, shrinking it to fit and then
 * scaling it by the table config's zoom factor. drawRes decodes a drawable resource once, keeps it
 * in a memory-bounded LRU cache keyed by resource id, and passes it to drawBitmap. The two Rect
 * fields are scratch space that drawBitmap overwrites on each call.
 */
package com.brabevia.form.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;

import com.brabevia.form.core.TableConfig;

public class BitmapDrawer {

    private LruCache<Integer, Bitmap> cache;
    private BitmapFactory.Options options;
    public BitmapDrawer(){
        options = new BitmapFactory.Options();
        // The limit here and sizeOf below both count kilobytes, so the cache holds up to one
        // sixteenth of the heap limit: a 256 MB heap gives 262144 KB and a 16384 KB cache.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory()/1024);
        final int cacheSize = maxMemory / 16;
        cache = new LruCache<Integer, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return (value.getRowBytes() * value.getHeight()) / 1024;
            }
        };
    }

    public void drawRes(Context context, Canvas canvas, Rect rect, int resId, TableConfig config){
        Bitmap bmp = cache.get(resId);
        if(bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), resId, options);
            // A failed decode is not cached, so the next call decodes again; the null bitmap then
            // makes drawBitmap return without drawing.
            if(bmp != null)
                cache.put(resId, bmp);
        }
        drawBitmap(canvas, rect, bmp, config);
    }


    public void drawBitmap(Canvas canvas, Rect rect, Bitmap bmp, TableConfig config) {
        Paint paint = config.getPaint();
        if(bmp == null)
            return;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        int zoomWidth = bmp.getWidth();
        int zoomHeight = bmp.getHeight();

        imgRect.set(0, 0, zoomWidth, zoomHeight);
        float w = bmp.getWidth() / (float)rect.width();
        float h = bmp.getHeight() / (float)rect.height();
        // Only a bitmap larger than the rect in some dimension is shrunk, and both sides are
        // divided by the larger ratio to keep the aspect: 200x100 in a 100x100 rect gives w=2 and
        // h=1, so 100x50.
        if(w > 1 || h > 1){
            //缩放比例较大的值
            if(w > h){
                zoomWidth = (int)(zoomWidth / w);
                zoomHeight = (int)(zoomHeight / w);
            }else{
                zoomHeight = (int)(zoomHeight / h);
                zoomWidth = (int)(zoomWidth / h);
            }
        }

        int realWidth = (int) (zoomWidth * config.getZoom());
        int realHeight = (int) (zoomHeight * config.getZoom());
        // Half the leftover space goes on each side to centre the image: with zoom 1, 100x50 in a
        // 100x100 rect gives dex 0 and dey 25, so it covers rows 25 to 75. A zoom above 1 can make
        // dex negative and the image then extends past rect.
        int dex = (rect.right - rect.left - realWidth ) / 2;
        int dey = (rect.bottom - rect.top - realHeight) / 2;
        drawRect.left = rect.left + dex;
        drawRect.top = rect.top + dey;
        drawRect.right = rect.right - dex;
        drawRect.bottom = rect.bottom - dey;
        canvas.drawBitmap(bmp, imgRect, drawRect, paint);
    }

    private Rect imgRect = new Rect();
    private Rect drawRect = new Rect();

}
