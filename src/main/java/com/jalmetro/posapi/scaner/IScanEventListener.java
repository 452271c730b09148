/*
 * Callback that receives scanned code strings and, separately, text messages from the scanner.
 */
package com.jalmetro.posapi.scaner;

public interface IScanEventListener {
    public void onScan(String code);

    public void onMessage(String message);
}
