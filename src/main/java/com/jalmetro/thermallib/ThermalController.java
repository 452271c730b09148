package com.jalmetro.thermallib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.com.magnity.coresdk.MagDevice;
import cn.com.magnity.coresdk.types.CameraInfo;
import cn.com.magnity.coresdk.types.CorrectionPara;
import cn.com.magnity.coresdk.types.EnumInfo;
import cn.com.magnity.coresdk.types.StatisticInfo;

import com.jalmetro.libtcm.TCMDev;
import com.jalmetro.posapi.tcm.ITCMProximityEventListener;
import com.jalmetro.service.TCMService;
import com.jalmetro.tcm.IEloTCMUpdaterServiceInterface;
import com.jalmetro.usb.EloTCMUpdaterDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The main class for thermal control
 */

public class ThermalController {
    private static final String TAG = ThermalController.class.getSimpleName();

    private Context _context = null;

    private int _unitMode = ThermalConst.Thermal_Unit_Metric;

    private MagDevice _magDev = null;

    private INewIRFrame _newFrameDelegate = null;

    private INewDistance _newDistanceDelegate = null;

    private ReentrantLock _faceRecogLock;

    /**
     * The constructor.
     * @param context       Context for create.
     */
    public ThermalController(Context context){
        // The application context is kept so receiver registration and device setup outlive the
        // calling Activity.
        _context = context.getApplicationContext();
        _faceRecogLock = new ReentrantLock();

        MagDevice.init(context);

        // Both times start at now, so the first face-driven rotation is not delayed.
        _lastRotateTime = _nextRotateTime = System.currentTimeMillis();
    }

    private UsbManager _usbManager = null;

    private UsbReceiver _usbReceiver = null;
    private IntentFilter _intentFilter = null;
    /**
     * Receiver and filter are built only when absent; unregisterReceiver clears them so the next
     * start builds a fresh pair.
     */
    private void registerReceiver(){
        if (_intentFilter == null){
            _usbReceiver = new UsbReceiver();
            _intentFilter = new IntentFilter();
            _intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            _intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        }
        _context.registerReceiver(_usbReceiver,_intentFilter);
    }

    private void unregisterReceiver(){
        // Does nothing when nothing was registered.
        if (_usbReceiver != null){
            _context.unregisterReceiver(_usbReceiver);
            _intentFilter = null;
            _usbReceiver = null;
        }
    }

