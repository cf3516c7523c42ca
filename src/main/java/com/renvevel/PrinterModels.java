/*
 * Maps USB vendor and product IDs to printer model names, decides whether a vendor and product
 * pair is accepted, and picks a paper width for a model name. The name table is a Guava multimap
 * filled once in a static block. Each name holds its vendor ID followed by its product ID.
 */
package com.renvevel;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public final class PrinterModels {
    /**
     * Insertion order matters, because getModelName reads the first value under a key as the
     * vendor ID and the second as the product ID.
     */
    private static Multimap<String, Integer> MODEL_IDS = ArrayListMultimap.create();
    static {
        MODEL_IDS.put("USB TP300", 8137);
        MODEL_IDS.put("USB TP300", 8194);
        MODEL_IDS.put("USB MTP320", 8137);
        MODEL_IDS.put("USB MTP320", 200);
        MODEL_IDS.put("USB MTP120", 8137);
        MODEL_IDS.put("USB MTP120", 100);
    }
    public static String getModelName(int vid, int pid) {
        String modelName = "";
        Iterator<String> keyIterator = MODEL_IDS.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Every key in the table holds two values, vendor then product, so exactly two next()
            // calls are made per key.
            Iterator<Integer> iterator = MODEL_IDS.get(key).iterator();
            int currentVId = iterator.next();
            int currentPId = iterator.next();
            if (currentPId == pid && currentVId == vid) {
                modelName = key;
                break;
            }
        }
        // Returns an empty string when no entry matches both IDs; for vid 8137 and pid 200 the
        // loop stops at USB MTP320.
        return modelName;
    }
    public static boolean isSupportedDevice(int vid, int pid) {
        boolean supported = false;
        Iterator<Integer> vendorIterator = Collections.singletonList(8137).iterator();
        while(vendorIterator.hasNext()) {
            checkProducts:
            {
                int selectedVId = vendorIterator.next();
                if (vid == selectedVId) {
                    // The do-while steps through the product list until one entry equals pid.
                    // Running out breaks out of the labelled block with supported still false. For
                    // example, vid 8137 and pid 17 match the last entry and give true.
                    Iterator<Integer> productIterator = Arrays.asList(100, 200, 8194, 17).iterator();
                    do {
                        if (!productIterator.hasNext()) {
                            break checkProducts;
                        }
                    } while(pid != productIterator.next());
                    supported = true;
                }
            }
            if (supported) {
                break;
            }
        }
        return supported;
    }
    public static PrinterWidth getPrinterWidth(String printerModel) {
        switch (printerModel) {
            case "USB TP100":
            case "USB MTP120":
                return PrinterWidth.PRINT_WIDTH_48MM;
            case "USB TP300":
            case "USB MTP320":
            case "USB MTP300":
                return PrinterWidth.PRINT_WIDTH_72MM;
            default:
                // Any unlisted name, including the empty string getModelName returns on no match,
                // falls back to 48mm.
                return PrinterWidth.PRINT_WIDTH_48MM;
        }
    }
}
