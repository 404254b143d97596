/*
 * Downloads a requested time range of logged readings from a Bluetooth device inside an
 * IntentService worker, and reports progress and completion through local broadcasts.
 * onHandleIntent checks the intent extras, then collectLogs writes the range start as the device's
 * last-transferred time and blocks on the service monitor while Running stays true. The rest runs
 * as a callback chain on other threads: after that write comes a pause, then a read of the
 * logs-available characteristic, then logged-data indications are enabled, then checks repeat on
 * the main looper until logging is active. Each logged sample is either saved under the dataset
 * name or, once it is past the range end, ends the run. stopLogCollection resets the shared fields
 * and wakes the worker.
 */
package com.renbetor.apogeeconnect.device;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Log Collection Service
 */
public class LogCollectorService extends IntentService {

    /**
     * Action and extra-key names for LocalBroadcastManager intents; the progress intent carries a
     * double fraction of the range, and the finished intent carries the dataset name.
     */
    public static final String ACTION_LOG_COLLECTION_PROGRESS_CALLBACK = "log collection progress callback";
    public static final String LOG_COLLECTION_PROGRESS_KEY = "log collection progress key";
    public static final String ACTION_LOG_COLLECTION_FINISHED_CALLBACK = "log collection finished callback";
    public static final String LOG_COLLECTION_DATASET_NAME_KEY = "log collection dataset name key";
    private static final String LOG_COLLECTOR_DEBUG_TAG = "Log Collection Service";
    /**
     * Static flag shared with the waiting worker: collectLogs sets it, stopLogCollection clears
     * it, and the wait loop in collectLogs ends only once it is false.
     */
    public static Boolean Running = false;
    private String mDatasetName;
    /**
     * Last-transferred time put back on the device when collection ends: the larger of the
     * device's stored value and the range end.
     */
    private long mLastCollectedTimestamp;
    private long mEndTimestamp;
    private long mStartTimestamp;
    private BluetoothDevice mDevice;
    private DeviceSdkManager sdkManager;
    private Boolean hasStartedIndications = false;
    /**
     * Counts re-enable attempts made by runAfterNotificationsEnabled; collectLogs resets it for
     * each run.
     */
    private int numberOfStartLoggingAttempts = 0;
    /** Runs the start-logging check and its retries on the main looper, which keeps looping. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable runAfterLastTimestampTransferred = new Runnable() {
        @Override
        public void run() {
            try {
                // Waits 4 seconds on the callback's thread after the last-transferred write. The
                // single-run callback is registered before the read is issued, so it is in place
                // when the read completes.
                Thread.sleep(4000);
                sdkManager.addSingleRunCallback(mDevice, DeviceUtils.LOGS_AVAILABLE_CHARACTERISTIC,
                        runAfterLogsAvailableRead);
                sdkManager.readLogsAvailable(mDevice);
            } catch (InterruptedException e) {
                Log.e(LOG_COLLECTOR_DEBUG_TAG, e.toString());
                e.printStackTrace();
            }
        }
    };

    private Runnable runAfterLogsAvailableRead = new Runnable() {
        @Override
        public void run() {
            sdkManager.enableLoggedDataIndications(mDevice, true);
            // This callback's thread ends after it, so the check runs on the main looper.
            mHandler.postDelayed(runAfterNotificationsEnabled, 2000);
        }
    };

    private Runnable runAfterNotificationsEnabled = new Runnable() {
        @Override
        public void run() {
            // Each check that finds logging inactive adds one and reposts, so checks run with
            // counts 0 through 10. The eleventh re-enable takes the count to 11, and the next
            // check stops collection, so there are at most 12 checks over about 24 seconds. Once
            // logging is active, nothing is reposted and the chain ends.
            if (numberOfStartLoggingAttempts > 10) {
                stopLogCollection(mDevice);
            } else {
                if (!sdkManager.getLoggingActive(mDevice)) {
                    numberOfStartLoggingAttempts++;
                    sdkManager.enableLoggedDataIndications(mDevice, true);
                    mHandler.postDelayed(runAfterNotificationsEnabled, 2000);
                }
            }
        }
    };

    private DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onDeviceConnected(BluetoothDevice device, int status) {

        }

        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice device) {

        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, int status) {
            // A disconnect at any stage ends collection and releases the waiting worker.
            stopLogCollection(device);
        }

        @Override
        public void onLiveDataChanged(BluetoothDevice device, double[] data) {

        }

        @Override
        public void onLoggedDataChanged(BluetoothDevice device, double[] data, int timestamp) {
            // Fraction of the range reached, e.g. start 1000, end 2000 and timestamp 1500 give
            // 0.5. It is broadcast for every sample, the final one included. If start equals end,
            // the double division gives infinity or NaN, not an exception.
            long endTimestamp = mEndTimestamp;
            long expectedRange = mEndTimestamp - mStartTimestamp;
            long unixTimestampFromData = timestamp;
            double percentageThroughDownload = (double)(unixTimestampFromData-mStartTimestamp) / expectedRange;
            Intent intent = new Intent(ACTION_LOG_COLLECTION_PROGRESS_CALLBACK);
            intent.putExtra(LOG_COLLECTION_PROGRESS_KEY,
                    percentageThroughDownload);

            LocalBroadcastManager broadcaster = LocalBroadcastManager
                    .getInstance(getApplicationContext());
            broadcaster.sendBroadcast(intent);

            // A timestamp past the range end, or -1, ends collection; any other sample is saved
            // under the current dataset name.
            if (timestamp > endTimestamp || timestamp == -1) {
                Log.d(LOG_COLLECTOR_DEBUG_TAG, "Halting Log Collection from callback with timestamp: "
                        + timestamp);
                // Restores the last-transferred time saved before the range start was written,
                // before stopLogCollection may disconnect the device.
                sdkManager.setLastTimeTransferred(device, (int) mLastCollectedTimestamp);
                stopLogCollection(device);
            } else {

                sdkManager.dataLogIndicationCallback(mDatasetName, timestamp, data, device);
            }
        }

        @Override
        public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel) {

        }
    };

    public LogCollectorService() {
        super("LogCollectorService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // An intent with no extras is ignored. Each missing extra falls back to null, an empty
        // string or 0, which is then rejected with a log entry.
        if (workIntent.getExtras() != null) {
            BluetoothDevice device = workIntent.getExtras().getParcelable("EXTRA_DEVICE");
            String datasetName = workIntent.getExtras().getString("EXTRA_DATA_FILE_NAME", "");
            long startTimestamp = workIntent.getExtras().getLong("extra_log_start_timestamp", 0L);
            long endTimestamp = workIntent.getExtras().getLong("extra_log_end_timestamp", 0L);

            if(device == null) {
                Log.e(LOG_COLLECTOR_DEBUG_TAG, "Log collector service was started without a bluetooth device");
                return;
            }
            if(datasetName.equals("")) {
                Log.e(LOG_COLLECTOR_DEBUG_TAG, "Log collector service was started without a dataset name");
                return;
            }
            if(startTimestamp == 0L){
                Log.e(LOG_COLLECTOR_DEBUG_TAG, "Log collector service was started without a starting timestamp");
                return;
            }
            if(endTimestamp == 0L){
                Log.e(LOG_COLLECTOR_DEBUG_TAG, "Log collector service was started without an ending timestamp");
                return;
            }

            // collectLogs blocks until collection stops, so this log line and the next queued
            // intent wait for it.
            collectLogs(device, datasetName, startTimestamp, endTimestamp);
            Log.d(LOG_COLLECTOR_DEBUG_TAG, "Work finished, ready for the next intent.");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance and used by every callback below.
        sdkManager = DeviceSdkManager.getInstance(getApplicationContext());
    }

    /**
     * Collect the Logs
     * @param device the device to collect logs from.
     * @param datasetName file name.
     * @param startTimestamp the lower bound of the requested range.
     * @param endTimestamp the upper bound of the requested range.
     */
    private void collectLogs(BluetoothDevice device, String datasetName, long startTimestamp, long endTimestamp) {
        // The listener and runnables read these fields on other threads, so they are set before
        // the listener is registered and the first device write goes out.
        mDatasetName = datasetName;
        mDevice = device;
        mEndTimestamp = endTimestamp;
        mStartTimestamp = startTimestamp;
        Running = true;
        numberOfStartLoggingAttempts = 0;

        Log.d(LOG_COLLECTOR_DEBUG_TAG, "Starting Log Collection.");

        // For example, a stored value of 5000 with range end 4000 gives 5000, and a stored value
        // of 3000 gives 4000.
        mLastCollectedTimestamp = Math.max(sdkManager.getLastTimeTransferred(device), endTimestamp);

        DeviceListenerHelper.registerDeviceListener(this, mDeviceListener);

        // The start timestamp is narrowed to int, as in the restore in onLoggedDataChanged. The
        // runnable passed here begins the chain that enables indications.
        sdkManager.setLastTimeTransferred(device, (int) startTimestamp, runAfterLastTimestampTransferred);

        try {
            synchronized (this) {
                // Blocks the worker thread so onHandleIntent does not return while the device
                // streams logs; stopLogCollection clears Running and shutdownRoutine's notifyAll
                // releases it, and the next queued intent runs only after that. A stop that came
                // first, or a spurious wakeup, is seen through Running.
                while (Running) {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait stops collection itself, so the listener is still unregistered
            // and the finished broadcast is still sent.
            Log.e(LOG_COLLECTOR_DEBUG_TAG, e.toString());
            e.printStackTrace();
            Log.d(LOG_COLLECTOR_DEBUG_TAG, "Halting Log Collection from error in waiting.");
            stopLogCollection(device);
        }

    }

    /**
     * Stop Log Collection
     * @param device the device to stop collection from.
     */
    private void stopLogCollection(BluetoothDevice device) {

        //notify the finishing of the download
        if(mDatasetName != null) {
            // Sent only while a dataset name is set. The name is cleared below, so a second stop
            // in the same run does not broadcast again.
            Intent intent = new Intent(ACTION_LOG_COLLECTION_FINISHED_CALLBACK);
            intent.putExtra(LOG_COLLECTION_DATASET_NAME_KEY,
                    mDatasetName);

            LocalBroadcastManager broadcaster = LocalBroadcastManager
                    .getInstance(getApplicationContext());
            broadcaster.sendBroadcast(intent);
        }

        hasStartedIndications = false;
        // Dropping the pending check keeps the retry chain from re-enabling indications after they
        // are turned off on the next line.
        mHandler.removeCallbacks(runAfterNotificationsEnabled);
        sdkManager.enableLoggedDataIndications(device, false);
        mDevice = null;
        mDatasetName = null;
        // Cleared before shutdownRoutine's notifyAll, so the woken worker reads false and leaves
        // its wait loop.
        Running = false;

        Log.d(LOG_COLLECTOR_DEBUG_TAG, "Halting Log Collection.");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The device is disconnected only when the screen is not interactive; otherwise the
        // connection is left open.
        if (!pm.isInteractive()) {
            sdkManager.disconnectFromDevice(device);
        }

        LogCollectorService.this.shutdownRoutine();
    }

    private void shutdownRoutine() {
        // After unregistering, later samples and disconnects no longer reach this run's listener.
        DeviceListenerHelper.unregisterDeviceListener(this, mDeviceListener);

        //notify the service thread to stop waiting
        synchronized (LogCollectorService.this) {
            LogCollectorService.this.notifyAll();
        }
    }

    public final String getDatasetName() {
        // Null before the first collection and after any stop.
        return mDatasetName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
