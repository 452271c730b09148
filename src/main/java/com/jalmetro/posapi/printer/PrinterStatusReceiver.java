/*
 * Callback that reports a printer status code together with a reason string.
 */
package com.jalmetro.posapi.printer;

public interface PrinterStatusReceiver {
    public void onPrinterStatusChanged(int status, String reason);
}
