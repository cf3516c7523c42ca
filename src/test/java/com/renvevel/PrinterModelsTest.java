/*
 * Checks PrinterModels' lookups by vendor and product id: the three named models, which ids count
 * as supported, and the paper width for each model name.
 */
package com.renvevel;

import static com.renvevel.PrinterModels.getModelName;
import static com.renvevel.PrinterModels.getPrinterWidth;
import static com.renvevel.PrinterModels.isSupportedDevice;
import static com.renvevel.PrinterWidth.PRINT_WIDTH_48MM;
import static com.renvevel.PrinterWidth.PRINT_WIDTH_72MM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrinterModelsTest {
    @Test
    public void namesTheThreeModelsAndNoOther() {
        assertEquals("USB TP300", getModelName(8137, 8194));
        assertEquals("USB MTP320", getModelName(8137, 200));
        assertEquals("USB MTP120", getModelName(8137, 100));
        // Swapped ids match nothing and give an empty name.
        assertEquals("", getModelName(8194, 8137));
    }

    @Test
    public void supportsVendor8137WithItsProductsOnly() {
        assertTrue(isSupportedDevice(8137, 17));
        // A supported id can still have no model name.
        assertEquals("", getModelName(8137, 17));
        assertFalse(isSupportedDevice(8137, 18));
        // Another vendor is unsupported, even with a known product id.
        assertFalse(isSupportedDevice(8138, 8194));
    }

    @Test
    public void widthsOfTheModelsFallBackTo48mm() {
        assertEquals(PRINT_WIDTH_72MM, getPrinterWidth("USB TP300"));
        assertEquals(PRINT_WIDTH_72MM, getPrinterWidth("USB MTP320"));
        assertEquals(PRINT_WIDTH_48MM, getPrinterWidth("USB MTP120"));
        // An empty name, as an unnamed device gets, falls back to 48 mm.
        assertEquals(PRINT_WIDTH_48MM, getPrinterWidth(""));
    }
}
