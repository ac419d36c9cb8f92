/*
 * Tests UnitConvert conversions between millimetres, printer dots and screen pixels. The printer
 * DPI is shared static state, so it is reset to 203 after each test.
 */
package com.brabevia.kmlib.kmcommon.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConvertTest {

    @After
    public void restoreDpi() {
        UnitConvert.setCurPrintDPI(203);
    }

    @Test
    public void millimetresMeetInPrinterAndScreenPixels() {
        UnitConvert.setCurPrintDPI(300);
        // 25.4 mm is one inch, so at 300 DPI it comes to 300 dots.
        assertEquals(300, UnitConvert.mm2PrintPX(25.4f));
        assertEquals(25.4f, UnitConvert.PrintPX2mm(300), 0.01f);
        // A label drawn at ScreenPrinterScale(dpi) has as many view pixels as the printer dots.
        assertEquals(300f, UnitConvert.MM2Px(25.4f) * UnitConvert.ScreenPrinterScale(300), 0.5f);
        assertEquals(300f, UnitConvert.PX2PrPX(UnitConvert.MM2Px(25.4f) * 2, 2), 1f);

        // A DPI of 10 is not taken, and conversion keeps using 203.
        UnitConvert.setCurPrintDPI(10);
        assertEquals(203, UnitConvert.mm2PrintPX(25.4f));
    }
}
