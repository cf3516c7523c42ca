/*
 * Names the two paper widths a printer can be set to; PrinterModels picks one per model name.
 */
package com.renvevel;

/**
 * Paper widths the printer models use
 */
public enum PrinterWidth {
    PRINT_WIDTH_48MM,
    PRINT_WIDTH_72MM
}
