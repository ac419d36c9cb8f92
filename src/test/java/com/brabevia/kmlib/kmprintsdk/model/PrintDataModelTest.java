package com.brabevia.kmlib.kmprintsdk.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintDataModelTest {

    /** A printed picture keeps showing in its preview when the preview is rebuilt. */
    @Test
    public void pictureStaysInItsRebuiltPreview() {
        Bitmap picture = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLACK);
        LabelModel model = new LabelModel(null);
        model.mkbmpLabels(picture, 0);
        model.getLabelPreviewBitmaps(false);
        assertEquals(Color.BLACK, model.getLabelPreviewBitmaps(true).get(0).m_bmp.getPixel(40, 20));
    }
}
