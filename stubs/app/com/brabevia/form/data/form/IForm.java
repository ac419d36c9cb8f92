// Stand-in for the SmartTable table library (not served by the registry; the app carries it under com.brabevia.form): a cell of a form table, spanning columns and rows.
package com.brabevia.form.data.form;

import android.graphics.Paint;

public interface IForm {
    int getSpanWidthSize();

    int getSpanHeightSize();

    Paint.Align getAlign();
}
