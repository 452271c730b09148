/*
 * Declares scanner control: a scan listener, Bundle-based configuration, a version query, and a
 * firmware update through a file path, an update listener and startUpdate.
 */
package com.jalmetro.posapi.scaner;

import android.os.Bundle;

public interface IScannerService {
    public void setScanListener(IScanEventListener listener);

    public boolean setConfig(Bundle config);
    public Bundle getConfig();

    public String getScannerVersion();
    public boolean setFirmwareData(String filePath);
    public void setScannerUpdateEventListener(IScannerUpdateEventListener listener);
    public void startUpdate();
}
