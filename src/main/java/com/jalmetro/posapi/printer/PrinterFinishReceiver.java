/*
 * Callback that reports a request id and whether that print request succeeded.
 */
package com.jalmetro.posapi.printer;

public interface PrinterFinishReceiver {
    public void onPrinterFinished(int reqId, boolean isSuccess);
}
