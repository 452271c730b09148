/*
 * Declares TCM board control: firmware version and update with a progress listener, power
 * switching per device, beep and USB volume, and a beep command. It also adds, removes and lists
 * scheduled tasks, which are passed as Bundles.
 */
package com.jalmetro.posapi.tcm;

import android.os.Bundle;

public interface ITCMService {

    public void setTCMUpdateEventListener(ITCMUpdateEventListener listener);

    public String getTCMVersion();
    public boolean setFirmwareData(String filePath);

    public void startUpdate();
    public void setDevicePower(int device, int on);
    public void setBeepVolume(int volume);
    public void setUSBVolume(int volume);

    public void beep();

    public boolean addScheduledTask(Bundle scheduledTask);

    public boolean removeScheduledTask(Bundle scheduledTask);

    public Bundle getAllScheduledTasks();

    public boolean removeAllScheduledTasks();


}
