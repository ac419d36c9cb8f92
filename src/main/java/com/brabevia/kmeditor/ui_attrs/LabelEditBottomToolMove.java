/*
 * Drives the label editor's move and resize toolbar, acting on every element in the label's
 * Elements list that is selected and not locked. A single tap goes through onClicker. A held move
 * or size button goes through kmlongClicker, which is registered with an interval argument of 50.
 * Both paths nudge ElementLeft or ElementTop by 0.5, or call incSize with steps of 4, and then
 * refresh the label view once after the loop. Only the tap path records an undo step, and only for
 * size and rotate changes.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.view.View;
import android.widget.LinearLayout;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmcommon.view.KMView;
import com.brabevia.kmlib.kmprintsdk.entity.labelEntity.ElementBase;
import com.brabevia.kmlib.kmwidget.KMLongClickImageView;

public class LabelEditBottomToolMove extends SubFrameViews {
    
    /**
     * Repeat handler for a held button. Unlike onClicker, it rebuilds the bitmap of each affected
     * element on every repeat, even for a pure move. It always refreshes the view and never calls
     * InsertUndo.
     */
    KMLongClickImageView.KMLongClickRepeatListener kmlongClicker = new KMLongClickImageView.KMLongClickRepeatListener() {
        @Override
        public void repeataction(View view) {
            // Guards against a null view before getId, since the repeat can be fired with no view.
            if(view==null)
                return;
            int id = view.getId();
            // Each selected element changes independently. For example, three selected elements
            // held on move_right for 10 repeats each end with ElementLeft 5.0 larger.
            for(ElementBase Element : _labelActivity.m_labelview.m_lb.Elements){
                if(!Element.isselected) continue;
                if(Element.isLock) continue;
                // Left and up decrease the coordinate and right and down increase it, in steps of
                // 0.5.
                if(id==R.id.move_left||id==R.id.move_right||id==R.id.move_up||id==R.id.move_down ){
                    if(id==R.id.move_left)Element.ElementLeft-=0.5;
                    else if(id==R.id.move_right)Element.ElementLeft+=0.5;
                    else if(id==R.id.move_up)Element.ElementTop-=0.5;
                    else if(id==R.id.move_down)Element.ElementTop+=0.5;
                }
                // A move id matches no case here, so a move falls straight through to buildBitmap.
                switch(id){
                    case R.id.sizeup_horz:Element.incSize(4,0);break;
                    case R.id.sizedn_horz:Element.incSize(-4,0);break;
                    case R.id.sizeup_vert:Element.incSize(0,4);break;
                    case R.id.sizedn_vert:Element.incSize(0,-4);break;
                    // The diagonal buttons change both dimensions by 4 in one step.
                    case R.id.sizedn_lefttop:Element.incSize(-4,-4);break;
                    case R.id.sizeup_rightbottom:Element.incSize(4,4);break;
                }
                Element.buildBitmap();
            }
            // The view is refreshed once after all elements change, not once per element.
            _labelActivity.m_labelview.refresh(true);
        }
    };
    /**
     * After super receives the move/size layout resource, the ten repeatable buttons are looked up
     * in l. Each lookup must find its id, or the setlongclickrepeatlistener call on that null
     * reference throws NullPointerException.
     */
    public LabelEditBottomToolMove(LabelEditActivity context, LinearLayout l) {
        super(context, l, R.layout.labeledit_bottomtoolmovesize);
        
        KMLongClickImageView move_left = (KMLongClickImageView) l.findViewById(R.id.move_left);
        KMLongClickImageView move_right = (KMLongClickImageView) l.findViewById(R.id.move_right);
        KMLongClickImageView move_up = (KMLongClickImageView) l.findViewById(R.id.move_up);
        KMLongClickImageView move_down = (KMLongClickImageView) l.findViewById(R.id.move_down);
        KMLongClickImageView sizedn_horz = (KMLongClickImageView) l.findViewById(R.id.sizedn_horz);
        KMLongClickImageView sizeup_horz = (KMLongClickImageView) l.findViewById(R.id.sizeup_horz);
        KMLongClickImageView sizedn_vert = (KMLongClickImageView) l.findViewById(R.id.sizedn_vert);
        KMLongClickImageView sizeup_vert = (KMLongClickImageView) l.findViewById(R.id.sizeup_vert);
        KMLongClickImageView sizedn_leftop = (KMLongClickImageView) l.findViewById(R.id.sizedn_lefttop);
        KMLongClickImageView sizeup_rightbottom = (KMLongClickImageView) l.findViewById(R.id.sizeup_rightbottom);
        
        // Every button, including rotate_element, gets the single-tap handler.
        KMView.setOnclicker(l, R.id.move_left, onClicker);
        KMView.setOnclicker(l, R.id.move_up, onClicker);
        KMView.setOnclicker(l, R.id.move_right, onClicker);
        KMView.setOnclicker(l, R.id.move_down, onClicker);
        KMView.setOnclicker(l, R.id.rotate_element, onClicker);
        KMView.setOnclicker(l, R.id.sizeup_horz, onClicker);
        KMView.setOnclicker(l, R.id.sizeup_vert, onClicker);
        KMView.setOnclicker(l, R.id.sizedn_horz, onClicker);
        KMView.setOnclicker(l, R.id.sizedn_vert, onClicker);
        KMView.setOnclicker(l, R.id.sizedn_lefttop, onClicker);
        KMView.setOnclicker(l, R.id.sizeup_rightbottom, onClicker);
        
        // Only the ten move and size buttons repeat while held, so rotate_element acts once per
        // tap.
        move_left.setlongclickrepeatlistener(kmlongClicker,50);
        move_up.setlongclickrepeatlistener(kmlongClicker,50);
        move_right.setlongclickrepeatlistener(kmlongClicker,50);
        move_down.setlongclickrepeatlistener(kmlongClicker,50);
        sizedn_horz.setlongclickrepeatlistener(kmlongClicker,50);
        sizeup_horz.setlongclickrepeatlistener(kmlongClicker,50);
        sizedn_vert.setlongclickrepeatlistener(kmlongClicker,50);
        sizeup_vert.setlongclickrepeatlistener(kmlongClicker,50);
        sizedn_leftop.setlongclickrepeatlistener(kmlongClicker,50);
        sizeup_rightbottom.setlongclickrepeatlistener(kmlongClicker,50);
    }

    /**
     * The redraw flag stays false when no selected, unlocked element exists, so a tap with nothing
     * selected causes no refresh and no undo entry.
     */
    protected View.OnClickListener onClicker = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            int id = view.getId();
            boolean redraw=false;
            boolean isBuildBitmap=false;
            for(ElementBase Element : _labelActivity.m_labelview.m_lb.Elements){
                if(!Element.isselected) continue;
                if(Element.isLock) continue;
                // Moves set redraw but not isBuildBitmap. A tapped move therefore refreshes
                // without rebuilding the bitmap and without an undo entry.
                if(id==R.id.move_left||id==R.id.move_right||id==R.id.move_up||id==R.id.move_down ){
                    redraw=true;
                    if(id==R.id.move_left)Element.ElementLeft-=0.5;
                    else if(id==R.id.move_right)Element.ElementLeft+=0.5;
                    else if(id==R.id.move_up)Element.ElementTop-=0.5;
                    else if(id==R.id.move_down)Element.ElementTop+=0.5;
                }
                // Size buttons set both flags and rebuild the bitmap right after incSize, so the
                // drawn image matches the new size before the refresh.
                if(id==R.id.sizeup_horz||id==R.id.sizedn_horz||id==R.id.sizeup_vert
                        ||id==R.id.sizedn_vert||id==R.id.sizedn_lefttop||id==R.id.sizeup_rightbottom){
                    redraw=true;
                    isBuildBitmap=true;
                    if(id==R.id.sizedn_horz) Element.incSize(-4,0);
                    else if(id==R.id.sizeup_horz) Element.incSize(4,0);
                    else if(id==R.id.sizedn_vert) Element.incSize(0,-4);
                    else if(id==R.id.sizeup_vert) Element.incSize(0,4);
                    else if(id==R.id.sizedn_lefttop) Element.incSize(-4,-4);
                    else if(id==R.id.sizeup_rightbottom) Element.incSize(4,4);
                    Element.buildBitmap();
                }
                // Rotation clears isresize, turns the element by 90 degrees with rotate90, and
                // rebuilds its bitmap, per selected element.
                if(id==R.id.rotate_element){
                    redraw=true;
                    isBuildBitmap=true;
                    Element.isresize=0;
                    Element.rotate90();
                    Element.buildBitmap();
                }
            }
            // InsertUndo runs after the refresh and once per tap. One undo step therefore covers
            // every element a size or rotate tap changed.
            if(redraw){
                _labelActivity.m_labelview.refresh(true);
                if(isBuildBitmap)_labelActivity.m_labelview.InsertUndo();
            }
        }
    };
}
