/*
 * Attribute page for a line element, handled as a HotElement. It inflates the line format views,
 * sends thickness, style and wave-size edits to valueListener, and gives the format check its own
 * listener. The line-type row opens a blocking choice of four types. Picking one stores hotType,
 * updates the label, saves, and shows the wave-size row only for types 2 and 3. applyViewValues
 * adds only the lock check, and refreshAttrs defers to the base class.
 */
package com.brabevia.kmeditor.ui_attrs;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.ui.LabelEditActivity;
import com.brabevia.kmlib.kmwidget.KMEDTextView;
import com.brabevia.kmlib.kmwidget.KMMultiCheckView;
import com.brabevia.kmlib.kmwidget.KMQuantityEdit;
import com.brabevia.kmlib.kmwidget.OnMultiCheckChangedListener;

import app.element.HotElement;
import app.element.PrintElement;
import app.print.progress.ChoiceDialog;

public class LineAttrPanel extends ElementAttrPage {
    LinearLayout formatLayout;

    private KMEDTextView lineStyleText;
    private KMQuantityEdit lineThickView;
    private TextView lineTypeText;
    private KMMultiCheckView lineFormatCheck;
    private KMQuantityEdit waveSizeView;
    private LinearLayout waveSizeLayout;

    @SuppressLint("ClickableViewAccessibility")
    public LineAttrPanel(LabelEditActivity activity, LinearLayout contentView, PrintElement element) {
        super(activity, contentView, R.layout.labeledit_attrlinehead, element);
    }

    @Override
    protected void initExtraAttrs() {
        formatLayout = (LinearLayout) attrPageView.findViewById(R.id.formatcontent);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // With formatLayout as the root, inflate attaches the layout and returns the root itself.
        // So v is formatLayout, and the next line replaces formatLayout's own layout params.
        View v = inflater.inflate(R.layout.view_element_line_format, formatLayout);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        lineTypeText = formatLayout.findViewById(R.id.tvLineType);
        lineThickView = formatLayout.findViewById(R.id.qvLineThick);
        lineFormatCheck = formatLayout.findViewById(R.id.mcLineFormat);
        lineStyleText = formatLayout.findViewById(R.id.tvLineStyle);
        LinearLayout linestyle = formatLayout.findViewById(R.id.ll_linestyle);
        waveSizeLayout = formatLayout.findViewById(R.id.ll_WaveSize);
        waveSizeView = formatLayout.findViewById(R.id.qvWaveSize);

        lineStyleText.setOnValueChangedListener(valueListener);
        lineThickView.setOnValueChangedListener(valueListener);
        waveSizeView.setOnValueChangedListener(valueListener);
        lineFormatCheck.setOnValueChangedListener(lineFormatListener);

        LinearLayout ll = formatLayout.findViewById(R.id.ll_linetype);
        ll.setOnClickListener(v1 -> {
            String[] values = activity.getResources().getStringArray(R.array.line_type);
            // The blocking dialog returns the chosen code, with the current hotType preselected; a
            // negative result changes nothing. Because the choice indexes values, the codes 0 to 3
            // must stay within the line_type array.
            int choice = ChoiceDialog.showBlockingSingleChoiceRes(R.string.Line_type, values, new int[]{0, 1, 2, 3}, ((HotElement) element).hotType);
            if (choice >= 0) {
                ((HotElement) element).hotType = choice;
                lineTypeText.setText(values[choice]);
                applyViewValues();
                // The wave-size row is visible only for types 2 and 3. For example, choosing 1
                // hides it.
                waveSizeLayout.setVisibility((choice == 2 || choice == 3) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Format changes rebuild the bitmap and invalidate the editor only when force is true. They do
     * not go through applyViewValues, so no view values are copied here.
     */
    private final OnMultiCheckChangedListener lineFormatListener = new OnMultiCheckChangedListener() {
        @Override
        public void onClick(View view) {

        }

        @Override
        public void onValueChanged(View view, Object oldValue, Object newValue, boolean force) {
            if (force) {
                element.buildBitmap();
                activity.editorView.invalidate();
            }
        }
    };

    @Override
    protected boolean applyViewValues() {
        // A true result from saveLockState ends the save with false before the base class runs.
        if (saveLockState()) return false;
        HotElement ele = (HotElement) element;
        return super.applyViewValues();
    }

    @Override
    public void refreshAttrs() {
        HotElement ele = (HotElement) element;
        // The line views are not refilled here; only the base class refresh runs.
        super.refreshAttrs();

    }


}
