/*
 * Routes TCM requests to USB peripherals picked from a shared device list and relays firmware
 * update progress to a client listener. Requests look up their device with a getter that walks the
 * list in order and returns the first instance of the wanted class, or null. On null, the request
 * logs an error and returns false, an empty string, an empty Bundle, null or nothing. Light,
 * power, audio and schedule getters skip devices that are not online, while the updater, board,
 * motor and proximity getters accept any device.
 */
package com.jalmetro.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.jalmetro.constants.ITCMServiceConsts;
import com.jalmetro.constants.PeripheralConstants;
import com.jalmetro.posapi.tcm.ITCMService;
import com.jalmetro.posapi.tcm.ITCMUpdateEventListener;
import com.jalmetro.tcm.IEloTCMUpdaterServiceInterface;
import com.jalmetro.usb.EloLightDevice;
import com.jalmetro.usb.EloMotorDevice;
import com.jalmetro.usb.EloPowerManagerDevice;
import com.jalmetro.usb.EloProximityDevice;
import com.jalmetro.usb.EloScheduleTaskDevice;
import com.jalmetro.usb.EloTCMAudioDevice;
import com.jalmetro.usb.EloTCMDevice;
import com.jalmetro.usb.EloTCMUpdaterDevice;
import com.jalmetro.usb.EloUsbDevice;

import java.util.ArrayList;

public class TCMService implements ITCMService, IEloTCMUpdaterServiceInterface{

    private static final String TAG = TCMService.class.getSimpleName();

    private Context context;
    /**
     * Searched on every lookup; the constructor keeps the caller's reference, so later changes to
     * that same list affect which device each call finds.
     */
    private ArrayList<EloUsbDevice> devices;
    /**
     * Null until setTCMUpdateEventListener runs; while it is null the update callbacks below do
     * nothing.
     */
    private ITCMUpdateEventListener listener;

    public TCMService(Context context, ArrayList<EloUsbDevice> devices){
        this.context = context;
        this.devices = devices;
    }

    /**
     * Returns the first EloTCMUpdaterDevice in list order, online or not, or null when the list
     * holds none.
     */
    public EloTCMUpdaterDevice getTCMUpdater(){

        for (EloUsbDevice device : devices) {
            if(device instanceof EloTCMUpdaterDevice){
                return (EloTCMUpdaterDevice)device;
            }
        }

        return null;
    }
    /**
     * Offline entries are skipped before the type test, so an offline light early in the list does
     * not hide an online one later; returns null when none is online.
     */
    public EloLightDevice getLightDevice() {

        for (EloUsbDevice device : devices) {
            if (!device.isOnline()) {
                continue;
            }

            if (device instanceof EloLightDevice) {
                return (EloLightDevice)device;
            }
        }

        return null;
    }

    /**
     * Online power manager used by setDevicePower.
     */
    public EloPowerManagerDevice getPowerDevice() {

        for (EloUsbDevice device : devices) {
            if (!device.isOnline()) {
                continue;
            }

            if (device instanceof EloPowerManagerDevice) {
                return (EloPowerManagerDevice)device;
            }
        }

        return null;
    }

    /**
     * Online audio device used by both volume setters.
     */
    public EloTCMAudioDevice getAudioDevice() {

        for (EloUsbDevice device : devices) {
            if (!device.isOnline()) {
                continue;
            }

            if (device instanceof EloTCMAudioDevice) {
                return (EloTCMAudioDevice)device;
            }
        }

        return null;
    }

    /**
     * Online schedule device shared by the scheduled-task methods and getAllSupportDevices.
     */
    public EloScheduleTaskDevice getScheduleTaskDevice(){

        for (EloUsbDevice device : devices) {
            if (!device.isOnline()) {
                continue;
            }

            if (device instanceof EloScheduleTaskDevice) {
                return (EloScheduleTaskDevice)device;
            }
        }

        return null;
    }

    public EloTCMDevice getTCMBoardDevice(){
        for (EloUsbDevice device : devices) {
            if(device instanceof EloTCMDevice){
                return (EloTCMDevice)device;
            }
        }

        return null;
    }

