/*
 * Groups several print elements into one movable unit. addMember stores an element's id, makes its
 * position relative to the group's corner, and moves it from the label's main elements list into
 * bottomElements. removeMember reverses this, mapping the member back through the group's
 * rotation. fitToMembers, buildBitmap and setScale look members up by id through findBottomElement
 * and skip ids that no longer resolve. fitToMembers shrinks the group to its members' bounding
 * box, and buildBitmap paints every member's image into one group bitmap.
 */
package app.element;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.screen.ScreenUtil;
import app.util.Logger;
import app.zennovan.XmlFieldAlias;

import java.util.ArrayList;
import java.util.List;

// 组合元素，即元素的集合
public class CompositeElement extends PrintElement {
    //---组合属性---
    @XmlFieldAlias(name = "collectIds", type = "ListString")
    public List<String> memberIds = new ArrayList<>();

    /**
     * A new group starts empty at the origin with a 15 by 9 size and scale 1; members are added
     * afterwards through addMember.
     */
    public CompositeElement(Label ctx) {
        super(ctx, ElementType2.COMPOSITE, "", 0, 0, 15, 9, 1);
    }

    //region 组合
    public void addMember(PrintElement element) {
        // Only the id is kept, and every later lookup goes through findBottomElement, so the
        // member must stay in bottomElements to be found.
        this.memberIds.add(element.elementId);
        // Member positions are kept relative to the group's left/top; for example, a member at
        // left 12 in a group at left 10 is stored as 2.
        element.left -= this.left;
        element.top -= this.top;
        // Moving the member from elements to bottomElements takes it out of the label's top-level
        // list, so the group now carries it.
        this.elementContext.elements.remove(element);
        Logger.logPlain("EEEEE=" + this.elementContext.elements.size());
        this.elementContext.bottomElements.add(element);
    }

    public void removeMember(PrintElement element) {
        this.memberIds.remove(element.elementId);
        // The group's rotation is reduced to a quarter-turn index 0-3 to choose how the relative
        // position maps back.
        int vert = this.normalizeRotation(this.rotation);
        float top, left;
        switch (vert) {
            case 1://90:
                // At index 1 the member's bottom edge becomes its new left. For a group at left
                // 10, top 20 and height 15, with a member at left 2, top 3 and height 4, this
                // gives left 10+15-7 = 18 and top 20+2 = 22.
                left = this.left + this.height - (element.top + element.height);
                top = this.top + element.left;
                element.top = top;
                element.left = left;
                break;
            case 2://180
                left = this.left + this.breadth - (element.left + element.breadth);
                top = this.top + this.height - (element.top + element.height);
                element.left = left;
                element.top = top;
                break;
            case 3:
                left = this.top + this.breadth - (element.left + element.breadth);
                top = this.left + element.top;
                element.left = top;
                element.top = left;
                break;
            // Unrotated, the relative offset is simply added back to the group's corner.
            case 0:
                element.left = this.left + element.left;
                top = this.top + element.top;
                element.top = top;
                break;
        }
        // The new rotation is the sum of both quarter-turn indices, stored as an index rather than
        // degrees; for example, 3 plus 3 gives 6, which normalizes to 2.
        element.rotation = this.normalizeRotation(this.normalizeRotation(element.rotation) + this.normalizeRotation(this.rotation));
        // The element returns to the top-level list, reversing the move done in addMember.
        this.elementContext.bottomElements.remove(element);
        this.elementContext.elements.add(element);
    }

    //endregion

    public void fitToMembers() {
        // These sentinels are replaced by the first member edge that is found.
        float minl = 32767, mint = 32767,
                maxr = -32767, maxb = -32767;
        for (String eleId : this.memberIds) {
            PrintElement ele1 = this.elementContext.findBottomElement(eleId);
            if (ele1 == null) {
                continue;
            }
            // Edges are compared in screen pixels from getLeft/getTop/getRight/getBottom, which
            // include scale and the pixel offsets.
            if (minl > ele1.getLeft()) {
                minl = ele1.getLeft();
            }
            if (mint > ele1.getTop()) {
                mint = ele1.getTop();
            }
            if (maxr < ele1.getRight()) {
                maxr = ele1.getRight();
            }
            if (maxb < ele1.getBottom()) {
                maxb = ele1.getBottom();
            }
        }
        // Members are shifted only when the box does not start at the group's corner. For example,
        // a minl of 20 px moves each member left by toDesignUnits(20) and the group right by the
        // same amount, so nothing moves on screen.
        if(minl!=0||mint!=0) {
            for (var eleId : this.memberIds) {
                PrintElement ele1 = this.elementContext.findBottomElement(eleId);
                if (ele1 == null) {
                    continue;
                }
                ele1.left -= this.toDesignUnits(minl);
                ele1.top -= this.toDesignUnits(mint);
            }
        }
        // The horizontal span goes to setVisualHeight, which stores it in breadth for an unrotated
        // group; the vertical span goes through setVisualWidth into height.
        this.setVisualHeight(maxr - minl);
        this.setVisualWidth(maxb - mint);
        this.left += (this.toDesignUnits(minl));
        this.top += (this.toDesignUnits(mint));
    }

    @Override
    public void buildBitmap() {
        super.buildBitmap();

        // The group canvas is sized from breadth and height through mmToPxRef, and members are
        // placed at their relative left/top in the same unit.
        sourceBitmap = Bitmap.createBitmap(ScreenUtil.mmToPxRef(this.breadth), ScreenUtil.mmToPxRef(this.height), Bitmap.Config.ARGB_4444);
        Canvas cv = new Canvas(sourceBitmap);
        Paint pa = new Paint();
        pa.setStyle(Paint.Style.STROKE);
        pa.setColor(Color.RED);

        for (String eleId : this.memberIds) {
            PrintElement ele1 = this.elementContext.findBottomElement(eleId);
            if (ele1 == null) {
                continue;
            }
            // Each member is rebuilt before it is drawn, so the group image reflects its members'
            // current state.
            ele1.buildBitmap();
            int x, y;
            x = ScreenUtil.mmToPxRef(ele1.left);
            y = ScreenUtil.mmToPxRef(ele1.top);
            cv.drawBitmap(ele1.renderedBitmap, x, y, null);
        }

        renderedBitmap = sourceBitmap;
    }

    @Override
    public void setScale(float value) {
        // Members get the new scale first, so the rebuild triggered by super.setScale draws them
        // at that scale.
        for (String eleId : this.memberIds) {
            PrintElement ele1 = this.elementContext.findBottomElement(eleId);
            if (ele1 == null) {
                continue;
            }
            ele1.setScale(value);
        }
        super.setScale(value);
    }
}
