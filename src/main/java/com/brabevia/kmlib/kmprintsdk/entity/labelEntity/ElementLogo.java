package com.brabevia.kmlib.kmprintsdk.entity.labelEntity;

import android.graphics.Bitmap;

/**
 * 公司 logo元素
 */
public class ElementLogo extends ElementBase {
    /**
     * logo Bitmap
     */
    public Bitmap img = null;
    private static final long serialVersionUID = -8982600397734844199L;
    public Bitmap tempBitmap;
    public String imageUrlString;

    public ElementLogo(ModelLabel m_owner) {
        super(m_owner, ELEMENTTYPE.LOGO, "", 0, 0, 1, 1, 1);
    }

    public ElementLogo(ModelLabel m_owner, Bitmap bmp, float x, float y, float scale) {
        super(m_owner, ELEMENTTYPE.LOGO, "", x, y, 1, 1, scale);
        this.img = bmp;
        tempBitmap = bmp;

        // With a bitmap, the size comes from its pixel dimensions (width from the width, height
        // from the height). The rect is then set from truncated x and y.
        if (bmp != null) {
            this.ElementWidth = bmp.getWidth();
            this.ElementHeight = bmp.getHeight();

            this.setRect((int) x, (int) y);
        }

    }

    @Override
    public void incSize(float dx, float dy) {
        // The deltas are used without unit conversion and swapped for vertical elements. Both
        // sides are floored at 10.
        if (!isVertical()) {
            ElementWidth += dx;
            ElementHeight += dy;
        } else {
            ElementWidth += dy;
            ElementHeight += dx;
        }
        if (ElementWidth < 10)
            ElementWidth = 10;
        if (ElementHeight < 10)
            ElementHeight = 10;
    }
}
