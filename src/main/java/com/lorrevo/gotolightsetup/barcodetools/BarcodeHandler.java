/*
 * Callback through which scan devices hand over raw scanned text.
 */
package com.lorrevo.gotolightsetup.barcodetools;

public interface BarcodeHandler {
    public void OnBarcodeHandler(String value);
}
