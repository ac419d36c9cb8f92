/*
 * Edits a LineElement's stroke width, style text, format selection, wave size and line type.
 * initExtraAttrs inflates the format section into the page's formatcontent container, finds the
 * widgets and wires them to listeners. refreshAttrs copies element values into the widgets, and
 * applyViewValues copies them back before deferring to the superclass. The line type is picked
 * through a blocking choice dialog, while the format check has its own listener that updates the
 * element and redraws at once. Row visibility follows the data: the style row hides when
 * lineFormat is 0, and the wave size row shows only for line types 2 and 3.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.print.progress.ChoiceDialog;
import app.element.PrintElement;
import app.element.LineElement;

public class LineAttrPanel2 extends ElementAttrPage  {
//      线段型元素参数
    @SuppressLint("ClickableViewAccessibility")
    public LineAttrPanel2(LabelEditActivity activity, LinearLayout container, PrintElement element) {
        // Hands the line head layout to the superclass, which builds attrPageView before
        // initExtraAttrs can look up formatcontent in it.
        super(activity, container, R.layout.labeledit_attrlinehead, element);
    }

    LinearLayout formatContainer;
    private KMQuantityEdit lineThickView;
    private KMMultiCheckView lineFormatCheck;
    private KMEDTextView lineStyleText;
    private LinearLayout lineStyleLayout;
    private LinearLayout waveSizeLayout;
    private KMQuantityEdit waveSizeView;
    private TextView lineTypeText;

    @Override
    protected void initExtraAttrs() {
        formatContainer = attrPageView.findViewById(R.id.formatcontent);
        // With formatContainer as root the layout is attached to it, and inflate then returns
        // formatContainer itself, so the params on the next line apply to the container.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_element_line_format, formatContainer);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        lineTypeText = formatContainer.findViewById(R.id.tvLineType);
        lineThickView = formatContainer.findViewById(R.id.qvLineThick);
        lineFormatCheck = formatContainer.findViewById(R.id.mcLineFormat);
        lineStyleText = formatContainer.findViewById(R.id.tvLineStyle);
        lineStyleLayout = formatContainer.findViewById(R.id.ll_linestyle);
        waveSizeLayout = formatContainer.findViewById(R.id.ll_WaveSize);
        waveSizeView = formatContainer.findViewById(R.id.qvWaveSize);

        // Style, thickness and wave size share the inherited valueListener, while the format check
        // gets lineFormatListener below.
        lineStyleText.setOnValueChangedListener(valueListener);
        lineThickView.setOnValueChangedListener(valueListener);
        waveSizeView.setOnValueChangedListener(valueListener);
        lineFormatCheck.setOnValueChangedListener(lineFormatListener);

        View v = formatContainer.findViewById(R.id.ll_linetype);
        v.setOnClickListener(view1 -> {
            String[] types = activity.getResources().getStringArray(R.array.line_type);
            // Blocks until the user chooses; values 0 to 3 map to the line_type entries and the
            // current lineType is preselected, and a negative result leaves the element untouched.
            int at = ChoiceDialog.showBlockingSingleChoiceRes(R.string.Line_type, types, new int[]{0, 1, 2,3}, ((LineElement)element).lineType);
            if (at >= 0) {
                ((LineElement)element).lineType = at;
                lineTypeText.setText(types[at]);
                // lineType is stored first so the element already holds the new type when
                // applyViewValues writes the other widget values and calls the superclass.
                applyViewValues();
                // For example, choosing entry 2 stores lineType 2, shows types[2] and reveals the
                // wave size row, while entry 0 or 1 hides it.
                waveSizeLayout.setVisibility(at == 2 || at == 3 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected boolean applyViewValues() {
        // When saveLockState() returns true nothing is copied to the element and false is
        // returned.
        if (saveLockState()) return false;
        float lineStrokeWidth = lineThickView.getQuantity();
        String lineStyle = lineStyleText.getText().toString();
        int lineFormat = lineFormatCheck.getSelection();

        ((LineElement)element).lineStrokeWidth = lineStrokeWidth;
        ((LineElement)element).lineStyle = lineStyle;
        ((LineElement)element).lineFormat = lineFormat;
        ((LineElement)element).lineWaveSize = waveSizeView.getQuantity();

            lineStyleLayout.setVisibility(((LineElement)element).lineFormat == 0 ? View.GONE : View.VISIBLE);
        return super.applyViewValues();
    }

    /**
     * Acts only once a change is done: it stores just the format, toggles the style row, rebuilds
     * the element bitmap and redraws the label, without going through applyViewValues, so the
     * other widgets are not re-read here.
     */
    private OnMultiCheckChangedListener lineFormatListener = new OnMultiCheckChangedListener() {
        @Override
        public void onChangeStart(View view) {
        }
        @Override
        public void onValueChanged(View view, Object preValue, Object nextValue, boolean done) {
            if (done) {
                ((LineElement)element).lineFormat = lineFormatCheck.getSelection();
                lineStyleLayout.setVisibility(((LineElement)element).lineFormat == 0 ? View.GONE : View.VISIBLE);
                element.buildBitmap();
                activity.editorView.redrawLabel();
            }
        }
    };

    @Override
    public void refreshAttrs() {
        LineElement elem = (LineElement) element;
        lineThickView.setQuantity(elem.lineStrokeWidth);
        lineStyleText.setText(elem.lineStyle);
        lineFormatCheck.setSelection(elem.lineFormat);
            lineStyleLayout.setVisibility(elem.lineFormat==0 ? View.GONE : View.VISIBLE);
        waveSizeLayout.setVisibility(elem.lineType == 2 || elem.lineType == 3 ? View.VISIBLE : View.GONE);
        waveSizeView.setQuantity(elem.lineWaveSize);
        String[] types = activity.getResources().getStringArray(R.array.line_type);
        // lineType must be a valid index into the line_type array, or this lookup throws.
        lineTypeText.setText(types[elem.lineType]);
        super.refreshAttrs();
    }
}