    public EloMotorDevice getMotorDevice(){
        for (EloUsbDevice device : devices) {
            if(device instanceof EloMotorDevice){
                return (EloMotorDevice)device;
            }
        }

        return null;
    }

    public EloProximityDevice getProximityDevice(){
        for (EloUsbDevice device : devices) {
            if(device instanceof EloProximityDevice){
                return (EloProximityDevice)device;
            }
        }

        return null;
    }
    /**
     * The command is validated before any device lookup, so an invalid command returns false even
     * when no light is attached; otherwise the result comes from setLightStatus on the first
     * online light.
     */
    public boolean setLight(String command){
        Log.d(TAG, "setLight:"+command);
        if(!EloLightDevice.isValidCommand(command)){
            Log.e(TAG, "setLight:Command Error");
            return false;
        }
        EloLightDevice lightDevice = getLightDevice();
        if(lightDevice == null){
            Log.e(TAG, "setLight:No Light Device");
            return false;
        }
        return lightDevice.setLightStatus(command);
    }

    @Override
    public void setTCMUpdateEventListener(ITCMUpdateEventListener listener) {

        Log.d(TAG, "setTCMUpdateEventListener");

        // Stored before the updater lookup, so the listener is kept even when the method returns
        // early because no updater exists.
        this.listener = listener;
        EloTCMUpdaterDevice updaterDevice = getTCMUpdater();
        if(updaterDevice == null){
            Log.e(TAG, "No Updater Device");
            return;
        }
        // This object, not the client listener, is registered with the updater, so device
        // callbacks pass through the null-guarded, exception-catching methods below.
        updaterDevice.setTCMUpdateEventListener(this);
    }

    @Override
    public String getTCMVersion() {
        Log.d(TAG, "getTCMVersion");
        EloTCMUpdaterDevice updaterDevice = getTCMUpdater();
        if(updaterDevice == null){
            Log.e(TAG, "No Updater Device");
            // An empty string, not null, signals that no updater device exists.
            return "";
        }

        return updaterDevice.getTCMVersion();
    }

    @Override
    public boolean setFirmwareData(String filePath) {
        Log.d(TAG, "setFirmwareData");
        EloTCMUpdaterDevice updaterDevice = getTCMUpdater();
        if(updaterDevice == null){
            Log.e(TAG, "No Updater Device");
            return false;
        }

        return updaterDevice.setFirmwareData(filePath);
    }

    /**
     * Byte-array overload of the firmware load that sits outside ITCMService; it returns the same
     * false when no updater exists.
     */
    public boolean setFirmwareData(byte[] data) {
        Log.d(TAG, "setFirmwareData");
        EloTCMUpdaterDevice updaterDevice = getTCMUpdater();
        if(updaterDevice == null){
            Log.e(TAG, "No Updater Device");
            return false;
        }

        return updaterDevice.setFirmwareData(data);
    }

    @Override
    public void startUpdate() {
        Log.d(TAG, "startUpdate");

        // The light is switched to STATUS_OFF before the update starts; with no online light
        // device the method returns here, and the update never starts even when an updater exists.
        EloLightDevice lightDevice = getLightDevice();
        if(lightDevice == null){
            Log.e(TAG, "No lightDevice");
            return;
        }

        lightDevice.setLightStatus(PeripheralConstants.Light.STATUS_OFF);

        EloTCMUpdaterDevice updaterDevice = getTCMUpdater();
        if(updaterDevice == null){
            Log.e(TAG, "No Updater Device");
            return;
        }

        updaterDevice.startUpdate();
    }

    @Override
    public void setDevicePower(int device, int powerStatus) {
        Log.d(TAG, "setDevicePower");
        EloPowerManagerDevice powerManagerDevice = getPowerDevice();
        if(powerManagerDevice == null){
            Log.e(TAG, "No powerManagerDevice");
            return;
        }
        // Both ints are narrowed to byte, which keeps only the low 8 bits: 1 stays 1, 256 becomes
        // 0 and 300 becomes 44.
        powerManagerDevice.updateDevicePower((byte)device, (byte)powerStatus);
    }

