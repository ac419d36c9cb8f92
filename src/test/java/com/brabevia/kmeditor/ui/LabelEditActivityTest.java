package com.brabevia.kmeditor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brabevia.kmeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.element.PrintElement;

@RunWith(RobolectricTestRunner.class)
public class LabelEditActivityTest {

    /** As the home screen's "new label" dialog opens the editor. */
    static LabelEditActivity openNew(String width, String height) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LabelEditActivity.class)
                .putExtra("action", "new").putExtra("lname", "新标签")
                .putExtra("width", width).putExtra("height", height)
                .putExtra("rotation", 0).putExtra("style", 0).putExtra("papertype", 2);
        LabelEditActivity act = Robolectric.buildActivity(LabelEditActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return act;
    }

    /** Taps the insert-bar button whose tag is the tool id. */
    static void tapInsertTool(LabelEditActivity act, int id) {
        View button = act.findViewById(R.id.ll_inserttools).findViewWithTag(String.valueOf(id));
        assertNotNull("insert tool " + id, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newLabelOpensWithTheGivenSizeAndTakesAText() {
        LabelEditActivity act = openNew("50mm", "30");
        assertEquals(50f, act.editorView.label.width, 0.01f);
        assertEquals(30f, act.editorView.label.height, 0.01f);
        assertEquals("新标签", ((android.widget.TextView) act.findViewById(R.id.title)).getText().toString());

        tapInsertTool(act, 1);
        assertEquals(1, act.editorView.label.elements.size());
        assertEquals(PrintElement.ElementType2.TEXT, act.editorView.label.elements.get(0).type);
    }
}
