/*
 * Declares the scanner implementation side, which takes a scanner delegate and an update delegate
 * as its callback targets. It exposes firmware loading, update start and a version string. It also
 * has enable flags for QRCode, EAN8, EAN13, Code39, Code128, GS1, UPCA, UPCE and WWW, plus an
 * interval setter, and each of these returns a boolean result.
 */
package com.jalmetro.scanner;

/**
 * <p>A Service interface for update service and scanner service</p>
 *
 */
public interface IEloScannerImplementInterface {

    void setScannerDelegate(IEloScannerServiceInterface target);
    void setUpdateDelegate(IEloScannerUpdaterServiceInterface target);

    boolean setFirmwareData(String path);
    void startUpdate();
    String getScannerVersion();
    boolean setEnableQRCode(boolean isEnabled);
    boolean setEnableEAN8(boolean isEnabled);
    boolean setEnableEAN13(boolean isEnabled);
    boolean setEnableCode39(boolean isEnabled);
    boolean setEnableCode128(boolean isEnabled);
    boolean setEnableGS1(boolean isEnabled);
    boolean setEnableUPCA(boolean isEnabled);
    boolean setEnableUPCE(boolean isEnabled);
    boolean setEnableWWW(boolean isEnabled);
    boolean setInterval(long interval);
}