    @Override
    public void setBeepVolume(int percent) {
        Log.d(TAG, "setBeepVolume:" + percent);
        EloTCMAudioDevice audioDevice = getAudioDevice();
        if(audioDevice == null){
            Log.e(TAG, "No audioDevice");
            return;
        }
        // The percent is passed on unchanged, with no range check in this method.
        audioDevice.setBeepAudio(percent);
    }

    @Override
    public void setUSBVolume(int percent) {
        Log.d(TAG, "setUSBVolume:" + percent);
        EloTCMAudioDevice audioDevice = getAudioDevice();
        if(audioDevice == null){
            Log.e(TAG, "No audioDevice");
            return;
        }
        audioDevice.setUSBAudio(percent);
    }

    @Override
    public boolean addScheduledTask(final Bundle scheduledTask) {
        Log.d(TAG, "addScheduledTask");
        EloScheduleTaskDevice scheduleTaskDevice = getScheduleTaskDevice();
        if(scheduleTaskDevice == null){
            Log.e(TAG, "No scheduleTaskDevice");
            return false;
        }
        return scheduleTaskDevice.addScheduledTask(scheduledTask);
    }

    @Override
    public boolean removeScheduledTask(final Bundle scheduledTask) {
        Log.d(TAG, "removeScheduledTask");
        EloScheduleTaskDevice scheduleTaskDevice = getScheduleTaskDevice();
        if(scheduleTaskDevice == null){
            Log.e(TAG, "No scheduleTaskDevice");
            return false;
        }

        return scheduleTaskDevice.removeScheduledTask(scheduledTask);
    }

    @Override
    public Bundle getAllScheduledTasks() {
        EloScheduleTaskDevice scheduleTaskDevice = getScheduleTaskDevice();
        if(scheduleTaskDevice == null){
            Log.e(TAG, "No scheduleTaskDevice");
            // An empty Bundle rather than null comes back when no schedule device is online, so
            // callers can read it without a null check.
            return new Bundle();
        }

        return scheduleTaskDevice.getAllScheduledTasks();
    }

    @Override
    public boolean removeAllScheduledTasks() {
        Log.d(TAG, "removeScheduledTask");
        EloScheduleTaskDevice scheduleTaskDevice = getScheduleTaskDevice();
        if(scheduleTaskDevice == null){
            Log.e(TAG, "No scheduleTaskDevice");
            return false;
        }
        // Clearing all tasks is delegated to the device's removeAllActions.
        return scheduleTaskDevice.removeAllActions();
    }

    /**
     * Not part of ITCMService. Returns null when no schedule device is online; otherwise it
     * returns a new Bundle holding the device's supported-device int array under
     * ITCMServiceConsts.SCHEDULED_DEVICE.
     */
    public Bundle getAllSupportDevices(){
        EloScheduleTaskDevice scheduleTaskDevice = getScheduleTaskDevice();
        if(scheduleTaskDevice == null){
            Log.e(TAG, "No scheduleTaskDevice");
            return null;
        }

        Bundle bundle = new Bundle();
        bundle.putIntArray(ITCMServiceConsts.SCHEDULED_DEVICE,scheduleTaskDevice.getAllSupportDevices());
        return bundle;
    }

    @Override
    public void beep(){
        // Uses the board device found without regard to its online state.
        EloTCMDevice tcmBoardDevice = getTCMBoardDevice();
        if(tcmBoardDevice == null){
            Log.e(TAG, "No tcmBoardDevice");
            return;
        }

        tcmBoardDevice.sendBeep();
    }

    /**
     * Forwards to the client listener when one is set; any Exception it throws is printed and
     * swallowed so that it does not propagate back into the updater's call.
     */
    @Override
    public void onUpdateStart() {
        if(listener != null){
            try {
                listener.onUpdateStart();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null guard and exception handling as onUpdateStart, with the percent passed through
     * unchanged.
     */
    @Override
    public void onUpdateProgress(int perc) {
        if(listener != null){
            try {
                listener.onUpdateProgress(perc);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null guard and exception handling as onUpdateStart, with the success flag and detail
     * passed through.
     */
    @Override
    public void onUpdateComplete(boolean isSuccess, String detail) {
        if(listener != null){
            try {
                listener.onUpdateComplete(isSuccess,detail);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
