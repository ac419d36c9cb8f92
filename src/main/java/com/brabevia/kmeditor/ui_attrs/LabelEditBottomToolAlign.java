/*
 * Drives the label editor's bottom alignment toolbar. The constructor finds each LinearLayout item
 * under the aligntool row and gives it a click listener. A click reads the item's tag code and
 * passes it to doElementAlign. That method toggles multi-select (9), rotates (10), or dispatches 1
 * to 8 to an align or distribute routine. Every routine works on the selected, unlocked elements
 * of the inherited _labelActivity's label. It computes positions in view pixels and stores them
 * through ViewPx2MM into ElementLeft or ElementTop, then redraws with refresh(true).
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LabelEditBottomToolAlign extends SubFrameViews {


    /**
     * The parent constructor receives the layout id. The aligntool row is then looked up inside
     * bottomlayout, so the layout is expected to contain it after the super call.
     */
    public LabelEditBottomToolAlign(LabelEditActivity activity, LinearLayout bottomlayout) {
        super(activity,bottomlayout,R.layout.labeledit_bottomtoolalign);
        LinearLayout line = (LinearLayout) bottomlayout.findViewById(R.id.aligntool);
        final int nCount = line.getChildCount();
        if (nCount == 0) return;
        for (int i=0;i<nCount;i++)
        {
            View child = line.getChildAt(i);
            // Only LinearLayout children act as tool items; separators or other views in the row
            // get no listener.
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout toolItem = (LinearLayout)child;
            toolItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored unless the activity is in editing mode, so the toolbar
                    // cannot change the label otherwise.
                    if (!_labelActivity.isEditing) return;
                    // The view's tag carries the action code 1 to 10; -1 from ViewTag means the
                    // item has no usable code and the click is dropped.
                    int nAlignBy = KMView.ViewTag(view);
                    if (nAlignBy == -1) return;
                    doElementAlign(nAlignBy);
                }
            });
        }

    }

    /**
     * Dispatches a toolbar action code. Codes 9 and 10 are handled before the empty-list check, so
     * they run even when the label has no elements. Codes 1 to 8 go to the switch, and any other
     * value does nothing.
     */
    void doElementAlign(int nAlignBy)
    {
        // 9: toggle multi-select mode
        if (nAlignBy == 9)
        {
            _labelActivity.m_labelview.MulSelectMode = !_labelActivity.m_labelview.MulSelectMode;
            // Leaving multi-select clears both selection flags on every element, so no element
            // stays highlighted from the multi-select session.
            if (!_labelActivity.m_labelview.MulSelectMode)
            {
                for (ElementBase element : _labelActivity.m_labelview.m_lb.Elements)
                {
                    element.isdblclicked = false;
                    element.isselected = false;
                }
            }
            // The toggle always redraws, even with no elements, so the mode change shows at once.
            _labelActivity.m_labelview.refresh(true);
            return;
        }
        // 10: rotate selected elements by 90 degrees
        if (nAlignBy == 10)
        {
            int nCount = 0;
            for (ElementBase element : _labelActivity.m_labelview.m_lb.Elements)
            {
                // Locked elements keep their rotation even when selected.
                if (element.isselected && !element.isLock)
                {
                    nCount ++;
                    element.isresize = 0;
                    element.Rotation += 90;
                    // Rotation wraps to 0 at a full turn, e.g. 270 + 90 = 360 becomes 0, keeping
                    // it in 0, 90, 180, 270 when it starts at one of those.
                    if (element.Rotation >= 360) element.Rotation = 0;
                    // The bitmap is rebuilt per element because its drawn image depends on the new
                    // rotation.
                    element.buildBitmap();
                }
            }
            // Redraw happens only when at least one element was rotated.
            if (nCount > 0) _labelActivity.m_labelview.refresh(true);
            return;
        }

        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        // With no elements there is nothing to align, so codes 1 to 8 return before any routine
        // runs.
        if (_labelActivity.m_labelview.m_lb.Elements.size() == 0) return;

        switch (nAlignBy)
        {
            case 1:
                LeftAlign();
                break;
            case 2:
                HorzMiddleAlign();
                break;
            case 3:
                RightAlign();
                break;
            case 4:
                HorizatalArrange();
                break;
            case 5:
                TopAlign();
                break;
            case 6:
                VertMiddleAlign();
                break;
            case 7:
                BottomAlign();
                break;
            case 8:
                VerticalArrange();
                break;
            default:
                break;
        }
    }

    /**
     * Centres each selected, unlocked element horizontally on the label's display width. The
     * single and multi cases give the same result: left = (DisplayWidth - RWidth) / 2, e.g. 400
     * and 100 give 150 px before ViewPx2MM.
     */
    private void HorzMiddleAlign()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;

        List<PosElement> posArray = new ArrayList<PosElement>();
        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        int nCount  = 0;
        int indx = -1;
        for (ElementBase element : elementBases)
        {
            // indx tracks the position in Elements for every element, skipped ones included, so
            // PosElement.idx can fetch the element again later.
            indx++;
            if (!element.isselected || element.isLock) continue;

            PosElement pos = new PosElement(indx,element.RectBottom());
            if (pos.pos > nMax) nMax = pos.pos;
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
        }

        if (nCount == 0)
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            float px  = (_labelActivity.m_labelview.m_lb.DisplayWidth() - base.RWidth())/2;
            base.ElementLeft = base.ViewPx2MM(px);
        }else
        {
            float moveP = _labelActivity.m_labelview.m_lb.DisplayWidth();

            for (ElementBase element : elementBases)
            {
                if (!element.isselected || element.isLock) continue;
                float px = (moveP - element.RWidth())/2;
                element.ElementLeft = element.ViewPx2MM(px);
            }
        }

        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Centres each selected, unlocked element vertically on the display height: top =
     * (DisplayHeight - RHeight) / 2, e.g. 300 and 60 give 120 px.
     */
    private void VertMiddleAlign()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;

        List<PosElement> posArray = new ArrayList<>();
        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        int nCount  = 0, indx = -1;

        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectBottom());
            if (pos.pos > nMax) nMax = pos.pos;
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
        }

        if (nCount == 0)
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            float px  = (_labelActivity.m_labelview.m_lb.DisplayHeight() - base.RHeight())/2;

            base.ElementTop = base.ViewPx2MM(px);
        }else
        {
            float moveP = _labelActivity.m_labelview.m_lb.DisplayHeight();

            for (ElementBase element : elementBases)
            {
                if (!element.isselected || element.isLock) continue;
                float px = (moveP - element.RHeight())/2;
                element.ElementTop = element.ViewPx2MM(px);
            }
        }

        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Spreads selected elements so their outer edges stay put and the gaps between neighbours are
     * equal. One element is instead stretched to the full display width at left 0.
     */
    private void HorizatalArrange()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        List<PosElement> posArray = new ArrayList<>();

        // nMax starts at the lowest float so any right edge, even a negative one, replaces it.
        float nMax = -Float.MAX_VALUE;
        float nMin = Float.MAX_VALUE;
        float nNeed = 0;
        int nCount  = 0;
        int indx = -1;
        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectLeft());
            if (element.RectRight() > nMax) nMax = element.RectRight();
            if (element.RectLeft() < nMin) nMin = element.RectLeft();
            posArray.add(pos);
            nCount ++;
            // nNeed sums the widths of all selected elements; the span minus this sum is the total
            // free space to split into gaps.
            nNeed += element.RWidth();
        }

        if (nCount < 1 )
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            base.ElementLeft = 0;
            base.setRWidth(_labelActivity.m_labelview.m_lb.DisplayWidth());
            // The bitmap is rebuilt because setRWidth changed the element's size.
            base.buildBitmap();
        }else
        {
            // Sorting by left edge keeps the elements in their current left-to-right order.
            // Collections.sort is stable, so equal lefts keep list order.
            Collections.sort(posArray, new HumanComparator());
            // equal gap between neighbouring elements
            float dis = (nMax -nMin-nNeed)/(nCount-1);
            for (int i = 0; i< nCount; i++)
            {
                PosElement pos = posArray.get(i);
                ElementBase base = elementBases.get(pos.idx);
                nNeed = base.RWidth();
                base.ElementLeft = base.ViewPx2MM(nMin);
                // nMin now acts as a running cursor: with the example, lefts come out as 10, 65
                // and 120, so the last right edge stays at 150.
                nMin+= nNeed + dis;
            }
        }
        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Vertical counterpart of HorizatalArrange: bottom edge is top plus RHeight, gaps are equal,
     * and one element is stretched to the full display height at top 0.
     */
    private void VerticalArrange()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        List<PosElement> posArray = new ArrayList<>();

        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        float nNeed = 0;
        int nCount  = 0,indx = -1;;
        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectTop());
            if ( (pos.pos + element.RHeight()) > nMax) nMax = pos.pos + element.RHeight();
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
            // Total selected height; the span minus this gives the space shared among nCount - 1
            // gaps.
            nNeed += element.RHeight();
        }
        if (nCount < 1 )
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            base.ElementTop = 0;
            base.setRHeight(_labelActivity.m_labelview.m_lb.DisplayHeight());
            base.buildBitmap();
        }else
        {
            Collections.sort(posArray, new HumanComparator());
            // equal gap between neighbouring elements
            float dis = (nMax -nMin-nNeed)/(nCount-1);
            for (int i = 0; i< nCount; i++)
            {
                PosElement pos = posArray.get(i);
                ElementBase base = elementBases.get(pos.idx);
                nNeed = base.RHeight();
                base.ElementTop = base.ViewPx2MM(nMin);

                nMin+= nNeed + dis;
            }
        }
        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Moves selected elements so their left edges match the smallest selected left edge. A single
     * element goes to the label's left edge instead.
     */
    private void LeftAlign()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        List<PosElement> posArray = new ArrayList<>();

        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        int nCount  = 0;
        int indx = -1;
        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectLeft());
            if (pos.pos > nMax) nMax = pos.pos;
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
        }
        if (nCount == 0)
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            // ElementLeft is assigned directly with 0, since zero needs no pixel conversion.
            base.ElementLeft = 0;
        }else
        {
            for (int i = 0; i< nCount; i++)
            {
                PosElement pos = posArray.get(i);
                ElementBase base = elementBases.get(pos.idx);
                nMax = base.RWidth();
                // Every element gets the same left, nMin, e.g. lefts 30 and 80 both become 30.
                base.ElementLeft = base.ViewPx2MM(nMin);
            }
        }

        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Matches selected elements' top edges to the smallest selected top. A single element is moved
     * to the label's top edge.
     */
    private void TopAlign()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        List<PosElement> posArray = new ArrayList<>();

        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        int nCount  = 0, indx = -1;

        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectTop());
            if (pos.pos > nMax) nMax = pos.pos;
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
        }
        if (nCount == 0)
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            float nNeed = base.RHeight();
            base.ElementTop = 0;

        }else
        {
            for (int i = 0; i< nCount; i++)
            {
                PosElement pos = posArray.get(i);
                ElementBase base = elementBases.get(pos.idx);
                // Every element gets the shared smallest top converted by ViewPx2MM.
                base.ElementTop = base.ViewPx2MM(nMin);
            }
        }

        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Matches selected elements' right edges to the largest selected right edge. A single element
     * is pushed against the label's right side.
     */
    private void RightAlign()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        List<PosElement> posArray = new ArrayList<>();

        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        int nCount  = 0;
        int indx = -1;
        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectRight());
            if (pos.pos > nMax) nMax = pos.pos;
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
        }
        if (nCount == 0)
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            // This value is computed in the stored unit: the label's Width minus the element width
            // converted by ViewPx2MM, so its right edge meets the label's Width.
            base.ElementLeft = _labelActivity.m_labelview.m_lb.Width - base.ViewPx2MM(base.RWidth());

        }else
        {
            for (int i = 0; i< nCount; i++)
            {
                PosElement pos = posArray.get(i);
                ElementBase base = elementBases.get(pos.idx);
                // left = nMax - width keeps the right edge at nMax; e.g. rights 90 and 140 with
                // widths 40 and 60 give lefts 100 and 80, both ending at 140.
                base.ElementLeft = base.ViewPx2MM(nMax - base.RWidth());
            }
        }

        _labelActivity.m_labelview.refresh(true);
    }

    /**
     * Matches selected elements' bottom edges to the largest selected bottom. A single element is
     * moved to the label's bottom edge.
     */
    private void BottomAlign()
    {
        List<ElementBase> elementBases = _labelActivity.m_labelview.m_lb.Elements;
        List<PosElement> posArray = new ArrayList<>();

        float nMax = 0;
        float nMin = Float.MAX_VALUE;
        int nCount  = 0, indx = -1;

        for (ElementBase element : elementBases)
        {
            indx ++;
            if (!element.isselected || element.isLock) continue;
            PosElement pos = new PosElement(indx,element.RectBottom());
            if (pos.pos > nMax) nMax = pos.pos;
            if (pos.pos < nMin) nMin = pos.pos;
            posArray.add(pos);
            nCount ++;
        }
        if (nCount == 0)
        {
            return;
        } else if (nCount == 1)
        {
            PosElement pos = posArray.get(0);
            ElementBase base = elementBases.get(pos.idx);
            // Computed in the stored unit: the label's Height minus the element height converted
            // by ViewPx2MM, so the bottom edge meets Height.
            base.ElementTop = _labelActivity.m_labelview.m_lb.Height - base.ViewPx2MM(base.RHeight());
        }else
        {
            for (int i = 0; i< nCount; i++)
            {
                PosElement pos = posArray.get(i);
                ElementBase base = elementBases.get(pos.idx);
                // top = nMax - height; e.g. bottoms 40 and 70 with heights 10 and 20 give tops 60
                // and 50, both ending at 70.
                base.ElementTop = base.ViewPx2MM(nMax - base.RHeight());
            }
        }

        _labelActivity.m_labelview.refresh(true);
    }



    /**
     * Pairs an element's index in Elements with one coordinate, so the list can be sorted by
     * coordinate and still point back to its element.
     */
    private class PosElement
    {
        public int idx;
        public float pos;
        public PosElement(int i,float p)
        {
            idx = i;
            pos = p;
        }
    }

    /**
     * Orders PosElement entries by ascending pos, returning 0 on ties so the sort keeps their
     * original order.
     */
    private class HumanComparator implements Comparator<PosElement>
    {

        @Override
        public int compare(PosElement s, PosElement e2) {
            if (s.pos > e2.pos) return 1;
            if (s.pos == e2.pos) return 0;
            return -1;
        }
    }
}
