/*
 * Keeps the hardware's clock and its list of timed device actions in step with the app. Each
 * request method writes a command frame through the parent device, then waits on lock for up to
 * 100 ms (50 ms for remove-all). handleCommand, which shares that lock, stores the reply's result
 * (a success flag, the clock value or the task list) and notifies the waiter. A task travels as a
 * 6-byte record: a 4-byte time in seconds, then a device byte and an action byte. Get-all replies
 * rebuild the per-device cache mapTasks, which getAllScheduledTasks flattens into a Bundle of
 * parallel arrays.
 */
package com.jalmetro.usb;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jalmetro.constants.ITCMServiceConsts;
import com.jalmetro.ftdi.FTDICommand;
import com.jalmetro.ftdi.FTDIUtil;
import com.jalmetro.helper.ConvertUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EloScheduleTaskDevice extends EloUsbDevice {
    /**
     * Holds one scheduled action. This is an inner class, so each instance is tied to the
     * enclosing device object.
     */
    public class ScheduleTask {
        private long time;
        private int device;
        private int action;

        public ScheduleTask(byte[] cmd) {
            // Bytes 0 to 3 are decoded by ConvertUtil.bytes2Integer, and its byte order must match
            // the order integer2Bytes uses in getActionCommand.
            this.time = ConvertUtil.bytes2Integer(cmd, 0);
            this.device = cmd[4];
            this.action = cmd[5];
        }

        public ScheduleTask(long time, int device, int action) {
            this.time = time;
            this.device = device;
            this.action = action;
        }

        public long getTime() {
            return time;
        }

        public int getAction() {
            return action;
        }

        public int getDevice() {
            return device;
        }

        /**
         * Does the reverse of the byte[] constructor. time is cast to int, so a value above
         * 2147483647 loses its high bits.
         */
        public byte[] getActionCommand() {
            byte[] ret = new byte[6];
            byte[] byTime = ConvertUtil.integer2Bytes((int) time);
            System.arraycopy(byTime, 0, ret, 0, 4);
            ret[4] = (byte) device;
            ret[5] = (byte) action;
            return ret;
        }

        @Override
        @NonNull
        public String toString() {
            // time is in seconds, so it is scaled to milliseconds for Date. It is formatted in the
            // default time zone.
            Date date = new Date(time * 1000L);
            String strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            return "Task:Dev:" + device + "   Action:" + action + "   Time:" + strDate;
        }
    }

    private final static String TAG = EloScheduleTaskDevice.class.getSimpleName();

    /**
     * This is the shared Class object, so all instances contend on one monitor, and handleCommand
     * notifies on that same monitor.
     */
    private final Object lock = getClass();
    private static final byte[][] COMMANDS = {
            new byte[]{TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK, TCMScheduleTaskCommand.SUBCMD_SET_TIME},
            new byte[]{TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK, TCMScheduleTaskCommand.SUBCMD_GET_TIME},
            new byte[]{TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK, TCMScheduleTaskCommand.SUBCMD_ADD_ACTION},
            new byte[]{TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK, TCMScheduleTaskCommand.SUBCMD_REMOVE_ACTION},
            new byte[]{TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK, TCMScheduleTaskCommand.SUBCMD_GET_ALL_ACTION},
            new byte[]{TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK, TCMScheduleTaskCommand.SUBCMD_REMOVE_ALL_ACTION}
    };

    /**
     * The constructor creates lists for device keys 0 to 16. A get-all reply adds a task only when
     * its device has a key here, so records with other device values are logged but not cached.
     */
    private HashMap<Integer, ArrayList<ScheduleTask>> mapTasks = new HashMap<>();
    public EloScheduleTaskDevice(){
        for(int i=0; i<=16; i++){
            ArrayList<ScheduleTask> tasks = new ArrayList<>();
            mapTasks.put(i, tasks);
        }
    }

    @Override
    public boolean openDevice(){
        return true;
    }

    @Override
    public void onDeviceOnline(){
        super.onDeviceOnline();
        // Milliseconds are divided down to seconds and cast to int before sending.
        settingTime((int)(System.currentTimeMillis()/1000));
        // The three calls run in order, and each blocks for up to 100 ms. The clock is set and
        // read back before the task list is fetched.
        gettingTime();
        getAllScheduledTasks();
    }

    @Override
    public void onDeviceOffline(){
        super.onDeviceOffline();
    }

    private boolean isSettingTimeSuccess = false;
    public boolean settingTime(int timeInSec){
        byte[] bytes = ConvertUtil.integer2Bytes(timeInSec);
        synchronized (lock){
            try {
                // Reset before each send, so a timeout returns false rather than an earlier
                // result.
                isSettingTimeSuccess = false;
                writeData(this,TCMScheduleTaskCommand.setTCMTime(context,bytes));
                System.out.println("start wait........");
                lock.wait(100);
                System.out.println("end wait........");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        Log.d(TAG,"Set TCM Time:"+timeInSec);
        return isSettingTimeSuccess;
    }

    /**
     * Unlike the other result fields, this is not reset before a request. A timeout returns the
     * last clock value received, or 0 if none has arrived.
     */
    private int tcmTime = 0;
    public int gettingTime(){
        synchronized (lock){
            try {
                writeData(this,TCMScheduleTaskCommand.getTCMTime(context));
                System.out.println("start wait........");
                lock.wait(100);
                System.out.println("end wait........");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        Log.d(TAG,"Get TCM Time:"+tcmTime);
        return tcmTime;
    }

    boolean isAddActionSuccess = false;

    public boolean addScheduledTask(Bundle bundle) {

        //parse bundle;
        final int action = bundle.getInt(ITCMServiceConsts.SCHEDULED_ACTION, 0);
        final int device = bundle.getInt(ITCMServiceConsts.SCHEDULED_DEVICE, 0);
        final long time = bundle.getLong(ITCMServiceConsts.SCHEDULED_TIME, 0);

        // A missing key reads as 0, so a Bundle lacking any of the three values is rejected
        // without sending anything.
        if (action == 0 || device == 0 || time == 0)
            return false;

        ScheduleTask task = new ScheduleTask(time, device, action);
        return addAction(task);

    }

    public boolean addAction(ScheduleTask task) {
        // The 6-byte record is the payload that TCMScheduleTaskCommand.addAction wraps into a
        // frame.
        byte[] action = task.getActionCommand();

        synchronized (lock) {
            try {
                isAddActionSuccess = false;
                writeData(this, TCMScheduleTaskCommand.addAction(context, action));
                System.out.println("start wait........");
                lock.wait(100);
                System.out.println("end wait........");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isAddActionSuccess;
    }

    boolean isRemoveActionSuccess = false;
    /**
     * Takes the same keys and applies the same zero check as addScheduledTask. The hardware
     * receives the same 6-byte record with the remove subcommand.
     */
    public boolean removeScheduledTask(Bundle bundle) {
        //parse bundle;
        final int action = bundle.getInt(ITCMServiceConsts.SCHEDULED_ACTION, 0);
        final int device = bundle.getInt(ITCMServiceConsts.SCHEDULED_DEVICE, 0);
        final long time = bundle.getLong(ITCMServiceConsts.SCHEDULED_TIME, 0);

        if (action == 0 || device == 0 || time == 0)
            return false;

        ScheduleTask task = new ScheduleTask(time, device, action);
        return removeAction(task);
    }

    public boolean removeAction(ScheduleTask task){
        byte[] action = task.getActionCommand();
        synchronized (lock){
            try {
                isRemoveActionSuccess = false;
                writeData(this,TCMScheduleTaskCommand.removeAction(context,action));
                System.out.println("start wait........");
                lock.wait(100);
                System.out.println("end wait........");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return isRemoveActionSuccess;
    }

    public Bundle getAllScheduledTasks(){
        // Blocks for up to 100 ms while the cache refreshes. If no reply arrives, the previous
        // cache contents are returned.
        getAllDeviceAction();
        HashMap<Integer, ArrayList<ScheduleTask>> maps = getCachedTasks();
        int[] actions;
        int[] devices;
        long[] times;
        // A late get-all reply refills the cache under the same lock, so it can't change it here.
        synchronized (lock) {
            // The first pass counts tasks so the three arrays can be sized exactly. The second
            // pass fills them, so index i across actions, devices and times describes one task.
            // Devices come in HashMap iteration order, and tasks within a device come in reply
            // order.
            int count = 0;
            for(Map.Entry<Integer, ArrayList<ScheduleTask>> entry: maps.entrySet()){
                count += entry.getValue().size();
            }
            actions = new int[count];
            devices = new int[count];
            times = new long[count];
            int index = 0;
            for(Map.Entry<Integer, ArrayList<ScheduleTask>> entry: maps.entrySet()){
                ArrayList<ScheduleTask> tasks = entry.getValue();
                for(ScheduleTask task: tasks){
                    actions[index] = task.getAction();
                    devices[index] = task.getDevice();
                    times[index] = task.getTime();
                    index ++;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putIntArray(ITCMServiceConsts.SCHEDULED_ACTION,actions);
        bundle.putIntArray(ITCMServiceConsts.SCHEDULED_DEVICE,devices);
        bundle.putLongArray(ITCMServiceConsts.SCHEDULED_TIME,times);
        return bundle;
    }

    public void getAllDeviceAction() {
        synchronized (lock) {
            try {
                writeData(this, TCMScheduleTaskCommand.getAllAction(context));
                System.out.println("start wait........");
                lock.wait(100);
                System.out.println("end wait........");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live map, not a copy. Each get-all reply clears and refills its lists while it
     * holds lock.
     */
    public HashMap<Integer, ArrayList<ScheduleTask>> getCachedTasks() {
        return mapTasks;
    }

    public int[] getAllSupportDevices(){
        // A fixed set of three device constants, built separately from the keys of mapTasks.
        return new int[]{ITCMServiceConsts.DEVICE_SCANNER, ITCMServiceConsts.DEVICE_PRINTER, ITCMServiceConsts.DEVICE_ANDROID};
    }

    boolean isRemoveAllActionSuccess = false;
    public boolean removeAllActions(){
        synchronized (lock){
            try {
                // This request waits 50 ms, half the time of the other requests, before reading
                // the flag.
                isRemoveAllActionSuccess = false;
                writeData(this,TCMScheduleTaskCommand.removeAllAction(context));
                System.out.println("start wait........");
                lock.wait(50);
                System.out.println("end wait........");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return isRemoveAllActionSuccess;
    }


    @Override
    public int writeData(EloUsbDevice device, byte[] data) {
        if (parentDevice != null)
            return parentDevice.writeData(device, data);
        return 0;
    }

    @Override
    public boolean canHandleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if (data == null)
            return false;
        // Accepts only the six schedule-task pairs listed in COMMANDS. A null payload is rejected.
        for (byte[] pair : COMMANDS) {
            if (pair[0] == mainCmd && pair[1] == subCmd)
                return true;
        }
        return false;
    }

    @Override
    public void handleCommand(byte[] data, byte mainCmd, byte subCmd, int frame) {
        if (mainCmd == TCMScheduleTaskCommand.MAINCMD_SCHEDULETASK) {

            if (subCmd == TCMScheduleTaskCommand.SUBCMD_SET_TIME) {
                Log.d(TAG, "TCMScheduleTaskCommand.SUBCMD_SET_TIME");
                FTDIUtil.storeNextIndex(context, frame);
                // The flag is written first, and then a notify under lock wakes settingTime.
                // settingTime reads the flag after the wait returns.
                isSettingTimeSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
                synchronized (lock) {
                    lock.notify();
                }
            } else if (subCmd == TCMScheduleTaskCommand.SUBCMD_GET_TIME) {
                Log.d(TAG, "TCMScheduleTaskCommand.SUBCMD_GET_TIME");
                FTDIUtil.storeNextIndex(context, frame);
                // Four bytes from the start of the data are read as the clock, in the same seconds
                // units that settingTime sends.
                tcmTime = (int) ConvertUtil.bytes2Integer(data, FTDICommand.FTDI_DATASTART_INDEX);
                synchronized (lock) {
                    lock.notify();
                }

            } else if (subCmd == TCMScheduleTaskCommand.SUBCMD_ADD_ACTION) {
                Log.d(TAG, "TCMScheduleTaskCommand.SUBCMD_ADD_ACTION");
                FTDIUtil.storeNextIndex(context, frame);
                isAddActionSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
                synchronized (lock) {
                    lock.notify();
                }

            } else if (subCmd == TCMScheduleTaskCommand.SUBCMD_REMOVE_ACTION) {
                Log.d(TAG, "TCMScheduleTaskCommand.SUBCMD_REMOVE_ACTION");
                FTDIUtil.storeNextIndex(context, frame);
                isRemoveActionSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
                synchronized (lock) {
                    lock.notify();
                }

            } else if (subCmd == TCMScheduleTaskCommand.SUBCMD_GET_ALL_ACTION) {
                Log.e(TAG, "TCMScheduleTaskCommand.SUBCMD_GET_ALL_ACTION");
                FTDIUtil.storeNextIndex(context, frame);
                synchronized (lock) {
                    // Every list is cleared first, so each reply replaces the whole cache. A reply
                    // with no records leaves the cache empty.
                    for(Map.Entry<Integer, ArrayList<ScheduleTask>> entry: mapTasks.entrySet()){
                        entry.getValue().clear();
                    }
                    // The header and the one trailing byte are excluded, and the rest is split
                    // into 6-byte records. Any remainder is ignored. For example, 13 payload bytes
                    // give 2 tasks, and the last byte is unused.
                    int totalLength = data.length - FTDICommand.FTDI_DATASTART_INDEX - 1;
                    int length = totalLength / 6;
                    for (int i = 0; i < length; i++) {
                        byte[] buf = new byte[6];
                        System.arraycopy(data, FTDICommand.FTDI_DATASTART_INDEX + 6 * i, buf, 0, 6);
                        ScheduleTask task = new ScheduleTask(buf);
                        int device = task.getDevice();
                        if(mapTasks.containsKey(device)) {
                            mapTasks.get(device).add(task);
                        }
                        Log.i(TAG,"task:"+task.toString());
                    }
                    // Notifying inside the same block means getAllDeviceAction resumes only after
                    // the cache is fully rebuilt.
                    lock.notify();
                }

            } else if (subCmd == TCMScheduleTaskCommand.SUBCMD_REMOVE_ALL_ACTION) {
                Log.d(TAG, "TCMScheduleTaskCommand.SUBCMD_REMOVE_ALL_ACTION");
                FTDIUtil.storeNextIndex(context, frame);
                isRemoveAllActionSuccess = data[FTDICommand.FTDI_SUCCESS_INDEX] == 1;
                synchronized (lock) {
                    lock.notify();
                }

            }

        }

    }
}
