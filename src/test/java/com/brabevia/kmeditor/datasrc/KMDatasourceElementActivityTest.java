/*
 * Opens KMDatasourceElementActivity on a label bound to a freshly written spreadsheet. It checks
 * that tapping a column adds that column after the element's existing binding in the returned
 * result.
 */
package com.brabevia.kmeditor.datasrc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brabevia.kmeditor.R;
import com.brabevia.kmeditor.app.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.element.Label;

@RunWith(RobolectricTestRunner.class)
public class KMDatasourceElementActivityTest {

    /** The element's current binding is shown picked; picks are added in order and come back joined. */
    @Test
    public void elementColumnsBindInPickOrder() throws Exception {
        // A sheet with three columns and one record, written by the label test's helper.
        File xls = KMDatasourceLabelActvityTest.writeSheet("stock.xls", new String[]{"code", "name", "price"}, new String[]{"A01", "苹果", "3"});
        // The label's data URL points at the sheet, and the label is made the current one in
        // AppState.
        Label label = new Label("L", 40, 30);
        label.dataUrl = xls.getPath();
        label.hasDataUrl();
        AppState.setCurrentLabel(label);

        // As the element page opens it, with the element's bindings under "value" (request 4).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KMDatasourceElementActivity.class).putExtra("value", "price");
        KMDatasourceElementActivity act = Robolectric.buildActivity(KMDatasourceElementActivity.class, intent).setup().get();
        // The column list is the first child of content34, with one row per sheet column.
        ListView columns = (ListView) ((ViewGroup) act.findViewById(R.id.content34)).getChildAt(0);
        assertEquals(3, columns.getAdapter().getCount());
        // Tapping the first row picks code.
        columns.getAdapter().getView(0, null, columns).performClick();
        // goback ends the screen and sets the result read below.
        act.findViewById(R.id.goback).performClick();

        Intent result = shadowOf(act).getResultIntent();
        assertEquals(4, result.getIntExtra("type", 0));
        // The existing binding, price, stays first and code follows, joined by |.
        assertEquals("price|code", result.getStringExtra("value"));
    }
}
