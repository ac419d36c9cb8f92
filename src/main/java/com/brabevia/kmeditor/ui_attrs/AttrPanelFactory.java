/*
 * Maps a print element's type to the attribute panel that edits it, builds that panel on the given
 * container, and has it build its pages before the editor gets it back.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.widget.LinearLayout;

import com.brabevia.kmeditor.ui.LabelEditActivity;

import app.element.PrintElement;

public class AttrPanelFactory {
    /**
     * Creates the appropriate and fully-built attribute panel based on element type.
     */
    public static ElementAttrPage createPanel(LabelEditActivity editor, LinearLayout container, PrintElement element) {
        ElementAttrPage panel = null;
        // Each listed type gets its own panel class. A type with no case here, such as COMPOSITE,
        // leaves panel null, and a null type makes the enum switch throw NullPointerException.
        switch (element.type) {
            case TEXT:
                panel = new TextFormatEditor(editor, container, element);
                break;
            case BARCODE1D:
                panel = new BarcodeOneDAttrPanel(editor, container, element);
                break;
            case IMAGE:
                panel = new ImageAttrsPanel(editor, container, element);
                break;
            case BARCODE2D:
                panel = new BarcodeTwoDAttrPanel(editor, container, element);
                break;
            case RING:
                panel = new TextFormatPanel(editor, container, element);
                break;
            case LINE:
                panel = new LineAttrPanel2(editor, container, element);
                break;
            case RFID:
                panel = new RfidAttrPanel(editor, container, element);
                break;
            case HOT:
                panel = new LineAttrPanel(editor, container, element);
                break;
            case FREEDRAW:
                panel = new BrushAttrPanel(editor, container, element);
                break;
            case SHAPE:
                panel = new ShapeAttrPanel(editor, container, element);
                break;
            case UNDEF:
                panel = new UndefFormatEditor(editor, container, element);
                break;
            case TABLE:
                panel = new TableFormatEditor(editor, container, element);
                break;
        }
        // buildAttrPages runs only after the constructor has finished, so the panel's fields are
        // set before its pages are built. Callers must handle the null returned for unmapped
        // types.
        if (panel != null) {
            panel.buildAttrPages();
        }
        return panel;
    }
}