    /**
     * Reacts only to the IR camera and TCM vendor ids; any other USB device is ignored.
     */
    private final class UsbReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // A missing extra gives null, which both device checks reject.
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isMagDev(device)){
                    startMag();
                }
                else if (isTCMDev(device)){
                    startTCM();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isMagDev(device)){
                    stopMag();
                }
                else if (isTCMDev(device)){
                    stopTCM();
                }
            }
        }
    }

    /*
    * check whether inner IR camera device
    * */
    private boolean isMagDev(UsbDevice device){
        if (device == null) return false;
        int vid = device.getVendorId();
        // Same vendor id as the 33596 passed to MagDevice.getDevices in startMag.
        if (vid == 0x833C)
            return true;
        else
            return false;
    }

    /*
     * check whether inner TCM motor device
     * */
    private boolean isTCMDev(UsbDevice device){
        if (device == null) return false;
        int vid = device.getVendorId();
        if (vid == 0x0403)
            return true;
        else
            return false;
    }

    ArrayDeque<RectF> _smoothFace = new ArrayDeque<>();
    private static final double ROTATE_RATIO = 0.1;
    private long _lastRotateTime = 0;
    private long _nextRotateTime = 0;
    /**
     * Faces use normalised coordinates. The mean centre Y outside 0.4..0.6 rotates the camera;
     * rotations are dropped, not queued, until the cooldown ends.
     */
    private void processRotateByFace(ArrayList<RectF> faces){
        long curTime = System.currentTimeMillis();
        // A null or empty list does nothing, which also avoids dividing by zero.
        if (faces != null && faces.size() > 0){
            float sumY = 0;
            for (RectF face : faces)
                sumY += face.centerY();

            float centerY = sumY / faces.size();

            if (curTime < _nextRotateTime)
                return;

            int step = 0;
            if (centerY > 0.6){
                // Example: centerY 0.8 gives 0.3 * -0.1 * 120 = -3.6, truncated to -3; centerY 0.2
                // gives +3.
                step = (int)((centerY - 0.5) * (-ROTATE_RATIO) * IR_HEIGHT);
                rotate(step);
            }
            else if (centerY < 0.4){
                step = (int)((centerY - 0.5) * (-ROTATE_RATIO) * IR_HEIGHT);
                rotate(step);
            }

            if (step != 0){
                _lastRotateTime = curTime;
                // Cooldown grows with the step: a step of 3 blocks further rotation for 3 * 10 +
                // 80 = 110 ms.
                _nextRotateTime = _lastRotateTime + Math.abs(step) * 10 + 80;
            }
        }
    }

    /**
     * set the callback {@link INewIRFrame} for new IR camera frame got event.
     * Please refer {@link INewIRFrame}
     * @param iNewFrame    the callback instance
     */
    public void setNewIRFrameDelegate(INewIRFrame iNewFrame){
        // Called on ProcessThread for every frame; null disables delivery.
        _newFrameDelegate = iNewFrame;
    }

    /**
     * set the callback instance for new distance data got event.
     * @param iNewDistance the callback instance.
     */
    public void setNewDistanceDelegate(INewDistance iNewDistance){
        // Called from the TCM proximity listener; null also stops the automatic FFC, which runs
        // only while a delegate is set.
        _newDistanceDelegate = iNewDistance;
    }

    /**
     * set the unit for temperature values. <br>
     * The default mode is {@link ThermalConst#Thermal_Unit_Metric}
     * @param unitMode  can either be:
     *                  <ul>
     *                      <li>{@link ThermalConst#Thermal_Unit_Metric}</li>
     *                      <li>{@link ThermalConst#Thermal_Unit_US}</li>
     *                  </ul>
     */
    public void setUnitMode(int unitMode){
        // Affects only results, distances and inner temperatures produced after this call.
        _unitMode = unitMode;
    }

    /**
     * indicator that the temperature has gone above the threshold.<br>
     * The default value is {@link ThermalConst#Thermal_Default_Fever_Threshold}
     */
    double _feverThreshold = ThermalConst.Thermal_Default_Fever_Threshold;
    /**
     * the lower boundary of the judgement.<br>
     * The default value is {@link ThermalConst#Thermal_Default_Boundary_Low}
     */
    double _acceptLow = ThermalConst.Thermal_Default_Boundary_Low;
    /**
     * the higher boundary of the judgement.<br>
     * The default value is {@link ThermalConst#Thermal_Default_Boundary_High}
     */
    double _acceptHigh = ThermalConst.Thermal_Default_Boundary_High;

    /**
     * Added after unit conversion, so it is in the current unit. It shifts raw and arm values and
     * therefore the judgement.
     */
    double _tempOffset = 0;
    public void setTempOffset(double offset){
        _tempOffset = offset;
    }

    /**
     * set the boundary to judge whether the temperature is in the boundary, or fever.
     * <ul>
     *     <li>if temperature < low or higher < temperature, it is considered beyond boundary.</li>
     *     <li>if low <= temperature < fever, it is considered normal temperature and the point
     *     is measurable.</li>
     *     <li>if fever <= temperature, it is considered fever.</li>
     * </ul>
     * @param low   the lower boundary.
     * @param high  the higher boundary.
     * @param fever the temperature which had better be indicated as fever.
     */
    public void setTempBoundary(double low, double high, double fever){
        // Values are not checked against each other and are compared with arm temperatures in the
        // current unit, offset included.
        _acceptLow = low;
        _acceptHigh = high;
        _feverThreshold = fever;
    }

    /**
     * read temperature of a pixel point.
     * @param x pixel position x.
     * @param y pixel position y.
     * @return {@link TemperatureResult} containing information of this point.
     * see {@link TemperatureResult}
     */
    public TemperatureResult readTemperatureAtPoint(int x, int y){
        TemperatureResult result;
        // Throws NullPointerException before onStart or after onStop, or before the camera links;
        // the lock is released either way. It keeps process() from replacing frame data mid-read.
        _magDev.lock();
        try {
            result = getTemperatureAtPoint(x, y);
        } finally {
            _magDev.unlock();
        }
        return result;
    }

    /**
     * read temperature in the rect.
     * @param rect the rect
     * @return {@link TemperatureResult} containing information of this point.
     * see {@link TemperatureResult}
     */
    public TemperatureResult readTemperatureInRect(Rect rect){
        TemperatureResult result;
        _magDev.lock();
        result = getTemperatureInRect(rect);
        _magDev.unlock();
        return result;
    }


    /**
     * Completes a link that startMag saw as pending: 1 linked, -1 failed, -2 detached, which stops
     * both devices and the receiver.
     */
    private MagDevice.ILinkCallback linkCallback = new MagDevice.ILinkCallback() {
        @Override
        public void linkResult(int result) {
            if (result == 1)
            {
                _playMag();
            }
            else if(result == -1)
            {
                Log.d(TAG,"CONN_FAIL");
            }
            else if(result == -2)
            {
                Log.d(TAG,"CONN_DETACHED");
                onStop();
            }
        }
    };

    /**
     * Only wakes ProcessThread. The flag is set under the lock so a frame arriving during
     * process() is not lost; several such frames merge into one.
     */
    private MagDevice.INewFrameCallback newFrameCallback = new MagDevice.INewFrameCallback() {
        @Override
        public void newFrame(int cameraState, int streamType) {
            if (!_isRunning) return;
            _irlock.lock();
            _isSignaled = true;
            _condition.signal();
            _irlock.unlock();
        }
    };

    /**
     * register receiver and connect to inner device.<br>
     * should call it on Acitivty.onResume() or Activity.onStart()
     */
    public void onStart(){
        // Receiver first so attach events after start are seen. Each device start is attempted
        // even if the other fails.
        registerReceiver();
        startMag();
        startTCM();
    }

    /**
     * unregister receiver and disconnect inner device.<br>
     * should call it on Acitivty.onPause() or Activity.onStop()
     */
    public void onStop(){
        // Stopping the camera joins ProcessThread before the device reference is dropped.
        stopMag();
        stopTCM();
        unregisterReceiver();
    }

    boolean isTCMOpen = false;
    boolean isMagOpen = false;
    /**
     * is the ThermalController work on this device?
     * @return  <ul>
     *             <li>{@code true} if work well, </li>
     *             <li>{@code false}, otherwise.</li>
     *          </ul>
     */
    public boolean isWorking()
    {
        // TCM state is re-read from the device; camera state is only the flag kept by _playMag and
        // stopMag.
        if (_tcmDev == null)
            isTCMOpen = false;
        else
        {
            isTCMOpen = _tcmDev.isOpen();
        }

        Log.d(TAG,"TCM:" + isTCMOpen + "   IR:"+isMagOpen);
        return isTCMOpen && isMagOpen;
    }

    TCMDev _tcmDev = null;
    int _lastDistance = -1;
    long _lastValidDistanceTime = -1;
    /**
     * -1 makes both elapsed-time checks pass, so the first invalid reading can trigger FFC at
     * once.
     */
    long _lastTriggerTime = -1;
    ITCMProximityEventListener _proximityEventListener = new ITCMProximityEventListener() {
        @Override
        public void onDistance(int mm) {
            // Stored even when no delegate is set.
            _lastDistance = mm;
            if (_newDistanceDelegate != null) {
                // Negative means no valid distance; it is passed through unconverted, so it stays
                // negative in either unit.
                if (mm < 0) {
                    _newDistanceDelegate.onDistance(mm);
                    long curTime = System.currentTimeMillis();
                    // no valid distance for a while: run FFC at most once per minute
                    if (curTime - _lastTriggerTime > 1000 * 60
                            && curTime - _lastValidDistanceTime > 1000 * 5) {
                        trigger();
                    }
                } else {
                    _lastValidDistanceTime = System.currentTimeMillis();
                    if (_unitMode == ThermalConst.Thermal_Unit_Metric)
                        _newDistanceDelegate.onDistance(mm);
                    else
                        _newDistanceDelegate.onDistance(mm * (1.f / 25.4f));
                }
            }

            Log.i(TAG, "onDistance:"+mm);
        }
    };

    private void startTCM()
    {
        // A second call while a device is held does nothing and keeps the existing listener.
        if (_tcmDev == null)
        {
            _tcmDev = new TCMDev(_context);
            _tcmDev.open();
            getTCMService().getProximityDevice().setProximityEventListener(_proximityEventListener);
            isTCMOpen = _tcmDev.isOpen();
        }
    }

    private void stopTCM()
    {
        if (_tcmDev != null)
        {
            _tcmDev.close();
            // Dropping the reference makes the next startTCM open a new device and re-register the
            // listener.
            _tcmDev = null;
        }
        isTCMOpen = false;
    }

    /**
     * Throws NullPointerException when no TCM device is held, so update calls need onStart first.
     */
    private EloTCMUpdaterDevice getUpdater(){
        return getTCMService().getTCMUpdater();
    }

    /**
     * Rotate the IR camera along vertical direction.
     * @param perStep   The degree value to rotate.
     */
    public void rotate(int perStep)
    {
        Log.d(TAG, "rotate:" + perStep);
        // Any failure, including no TCM device, is printed and swallowed, so the call just does
        // nothing.
        try {
            getTCMService().getMotorDevice().rotate(perStep);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sweep every 500 ms: 10 steps of +10, 10 of -10, then 4 of +10 (net +40); the 25th tick, at
     * 12 s, cancels the timer.
     */
    class TryFindingTask extends TimerTask {

        private final static int TRYFINDING_INTERVAL = 500;
        private final static int TASK_STEP1 = 10;
        private final static int TASK_STEP2 = 10;
        private final static int TASK_STEP3 = 4;

        private final static int TASK_ROTATE_VALUE1 = 10;
        private final static int TASK_ROTATE_VALUE2 = -10;
        private final static int TASK_ROTATE_VALUE3 = 10;

        private int _index = 0;
        @Override
        public void run() {
            if (_index >= TASK_STEP1 + TASK_STEP2 + TASK_STEP3){
                stopTryFinding();
            }
            else if (_index >= TASK_STEP1 + TASK_STEP2){
                rotate(TASK_ROTATE_VALUE3);
                _index ++;
            }
            else if (_index >= TASK_STEP1){
                rotate(TASK_ROTATE_VALUE2);
                _index ++;
            }
            else{
                rotate(TASK_ROTATE_VALUE1);
                _index ++;
            }

            System.out.println("Hello Timer!");
        }
    }

    private Timer _findTimer = null;

    private void startTryFinding(){
        // Only one sweep at a time; a second start during a sweep is ignored.
        if (_findTimer != null)
            return;
        _findTimer = new Timer();
        TryFindingTask tryFindingTask = new TryFindingTask();

        _findTimer.schedule(tryFindingTask, 0, TryFindingTask.TRYFINDING_INTERVAL);
    }

    private void stopTryFinding(){
        if (_findTimer != null){
            _findTimer.cancel();
            // Clearing lets a later start begin a fresh sweep from index 0.
            _findTimer = null;
        }
    }

    /**
     * Returns null when TCM is not started; callers dereference the result.
     */
    private TCMService getTCMService(){
        if (_tcmDev != null)
            return _tcmDev.getService();
        return null;
    }

    /*---------------------------------Mag Dev------------------------------------------------*/
    private void startMag()
    {
        // A device already held is stopped first. A new device object is created even when no
        // camera is found, leaving _magDev set but unlinked.
        stopMag();
        _magDev = new MagDevice();
        ArrayList<EnumInfo> devices = new ArrayList<EnumInfo>();
        // 33596 is 0x833C, the same vendor id isMagDev accepts; only the first match is linked.
        MagDevice.getDevices(_context,33596,1,devices);
        if(devices.isEmpty())
        {
            return;
        }

        int r = _magDev.linkCamera(_context,devices.get(0).id,linkCallback);
        // 0 means pending; the outcome then arrives in linkCallback.
        if( r == -1)
        {
            Log.d(TAG,"CONN_FAIL");
            return;
        }
        else if(r == 0)
        {
            Log.d(TAG,"CONN_PENDING");
            return;
        }
        else if(r == 1)
        {
            _playMag();
        }
    }

    /**
     * Stop processing and join the thread before unlinking, so process() never runs against a
     * dropped device.
     */
    private void stopMag()
    {
        if (_magDev == null) return;

        if(_magDev.isProcessingImage())
        {
            _magDev.stopProcessImage();
            stopThread();
        }
        if(_magDev.isLinked())
        {
            _magDev.dislinkCamera();
        }
        _magDev = null;
        isMagOpen = false;
    }

    /**
     * The thread and isMagOpen start only if processing started; otherwise the camera is unlinked
     * and isMagOpen is left unchanged.
     */
    private void _playMag()
    {
        _magDev.setColorPalette(2);

        if(_magDev.startProcessImage(newFrameCallback, 0, 0))//start play and register new frame callback
        {
            startThread();
            isMagOpen = true;
        }
        else
            _magDev.dislinkCamera();
    }


    /*-------------------------------Mag thread---------------------------------------------*/
    private volatile boolean _isRunning = false;

    /**
     * Guarded by _irlock; keeps a signal sent before await from being lost.
     */
    private volatile boolean _isSignaled = false;

    private ReentrantLock _irlock;
    private Condition _condition;

    private ProcessThread _processThread = null;
    private StatisticInfo _statisticInfo;
    private CameraInfo _cameraInfo;
    private CorrectionPara _correctionPara;
    private String _cameraSerial = "";

    /**
     * Frame size used to map normalised coordinates and flat pixel indices.
     */
    private final static int IR_WIDTH = 160;
    private final static int IR_HEIGHT = 120;

    /**
     * Holds an emissivity set before the camera links; startThread applies it.
     */
    private float _targetEmissivity = 0.98f;

    private void startThread()
    {
        if(_isRunning)
        {
            return;
        }
        // Lock and condition exist before _isRunning becomes true, so newFrameCallback never sees
        // them null.
        _processThread = new ProcessThread();
        _irlock = new ReentrantLock();
        _condition = _irlock.newCondition();

        _statisticInfo = new StatisticInfo();
        _cameraInfo = new CameraInfo();
        _magDev.getCameraInfo(_cameraInfo);
        _cameraSerial = _cameraInfo.name;

        _correctionPara = new CorrectionPara();
        // Read-modify-write keeps the device's other correction values and overrides only
        // distance, emissivity and fExtrapara2.
        _magDev.getFixPara(_correctionPara);
        _correctionPara.fDistance = 0.65f;
        _correctionPara.fEmissivity = _targetEmissivity;
        _correctionPara.fExtrapara2 = 0;
        _magDev.setFixPara(_correctionPara);
        _magDev.setImageTransform(1,2);
        // Set last, after all state is ready; the stale signal is cleared before the thread
        // starts.
        _isRunning = true;
        _isSignaled = false;
        _processThread.start();
    }

    private void stopThread()
    {
        if( !_isRunning )
        {
            return;
        }

        // Cleared before signalling so the woken thread sees it and exits instead of processing.
        _isRunning = false;

        _irlock.lock();
        _isSignaled = true;
        _condition.signal();
        _irlock.unlock();

        try
        {
            _processThread.join();

        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            return;
        }
        finally {
            // Runs even when the join is interrupted, so the reference is dropped while the thread
            // may still be running.
            _processThread = null;
        }
    }

    private class ProcessThread extends Thread {
        ProcessThread()
        {
            setName("ProcessThread");
        }
        public void run() {
            try{
                // A frame signalled during this sleep is still seen, because the flag stays set.
                sleep(1000);
            }catch (Exception e){}

            while(_isRunning)
            {
                try
                {
                    _irlock.lock();
                    // The loop guards against spurious wakeups and signals sent before await.
                    while (!_isSignaled)
                        _condition.await();
                    _isSignaled = false;
                }
                catch (InterruptedException e) {
                }
                finally {
                    _irlock.unlock();
                }

                // stopThread also sets the signal, so the running flag must be re-checked here.
                if(!_isRunning)
                    break;

                process();
            }
        }
    }

    /**
     * get the temperature of the Infrared camera itself .<br>
     * Notice: 1) can only be got after <br>ThermalController.onStart() ;<br>
     * 2) Infrared camera image and the temperature are got asynchronously.
     * @return the temperature of the Infrared camera
     */
    public double getInnerIRCameraTemp() {
        // Inner temperature is in thousandths of a degree Celsius: 36500 gives 36.5 °C or 97.7 °F.
        // The offset is not applied; it is 0 before the first frame.
        double tempRaw = _innerTemp * 0.001;
        if(_unitMode == ThermalConst.Thermal_Unit_US)
            tempRaw = tempRaw * 1.8 + 32;
        return tempRaw;
    }

    int _innerTemp = 0;
    /**
     * 160 * 120 = 19200 values, overwritten on every frame under the device lock.
     */
    int[] allTempData = new int[IR_WIDTH*IR_HEIGHT];
    private int[] getAllTempData(){//contains 160x120 values
        return allTempData;
    }

    private int count = 0;
    private void process()
    {
        // Everything is copied under one lock hold; the delegate runs after unlocking so a slow
        // delegate cannot block temperature reads.
        _magDev.lock();
        _magDev.getTemperatureData(allTempData,true,true);
        Bitmap oldbmp = _magDev.getOutputImage();
        _magDev.getFrameStatisticInfo(_statisticInfo);
        _magDev.getCameraInfo(_cameraInfo);
        _cameraSerial = _cameraInfo.name;
        _innerTemp = _magDev.getCurrentCameraInnerTemperature();
        _magDev.unlock();
        if (_newFrameDelegate != null) _newFrameDelegate.onIRFrame(oldbmp);
    }

    /**
     * Maps normalised faces to IR pixels: left 0.25 becomes column 40, top 0.5 row 60. One result
     * per face, in order; takes no device lock.
     */
    private ArrayList<TemperatureResult> getFaceResults(List<RectF> faces){
        ArrayList<TemperatureResult> results = new ArrayList<>();
        for (int i = 0; i < faces.size(); ++i){
            RectF rectF = faces.get(i); //RectF(left, top, right, bottom), 左上角、右下角点坐标
            Rect irRect = new Rect(Math.round(rectF.left*IR_WIDTH), Math.round(rectF.top*IR_HEIGHT), Math.round(rectF.right*IR_WIDTH), Math.round(rectF.bottom*IR_HEIGHT));
            TemperatureResult result = getTemperatureInRect(irRect);
            results.add(result);
        }

        return results;
    }

    /**
     * This interface can be used to set the emissivity when we use the inner IR camera to calculate the temperature.
     * @param ems emissivity
     */
    public void setEmissivity(double ems)
    {
        // Before the correction parameters exist, the value is only stored and applied when the
        // thread starts.
        if (_correctionPara == null || _magDev == null)
        {
            _targetEmissivity = (float)ems;
            return;
        }

        _correctionPara.fEmissivity = (float) ems;
        _magDev.setFixPara(_correctionPara);
    }

    /**
     * trigger a Flat Field Correction(FFC).
     */
    public void trigger()
    {
        if (_magDev != null)
        {
            _magDev.triggrtFFC();
        }
        // Recorded even without a camera, which postpones the automatic FFC by another minute.
        _lastTriggerTime = System.currentTimeMillis();
    }

    /**
     * get the serial for Infrared camera.
     * @return the serial for Infrared camera.
     */
    public String getIRSerial()
    {
        return _cameraSerial;
    }

    /**
     * Returns the point result at the hottest pixel, not a rectangle average. It takes no lock
     * itself and clamps the caller's Rect in place, rows only.
     */
    public TemperatureResult getTemperatureInRect(Rect rect){
        int[] info = new int[5];

        if(rect.top < 0)
            rect.top = 0;
        if(rect.bottom >= IR_HEIGHT)
            rect.bottom = IR_HEIGHT - 1;

        try{
            // Rows are flipped for the device: with bmpHeight 120, rows 10..50 are queried as
            // 69..109.
            boolean isSuccess = _magDev.getRectTemperatureInfo(rect.left, _cameraInfo.bmpHeight-1-rect.bottom, rect.right, _cameraInfo.bmpHeight-1-rect.top, info);
            if (isSuccess){
                int orgMaxTemp = info[1];
                int posMax = info[4];
                _magDev.fixTemperature(orgMaxTemp,_correctionPara.fEmissivity,posMax);
                // Flat index to pixel: 1930 gives y 12 and x 10; y is flipped back because
                // getTemperatureAtPoint flips it again.
                int y = posMax / IR_WIDTH;
                int x = posMax - y * IR_WIDTH;

                return getTemperatureAtPoint(x, IR_HEIGHT-1-y);
            }
        }
        catch (Exception e){

        }
        return createIllegalResult();
    }

    private TemperatureResult createIllegalResult(){
        return new TemperatureResult(ThermalConst.Thermal_Invalid_Temp,
                ThermalConst.Thermal_Invalid_Temp,new PointF(-1, -1),
                _unitMode, ThermalConst.Thermal_Judgement_Illegal_Temp);
    }

    /**
     * Inputs are thousandths of a degree Celsius: 36800 gives 36.8 °C or 98.24 °F, then the offset
     * is added.
     */
    private TemperatureResult createLegalResult(int x, int y, int fixTemp, int armTemp){
        double tempRaw = fixTemp * 0.001;
        double tempArm = armTemp * 0.001;
        if(_unitMode == ThermalConst.Thermal_Unit_US)
        {
            tempRaw = tempRaw * 1.8 + 32;
            tempArm = tempArm * 1.8 + 32;
        }

        tempRaw += _tempOffset;
        tempArm += _tempOffset;

        int judgement = ThermalConst.Thermal_Judgement_Normal;

        // The boundary test comes first with strict comparisons, so high itself is in range and a
        // value above high is Beyond_Boundary even at fever.
        if (tempArm > _acceptHigh || tempArm < _acceptLow)
            judgement = ThermalConst.Thermal_Judgement_Beyond_Boundary;
        else if(tempArm >= _feverThreshold)
            judgement = ThermalConst.Thermal_Judgement_Fever;
        else
            judgement = ThermalConst.Thermal_Judgement_Normal;

        return new TemperatureResult(tempRaw, tempArm,
                new PointF(x*1.0f/IR_WIDTH, y*1.0f/IR_HEIGHT), _unitMode, judgement);
    }

    /**
     * y is top-origin on input and flipped to the device's bottom-origin row: 0 becomes 119.
     * Out-of-frame points give the illegal result.
     */
    private TemperatureResult getTemperatureAtPoint(int x, int y){
        Point pt = new Point(x,y);
        y = IR_HEIGHT - 1 - y;
        if (0 <= x && x < IR_WIDTH && 0 <= y && y < IR_HEIGHT ){
            int probeTemp = _magDev.getTemperatureProbe(x,y,3);
            int fixTemp = _magDev.fixTemperature(probeTemp,_correctionPara.fEmissivity,x,y);
            // The 3x3 arm window is clipped at edges: x 0 gives columns 0..1.
            int x0 = Math.max(x - 1, 0);
            int x1 = Math.min(x + 1, IR_WIDTH - 1);
            int y0 = Math.max(y - 1, 0);
            int y1 = Math.min(y + 1, IR_HEIGHT - 1);
            int arm = _magDev.estimateUnderArmTempFromForeheadRect(x0, y0, x1, y1);
            // pt.y keeps the caller's top-origin row for the reported point.
            return createLegalResult(x, pt.y, fixTemp, arm);
        }
        return createIllegalResult();
    }


    public int getSDKVersion(){
        return 0x00002711;
    }

    IUpdateCallback updateCallback = null;
    /**
     * Last progress seen, so a failure reports where the update stopped.
     */
    int lastPerc = 0;
    IEloTCMUpdaterServiceInterface updaterServiceInterface = new IEloTCMUpdaterServiceInterface() {
        @Override
        public void onUpdateStart() {
            if (updateCallback != null) {
                // Start is reported as 1 rather than 0.
                lastPerc = 1;
                updateCallback.onUpdate(true, lastPerc);
            }
        }

        @Override
        public void onUpdateProgress(int perc) {
            // Events arriving while no callback is set are dropped.
            if (updateCallback != null) {
                lastPerc = perc;
                updateCallback.onUpdate(true, lastPerc);
            }
        }

        @Override
        public void onUpdateComplete(boolean isSuccess, String detail) {
            if (updateCallback != null) {
                if (isSuccess) {
                    // Success always reports 100, whatever progress was last seen.
                    updateCallback.onUpdate(true, 100);
                } else {
                    updateCallback.onUpdate(false, lastPerc);
                }
            }
        }
    };

    /**
     * get the version of Infrared camera module.
     * @return the version of Infrared camera module.
     */
    public String getTCMVersion(){
        return getUpdater().getTCMVersion();
    }

    /**
     * set the firmware data for update Infrared camera module.
     * @param data the firmware data for update Infrared camera module.
     * Notice: Infrared camera module must be available before this. See
     * {@link #isWorking()}
     * see {@link #onStart()}.
     */
    public void setFirmwareData(final byte[] data){
        getUpdater().setFirmwareData(data);
    }

    /**
     * set the callback for update Infrared camera module.
     * @param target the callback for update.
     * Notice: Infrared camera module must be available before this. See
     * {@link #isWorking()}
     * see {@link #onStart()}.
     */
    public void setUpdateCallback(IUpdateCallback target) {
        // Stored before the listener is attached, so the first events already reach the target.
        updateCallback = target;
        getUpdater().setTCMUpdateEventListener(updaterServiceInterface);
    }

    /**
     * Update the Infrared camera module with the target firmware.
     * Notice: Put it before {@link #onStop()}.
     */
    public void startUpdate(){
        getUpdater().startUpdate();
    }
}
