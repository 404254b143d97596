/*
 * Keeps one shared manager that answers per-device questions from two sources: a database handler
 * keyed by Bluetooth address, and the binder of a bound device service that holds the live
 * connections. bindService must run first; until the service connects, mBinder is null and every
 * connection-based call returns a default such as 0, false, null or an empty list. Getters for
 * serial, firmware and hardware version, sensor id, alias, start date, time till full, logging
 * settings, coefficients and collection rate return the live value when the device is connected
 * and the stored value otherwise. Setters that touch the device write both the database and the
 * device, but only while connected. Settings snapshots are built from those same getters and
 * restored through the setters.
 */
package com.renbetor.apogeeconnect.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.database.SettingsLogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuServiceController;

/**
 * Singleton class to manage access to service, database.
 * Wrapper for the Binder and Database Handler
 */
public class DeviceSdkManager {

    /**
     * Built on the first getInstance call and kept until clearInstance drops it; all callers share
     * it and so share the binder and the database handler.
     */
    private static DeviceSdkManager mInstance = null;

    /**
     * Taken from the Context passed to bindService, so that Context must implement
     * ServiceConnectionListener or the cast there throws ClassCastException.
     */
    private ServiceConnectionListener mServiceConnectionListener;

    /**
     * Fired once the service binder has been received, so callers know the connection-based
     * methods will now reach real connections.
     */
    public interface ServiceConnectionListener {
        void onServiceConnected();
    }

    /**
     * Only the Context from the very first call is used to build the DatabaseHandler; later calls
     * ignore their argument and return the existing instance.
     */
    public static DeviceSdkManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceSdkManager(context);
        }
        return mInstance;
    }

    /**
     * After this the next getInstance call builds a fresh manager with a new handler and a null
     * binder. It returns null so a caller can clear its own field in the same statement, e.g.
     * manager = DeviceSdkManager.clearInstance().
     */
    public static DeviceSdkManager clearInstance() {
        mInstance = null;
        return null;
    }

    /**
     * Only the database handler is created here; the binder arrives later, through
     * mServiceConnection.
     */
    private DeviceSdkManager(Context context) {
        mDatabaseHandler = new DatabaseHandler(context);
    }

    /**
     * Pure database lookups like this one work whether or not the device is connected or the
     * service is bound.
     */
    public boolean getAutoDump(String deviceAddress){
        return mDatabaseHandler.getAutoDump(deviceAddress);
    }

    public String getDarkThreshold(String deviceAddress){
        return mDatabaseHandler.getDarkThreshold(deviceAddress);
    }

    /**
     * Hands one logged record, with its dataset name, timestamp and values, to the database
     * handler to store under that device.
     */
    public void dataLogIndicationCallback(String datasetName, int timestamp, double[] values, BluetoothDevice device){
        mDatabaseHandler.dataLogIndicationCallback(datasetName, timestamp, values, device);
    }

    /**
     * Sorts the handler's list in place by ascending timestamp before returning it, so callers get
     * records oldest first whatever order the query gave.
     */
    public List<DatasetUtils.LogDataPoint> getDataset(BluetoothDevice device, String datasetName){
        List<DatasetUtils.LogDataPoint> data = mDatabaseHandler.getDataFromLog(device.getAddress(), datasetName);
        Collections.sort(data, new Comparator<DatasetUtils.LogDataPoint>() {
            @Override
            public int compare(DatasetUtils.LogDataPoint lhs, DatasetUtils.LogDataPoint rhs) {
                // The comparator turns the long difference into its sign instead of casting it to
                // int. A gap of 3,000,000,000 ms would wrap to a negative int and sort the later
                // point first.
                long diff = lhs.timestamp.getTime() - rhs.timestamp.getTime();
                if(diff > 0){
                    return 1;
                }else if(diff == 0){
                    return 0;
                }else{
                    return -1;
                }
            }
        });
        return data;
    }

    /**
     * Names come from the database for this device's address; no connection is needed.
     */
    public List<String> getDatasetNames(BluetoothDevice device){
        return mDatabaseHandler.getDatasetNames(device.getAddress());
    }

    /**
     * Removes the named dataset for this device's address through the database handler.
     */
    public void deleteDataset(BluetoothDevice device, String datasetName){
        mDatabaseHandler.removeDataset(device.getAddress(), datasetName);
    }

    public void setActiveDatasetName(BluetoothDevice device, String activeDatasetName){
        mDatabaseHandler.updateActiveDatasetName(device.getAddress(), activeDatasetName);
    }

    /**
     * A null device gets an empty string here, while most neighbouring database pass-throughs
     * would throw on device.getAddress().
     */
    public String getActiveDatasetName(BluetoothDevice device){
        if (device == null){
            return "";
        }else {
            return mDatabaseHandler.getActiveDatasetName(device.getAddress());
        }
    }

    public void setAutodumpDatasetName(BluetoothDevice device, String activeDatasetName){
        mDatabaseHandler.updateAutodumpDatasetName(device.getAddress(), activeDatasetName);
    }

    public String getAutodumpDatasetName(BluetoothDevice device){
        return mDatabaseHandler.getAutodumpDatasetName(device.getAddress());
    }

    /**
     * Keyed by the raw address string, so it can be called for a device that is not connected or
     * not even discovered.
     */
    public void setAutoDump(String deviceAddress, boolean autoDumpBool){
        mDatabaseHandler.updateAutoDump(deviceAddress, autoDumpBool);
    }

    /**
     * Reads one saved device record by address from the database.
     */
    public Device getSavedDevice(String address){
        return mDatabaseHandler.getSavedDevice(address);
    }

    /**
     * Lists every device the database has saved, connected or not.
     */
    public ArrayList<Device> getSavedDevices(){
        return mDatabaseHandler.getSavedDevices();
    }

    /**
     * True when the database already holds a record for this address; useful before insertDevice
     * to avoid adding the same address twice.
     */
    public boolean isExist(String deviceAddress){
        return mDatabaseHandler.isExist(deviceAddress);
    }

    public void removeDevice(String deviceAddress){
        mDatabaseHandler.removeDevice(deviceAddress);
    }

    public void insertDevice(String deviceAddress, String name){
        mDatabaseHandler.insertDevice(deviceAddress, name);
    }

    public void updateNotifyWhenFull(String deviceAddress, boolean shouldNotify){
        mDatabaseHandler.updateNotifyWhenFull(deviceAddress, shouldNotify);
    }

    public void updateDarkThreshold(String deviceAddress, String threshold){
        mDatabaseHandler.updateDarkThreshold(deviceAddress, threshold);
    }

    public boolean getNotifyWhenFull(String deviceAddress){
        return mDatabaseHandler.getNotifyWhenFull(deviceAddress);
    }


    /**
     * Created in the constructor and never replaced, so database calls work before the service is
     * bound.
     */
    private DatabaseHandler mDatabaseHandler;
    /**
     * Null until onServiceConnected runs and set back to null by onServiceDisconnected; every
     * connection-based method checks it before use.
     */
    private BaseDeviceService.BaseDeviceBinder mBinder;

    private static final String LOG_FILE_PREFERENCES = "log_file_preferences";

    /**
     * startService runs before bindService so the service exists and keeps running on its own. The
     * bind flags are 0, not BIND_AUTO_CREATE, so the bind only attaches to that already started
     * service. The listener is stored first because onServiceConnected calls it.
     */
    public void bindService(Context context, Class<? extends BaseDeviceService> deviceClass) {
        mServiceConnectionListener = (ServiceConnectionListener) context;
        Intent bindIntent = new Intent(context, deviceClass);
        context.startService(bindIntent);
        context.bindService(bindIntent, mServiceConnection, 0);
    }

    /**
     * Must get the same Context kind used to bind; the shared mServiceConnection object is what
     * Android matches on when unbinding.
     */
    public void unbindService(Context context) {
        context.unbindService(mServiceConnection);
    }

    /**
     * May return null before the service connects or after it disconnects; callers must check.
     */
    public BaseDeviceService.BaseDeviceBinder getDeviceBinder() {
        return mBinder;
    }

    /**
     * One connection object is shared by bind and unbind, which Android needs to match the two
     * calls.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the bound service returns a BaseDeviceBinder; any other binder
            // throws ClassCastException here.
            mBinder = (BaseDeviceService.BaseDeviceBinder) service;

            // The listener is told only when a real binder arrived, so it can call
            // connection-based methods right away.
            if (mBinder != null) {
                mServiceConnectionListener.onServiceConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v("APOGEE_MICROCACHE", "unbound");
            // Clearing the binder makes the connection-based methods fall back to their defaults
            // or stored values instead of using a dead binder.
            mBinder = null;
        }
    };

    /**
     * Reuses the service start intent to pass the device under the "EXTRA_DEVICE" key; the service
     * must read that exact key. BluetoothDevice is Parcelable, so it can travel as an extra.
     */
    public void connectToDevice(Context context, BluetoothDevice device, Class<? extends BaseDeviceService> deviceClass){
        Intent connectIntent = new Intent(context, deviceClass);
        connectIntent.putExtra( "EXTRA_DEVICE", device );
        context.startService(connectIntent);
    }

    /**
     * Does nothing when the service is not bound, since then there are no connections to close.
     */
    public void disconnectFromAllDevices(){
        if (mBinder != null) {
            mBinder.disconnectFromAllDevices();
        }
    }

    /**
     * Leaves connected any device whose logged-data notifications are enabled, so an ongoing log
     * transfer is not cut; all others are disconnected.
     */
    public void disconnectFromNonBusyDevices(){
        if(mBinder != null) {
            for (BluetoothDevice device : mBinder.getConnectedDevices()) {
                DeviceConnection connection = mBinder.getDeviceConnection(device);
                // A device listed as connected may still have no connection object, hence the null
                // check before reading its flags.
                if(connection != null && !connection.areLoggedDataNotificationsEnabled()) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Quietly does nothing if the service is unbound or this device has no connection object.
     */
    public void disconnectFromDevice(BluetoothDevice device) {
        if (mBinder != null) {
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * Starts false and only becomes the connection's own state when both the binder and a
     * connection object exist. Most connection-based methods below use it as their guard, so a
     * known but disconnected device is treated like an unknown one.
     */
    public boolean isConnected(BluetoothDevice device){
        boolean connected = false;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null){
                connected = connection.getConnectionState();
            }
        }

        return connected;
    }

    /**
     * Same guard pattern as isConnected, but does not require the connection to be connected; it
     * only reports the connection's discovery flag.
     */
    public boolean hasInitialServiceDiscoveryCompleted(BluetoothDevice device) {
        boolean discoveryCompleted = false;
        if (device != null && mBinder != null) {
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if (connection != null) {
                discoveryCompleted = connection.hasInitialServiceDiscoveryCompleted();
            }
        }

        return discoveryCompleted;
    }

    /**
     * A null device is ignored rather than passed on, so the current selection stays as it was.
     */
    public void setSelectedDevice(BluetoothDevice device){
        if(mBinder != null && device != null){
            mBinder.setSelectedDevice(device);
        }
    }

    /**
     * Null means either nothing is selected or the service is not bound.
     */
    public BluetoothDevice getSelectedDevice(){
        if(mBinder != null){
            return mBinder.getSelectedDevice();
        } else {
            return null;
        }
    }

    /**
     * Copies into a new list so callers may change it without touching the binder's collection,
     * and get an empty list when unbound.
     */
    public List<BluetoothDevice> getConnectedDevices(){
        List<BluetoothDevice> connectedDevices = new ArrayList<BluetoothDevice>();
        if(mBinder != null ){
            connectedDevices.addAll(mBinder.getConnectedDevices());
        }
        return connectedDevices;
    }

    /**
     * Unlike serial or firmware, the model has no stored fallback; it is null whenever the device
     * is not connected.
     */
    public String getModel(BluetoothDevice device){
        String model = null;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                model = connection.getModel();
            }
        }
        return model;
    }

    /**
     * Live serial when connected, otherwise the database copy for this address. The live value is
     * not written back here. Only a null device gives null.
     */
    public String getSerial(BluetoothDevice device){
        String serial = null;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getSerial();
            }
        }
        if(device != null) {
            serial = mDatabaseHandler.getSerialNumber(device.getAddress());
        }
        return serial;
    }

    /**
     * Same live-then-stored order as getSerial, for the firmware version string.
     */
    public String getFirmwareVersion(BluetoothDevice device){
        String fwVersion = null;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)) {
                return connection.getFirmwareVersion();
            }
        }
        if(device != null) {
            fwVersion = mDatabaseHandler.getFirmwareVersion(device.getAddress());
        }
        return fwVersion;
    }

    /**
     * Maps the firmware string to an int with three outcomes: null or "" gives -1, a numeric
     * string such as "12" gives 12, and a non-numeric one such as "1.2" gives 0 and logs the
     * error. Callers can thus tell "unknown" (-1) from "unparseable" (0).
     */
    public int getFirmwareVersionAsInt(BluetoothDevice device){
        int fwVersionInt = -1;
        String fwVersion = getFirmwareVersion(device);
        if(fwVersion != null && !fwVersion.equals("")){
            try {
                fwVersionInt = Integer.parseInt(fwVersion);
            } catch (NumberFormatException e) {
                fwVersionInt = 0;
                Log.e("FIRMWARE VERSION", "FIRMWARE VERSION IS NOT AN INTEGER: FW VERSION: " + fwVersion + " Exception: " + e.toString());
                e.printStackTrace();
            }
        }
        return fwVersionInt;
    }

    /**
     * Same live-then-stored order as getSerial, for the hardware version string.
     */
    public String getHardwareVersion(BluetoothDevice device){
        String hwVersion = null;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getHardwareVersion();
            }
        }
        if(device != null) {
            hwVersion = mDatabaseHandler.getHardwareVersion(device.getAddress());
        }
        return hwVersion;
    }

    /**
     * Returns four zeros unless connected, in which case the connection's own array is returned as
     * is.
     */
    public double[] getLiveData(BluetoothDevice device){
        double[] data = {0, 0, 0, 0};
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                data = connection.getLiveData();
            }
        }
        return data;
    }

    /**
     * The database and the device change together, and only while connected; on a disconnected
     * device this call changes nothing.
     */
    public void setSensorId(BluetoothDevice device, DeviceUtils.SENSOR_ID sensorId){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateSensorID(device.getAddress(), sensorId);
                connection.setSensorId(sensorId);
            }
        }
    }

    /**
     * NO_SENSOR_CHOSEN is returned only for a null device; a known but disconnected device gets
     * whatever the database holds for its address.
     */
    public DeviceUtils.SENSOR_ID getSensorId(BluetoothDevice device){
        DeviceUtils.SENSOR_ID sensorId = DeviceUtils.SENSOR_ID.NO_SENSOR_CHOSEN;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getSensorId();
            }
        }
        if(device != null) {
            return mDatabaseHandler.getSensorID(device.getAddress());
        }
        return sensorId;
    }

    /**
     * The one-shot callback is registered under the sensor id characteristic before the read is
     * issued, so it is in place when the read result arrives. If not connected, neither happens
     * and the callback never runs.
     */
    public void readSensorId(BluetoothDevice device, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.SENSOR_ID_CHARACTERISTIC);
                connection.readSensorId();
            }
        }
    }

    public void setDeviceAlias(BluetoothDevice device, String alias){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateAlias(device.getAddress(), alias);
                connection.setDeviceAlias(alias);
            }
        }
    }

    /**
     * A connected device whose live alias is still null falls through to the stored alias, as does
     * a disconnected one; only a null device yields the empty string.
     */
    public String getDeviceAlias(BluetoothDevice device){
        String alias = "";
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                if (connection.getDeviceAlias() != null){
                    return connection.getDeviceAlias();
                }
            }
        }
        if(device != null) {
            return mDatabaseHandler.getAlias(device.getAddress());
        }
        return alias;
    }

    /**
     * Writes the time straight to the device; nothing is stored in the database, so it is lost
     * when not connected.
     */
    public void setCurrentTime(BluetoothDevice device, int currentTime){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.setCurrentTime(currentTime);
            }
        }
    }

    /**
     * Asks the connection to advance its current time; no effect unless connected.
     */
    public void incrementCurrentTime(BluetoothDevice device) {
        if (device != null && mBinder != null) {
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if (connection != null && isConnected(device)) {
                connection.incrementCurrentTime();
            }
        }
    }

    /**
     * Fire-and-forget read; the result is picked up later through getCurrentTime.
     */
    public void readCurrentTime(BluetoothDevice device){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.readCurrentTime();
            }
        }
    }

    /**
     * Callback is registered under the current time characteristic before the read, so it fires
     * when that read completes.
     */
    public void readCurrentTime(BluetoothDevice device, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.CURRENT_TIME_CHARACTERISTIC);
                connection.readCurrentTime();
            }
        }
    }

    /**
     * 0 unless connected; there is no stored fallback for the device clock.
     */
    public int getCurrentTime(BluetoothDevice device){
        int currentTime = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                currentTime = connection.getCurrentTime();
            }
        }
        return currentTime;
    }

    /**
     * When connected, the live start date is first saved to the database and then returned, so a
     * later disconnected call returns this last seen value. The connection getter is called twice,
     * once to store and once to return.
     */
    public int getStartDate(BluetoothDevice device){
        int startDate = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateStartDate(device.getAddress(), connection.getStartDate());
                return connection.getStartDate();
            }
        }
        if(device != null) {
            startDate = mDatabaseHandler.getStartDate(device.getAddress());
        }
        return startDate;
    }

    /**
     * Starts a read of the start date; the value is cached in the database only once getStartDate
     * is called while connected.
     */
    public void readStartDate(BluetoothDevice device){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.readStartDate();
            }
        }

    }

    /**
     * Same as readStartDate but runs the callback once the start date characteristic has been
     * read.
     */
    public void readStartDate(BluetoothDevice device, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.START_DATE_CHARACTERISTIC);
                connection.readStartDate();
            }

        }
    }

    /**
     * Live value when connected, otherwise the stored value; 0 only for a null device.
     */
    public int getTimeTillFull(BluetoothDevice device){
        int timeTillFull = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getTimeTillFull();
            }
        }
        if(device != null) {
            timeTillFull = mDatabaseHandler.getTimeTillFull(device.getAddress());
        }

        return timeTillFull;
    }

    /**
     * Starts a read of the time-till-full value; no effect unless connected.
     */
    public void readTimeTillFull(BluetoothDevice device){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.readTimeTillFull();
            }
        }
    }

    /**
     * Callback is tied to the time-till-full characteristic and registered before the read.
     */
    public void readTimeTillFull(BluetoothDevice device, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.TIME_TILL_FULL_CHARACTERISTIC);
                connection.readTimeTillFull();
            }
        }
    }

    /**
     * Starts a read of the logs-available value; the result comes back through
     * getLogEntriesAvailable.
     */
    public void readLogsAvailable(BluetoothDevice device){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.readLogsAvailable();
            }
        }
    }

    /**
     * Callback is tied to the logs-available characteristic and registered before the read.
     */
    public void readLogsAvailable(BluetoothDevice device, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.LOGS_AVAILABLE_CHARACTERISTIC);
                connection.readLogsAvailable();
            }
        }
    }

    /**
     * 0 both when nothing is logged and when not connected; the two cases cannot be told apart
     * here.
     */
    public int getLogEntriesAvailable(BluetoothDevice device){
        int logEntriesAvailable = 0;
        if(device != null && mBinder != null) {
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if (connection != null && isConnected(device)) {
                logEntriesAvailable = connection.getLogsAvailable();
            }
        }

        return logEntriesAvailable;
    }

    /**
     * 0 unless connected; there is no stored fallback for the last time in the log.
     */
    public int getLastTimeInDeviceLog(BluetoothDevice device) {
        int lastTime = 0;
        if(device != null && mBinder != null) {
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if (connection != null && isConnected(device)) {
                lastTime = connection.getLastTimeInLog();
            }
        }

        return lastTime;
    }

    /**
     * 0 unless connected; there is no stored fallback for the total log count.
     */
    public int getTotalLogsOnDevice(BluetoothDevice device){
        int totalLogsOnDevice = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                totalLogsOnDevice = connection.getTotalLogsOnDevice();
            }
        }

        return totalLogsOnDevice;
    }

    /**
     * Writes the last transferred timestamp to the device only; nothing is stored locally.
     */
    public void setLastTimeTransferred(BluetoothDevice device, int lastTimeTransferred){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.setLastTimeStampTransferred(lastTimeTransferred);
            }
        }
    }

    /**
     * The write callback is tied to the last timestamp characteristic and registered before the
     * write, so it runs once that write completes.
     */
    public void setLastTimeTransferred(BluetoothDevice device, int lastTimeTransferred, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallbackForWrite(callback, DeviceUtils.LAST_TIMESTAMP_CHARACTERISTIC);
                connection.setLastTimeStampTransferred(lastTimeTransferred);
            }
        }
    }

    /**
     * Read straight from the connection; 0 unless connected.
     */
    public int getLastTimeTransferred(BluetoothDevice device){
        int lastTimeTransferred = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                lastTimeTransferred = connection.getLastTimeTransferred();
            }
        }

        return lastTimeTransferred;
    }

    /**
     * Stores the flag and sends the logging setting to the device only while connected; otherwise
     * neither changes.
     */
    public void setLoggingActive(BluetoothDevice device, boolean loggingActive){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateLoggingActive(device.getAddress(), loggingActive);
                connection.setLoggingSettings(loggingActive);
            }
        }
    }

    /**
     * Live flag when connected, stored flag when not; false only for a null device.
     */
    public boolean getLoggingActive(BluetoothDevice device){
        boolean isLoggingActive = false;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getLoggingActive();
            }
        }
        if(device != null) {
            return mDatabaseHandler.getLoggingActive(device.getAddress());
        }
        return isLoggingActive;
    }

    /**
     * Starts a read of the logging intervals; the values come back through getLoggingInterval and
     * getSamplingInterval.
     */
    public void readLoggingIntervals(BluetoothDevice device){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.readLoggingIntervals();
            }
        }
    }

    /**
     * Callback is registered under the logging intervals characteristic before the read starts.
     */
    public void readLoggingIntervals(BluetoothDevice device, Runnable callback){
        if(mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.LOGGING_INTERVALS_CHARACTERISTIC);
                connection.readLoggingIntervals();
            }
        }
    }

    /**
     * Both intervals are stored separately, then sent to the device in one write because they
     * share one characteristic.
     */
    public void setLoggingIntervals(BluetoothDevice device, int loggingInterval, int sampleInterval){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateLoggingInterval(device.getAddress(), loggingInterval);
                mDatabaseHandler.updateSamplingInterval(device.getAddress(), sampleInterval);
                connection.setLoggingIntervals(loggingInterval, sampleInterval);
            }
        }
    }

    /**
     * Registers the write callback before storing and writing, so it cannot miss the completion of
     * that write.
     */
    public void setLoggingIntervals(BluetoothDevice device, int loggingInterval, int sampleInterval, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallbackForWrite(callback, DeviceUtils.LOGGING_INTERVALS_CHARACTERISTIC);
                mDatabaseHandler.updateLoggingInterval(device.getAddress(), loggingInterval);
                mDatabaseHandler.updateSamplingInterval(device.getAddress(), sampleInterval);
                connection.setLoggingIntervals(loggingInterval, sampleInterval);
            }
        }
    }


    /**
     * Live interval when connected, stored interval otherwise; 0 only for a null device.
     */
    public int getLoggingInterval(BluetoothDevice device){
        int loggingInterval = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getLoggingInterval();
            }
        }
        if(device != null) {
            return mDatabaseHandler.getLoggingInterval(device.getAddress());
        }
        return loggingInterval;
    }

    /**
     * Same pattern as getLoggingInterval, for the sampling interval.
     */
    public int getSamplingInterval(BluetoothDevice device){
        int samplingInterval = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getSamplingInterval();
            }
        }
        if(device != null) {
            return mDatabaseHandler.getSamplingInterval(device.getAddress());
        }
        return samplingInterval;
    }

    /**
     * The database and the device get the same array, and only while connected.
     */
    public void setCoefficients(BluetoothDevice device, Float[] coefficients){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateCoefficients(device.getAddress(), coefficients);
                connection.setCoefficients(coefficients);
            }
        }
    }

    /**
     * Live coefficients when connected, stored ones otherwise; null only for a null device.
     */
    public Float[] getCoefficients(BluetoothDevice device){
        Float[] coefficients = null;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                return connection.getCoefficients();
            }
        }
        if(device != null) {
            return mDatabaseHandler.getCoefficients(device.getAddress());
        }
        return coefficients;
    }

    /**
     * Starts at 101 and keeps that value unless a connected device reports its level.
     */
    public int getBatteryLevel(BluetoothDevice device){
        int batteryLevel = 101;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                batteryLevel = connection.getBatteryLevel();
            }
        }
        return batteryLevel;
    }

    /**
     * Turns battery notifications on or off only for a connected device.
     */
    public void enableBatteryLevelNotifications(BluetoothDevice device, boolean enable){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.enableBatteryLevelNotifications(enable);
            }
        }
    }

    /**
     * Turns live data notifications on or off only for a connected device.
     */
    public void enableLiveDataNotifications(BluetoothDevice device, boolean enable){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.enableLiveDataNotifications(enable);
            }
        }
    }

    /**
     * Turns logged data indications on or off; disconnectFromNonBusyDevices checks this state to
     * decide whether to keep a device connected.
     */
    public void enableLoggedDataIndications(BluetoothDevice device, boolean enable){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.enableLoggedDataIndications(enable);
            }
        }
    }

    /**
     * Returns null unless connected; otherwise the connection starts the update with the given
     * firmware resource and returns its controller.
     */
    public DfuServiceController initiateDfu(BluetoothDevice device, Context context, int firmwareResource){
        DfuServiceController dfuServiceController = null;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                dfuServiceController = connection.initiateDfu(device, context, firmwareResource);
            }
        }
        return dfuServiceController;
    }

    /**
     * True only when the connected device's sensor type supports dark offset calibration and the
     * device also has the dark offset characteristic; either alone is not enough.
     */
    public boolean isDarkOffsetCalibrationAvailable(BluetoothDevice device){
        boolean available = false;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                if(connection.getSensorId().getDarkOffsetCalibrationSupported() && connection.hasDarkOffsetCharacteristic()){
                    available = true;
                }
            }
        }
        return available;
    }

    /**
     * Turns dark offset calibration on for a connected device; ignored otherwise.
     */
    public void enableDarkOffsetCalibration(BluetoothDevice device) {
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.enableDarkOffsetCalibration();
            }
        }
    }

    /**
     * Turns dark offset calibration off for a connected device; ignored otherwise.
     */
    public void disableDarkOffsetCalibration(BluetoothDevice device) {
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.disableDarkOffsetCalibration();
            }
        }
    }

    /**
     * Results go to the given listener; if not connected the calibration is not started and the
     * listener is never called.
     */
    public void startDarkOffsetCalibration(BluetoothDevice device, DarkOffsetInterface listener){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.initiateDarkOffsetCalibration(listener);
            }
        }
    }

    /**
     * 0 unless connected; there is no stored fallback for the dark offset.
     */
    public int getDarkOffsetCalibration(BluetoothDevice device){
        int darkOffset = 0;
        if(device != null && mBinder != null) {
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                darkOffset = connection.getDarkOffsetCalibration();
            }
        }
        return darkOffset;
    }

    /**
     * Stored only in the database, so this works while disconnected; a null device throws on
     * getAddress().
     */
    public void setWaterCorrection(BluetoothDevice device, boolean shouldCorrect){
        mDatabaseHandler.updateWaterCorrection(device.getAddress(), shouldCorrect);
    }

    public boolean getWaterCorrection(BluetoothDevice device){
        return mDatabaseHandler.getWaterCorrection(device.getAddress());
    }

    /**
     * Like water correction, a database-only setting that works offline.
     */
    public void setLightSourceCorrection(BluetoothDevice device, boolean shouldCorrect){
        mDatabaseHandler.updateLightSourceCorrection(device.getAddress(), shouldCorrect);
    }

    public boolean getLightSourceCorrection(BluetoothDevice device){
        return mDatabaseHandler.getLightSourceCorrection(device.getAddress());
    }

    /**
     * Sends the live averaging setting to a connected device; nothing is stored locally.
     */
    public void setLiveAverage(BluetoothDevice device, int liveAverage){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.setLiveAverage(liveAverage);
            }
        }
    }

    /**
     * False both when unsupported and when not connected.
     */
    public boolean liveAverageSupported(BluetoothDevice device){
        boolean supported = false;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                supported = connection.liveAverageSupported();
            }
        }
        return supported;
    }

    /**
     * 0 unless connected; there is no stored fallback for the live average.
     */
    public int getLiveAverage(BluetoothDevice device){
        int liveAverage = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                liveAverage = connection.getLiveAverage();
            }
        }
        return liveAverage;
    }

    /**
     * Starts a read of the collection rate; no effect unless connected.
     */
    public void readCollectionRate(BluetoothDevice device) {
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.readCollectionRate();
            }
        }
    }

    /**
     * Callback is registered under the collection rate characteristic before the read.
     */
    public void readCollectionRate(BluetoothDevice device, Runnable callback) {
        if(mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallback(callback, DeviceUtils.COLLECTION_RATE_CHARACTERISTIC);
                connection.readCollectionRate();
            }
        }
    }

    /**
     * Stores the rate and writes it to the device together, and only while connected.
     */
    public void setCollectionRate(BluetoothDevice device, int collectionRate){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                mDatabaseHandler.updateCollectionRate(device.getAddress(), collectionRate);
                connection.setCollectionRate(collectionRate);
            }
        }
    }

    /**
     * Registers the write callback first, then stores and writes the rate.
     */
    public void setCollectionRate(BluetoothDevice device, int collectionRate, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)){
                connection.addSingleRunCallbackForWrite(callback, DeviceUtils.COLLECTION_RATE_CHARACTERISTIC);
                mDatabaseHandler.updateCollectionRate(device.getAddress(), collectionRate);
                connection.setCollectionRate(collectionRate);
            }
        }
    }

    /**
     * Live rate when connected, stored rate otherwise; 0 only for a null device.
     */
    public int getCollectionRate(BluetoothDevice device){
        int collectionRate = 0;
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null && isConnected(device)) {
                return connection.getCollectionRate();
            }
        }
        if(device != null) {
            return mDatabaseHandler.getCollectionRate(device.getAddress());
        }
        return collectionRate;
    }

    /**
     * Alpha value and sensor serial number are database-only values keyed by the device address.
     */
    public void setAlphaValue(BluetoothDevice device, double alphaValue){
            mDatabaseHandler.setAlphaValue(device.getAddress(), alphaValue);
    }

    public double getAlphaValue(BluetoothDevice device){
        return mDatabaseHandler.getAlphaValue(device.getAddress());
    }

    public void setSensorSerialNumber(BluetoothDevice device, int sensorSerialNumber){
            mDatabaseHandler.setSensorSerialNumber(device.getAddress(), sensorSerialNumber);
    }

    public int getSensorSerialNumber(BluetoothDevice device){
        return mDatabaseHandler.getSensorSerialNumber(device.getAddress());
    }

    /**
     * The time zone is stored per dataset, so two datasets of one device can use different zones.
     */
    public void setTimezone(BluetoothDevice device, String datasetName, TimeZone timeZone){
        mDatabaseHandler.setTimeZone(device.getAddress(), datasetName, timeZone);
    }

    public TimeZone getTimezone(BluetoothDevice device, String datasetName){
        return mDatabaseHandler.getTimeZone(device.getAddress(), datasetName);
    }

    /**
     * Records, per dataset, the timestamp of the last export.
     */
    public void setLastTimeExported(BluetoothDevice device, String datasetName, long timestamp){
        mDatabaseHandler.setLastExported(device.getAddress(), datasetName, timestamp);
    }

    public long getLastTimeExported(BluetoothDevice device, String datasetName){
        return mDatabaseHandler.getLastExported(device.getAddress(), datasetName);
    }

    /**
     * Passes the list, dataset name and device to the handler to store that dataset again from the
     * given points.
     */
    public void rewriteData(BluetoothDevice device, String datasetName, List<DatasetUtils.LogDataPoint> data){
        mDatabaseHandler.rewriteDataSet(data, datasetName, device);
    }

    /**
     * Reads the latest timestamp stored in the named dataset for this device.
     */
    public Date getLastTimeInDataset(BluetoothDevice device, String datasetName) {
        return mDatabaseHandler.getLastTimeInDataset(device.getAddress(), datasetName);
    }

    /**
     * Unlike the read and write helpers above, this only needs a connection object, not a
     * connected state, so callbacks can be set up ahead of a connection. If none exists it logs a
     * debug line and returns.
     */
    public void addSingleRunCallback(BluetoothDevice device, UUID characteristicUuid, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null){
                connection.addSingleRunCallback(callback, characteristicUuid);
                return;
            }
        }
        Log.d("Device Manager", "Unable to set read callback for characteristic " + characteristicUuid.toString() );
    }

    /**
     * Same rule as addSingleRunCallback, but for write completions on the given characteristic.
     */
    public void addSingleRunCallbackForWrite(BluetoothDevice device, UUID characteristicUuid, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null){
                connection.addSingleRunCallbackForWrite(callback, characteristicUuid);
                return;
            }
        }
        Log.d("Device Manager", "Unable to set write callback for characteristic " + characteristicUuid.toString() );
    }

    /**
     * Persistent callbacks stay registered across events until removePersistentCallback is called
     * with the same callback and UUID.
     */
    public void addPersistentCallback(BluetoothDevice device, UUID characteristicUuid, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null){
                connection.addPersistentCallback(callback, characteristicUuid);
                return;
            }
        }
        Log.d("Device Manager", "Unable to set callback for characteristic " + characteristicUuid.toString() );
    }

    /**
     * Must get the same callback instance and UUID that were used to add it.
     */
    public void removePersistentCallback(BluetoothDevice device, UUID characteristicUuid, Runnable callback){
        if(device != null && mBinder != null){
            DeviceConnection connection = mBinder.getDeviceConnection(device);
            if(connection != null){
                connection.removePersistentCallback(callback, characteristicUuid);
                return;
            }
        }
        Log.d("Device Manager", "Unable to set persistent read callback for characteristic " + characteristicUuid.toString());
    }

    /**
     * Returns every saved settings record for this device's address from the database.
     */
    public ArrayList<SettingsLogEntry> getSettingsLog(BluetoothDevice device){
        return mDatabaseHandler.getSettingsLogEntries(device.getAddress());
    }

    public void addSettingsLogEntry(SettingsLogEntry entry){
        mDatabaseHandler.addSettingsLogEntry(entry);
    }

    /**
     * Takes a snapshot of the device's current settings and saves it as a new settings log entry.
     */
    public void addSettingsLogEntry(BluetoothDevice bluetoothDevice){
        addSettingsLogEntry(getSettingsEntryFromDevice(bluetoothDevice));
    }

    /**
     * Each field comes from the manager's own getters, so a connected device gives live values and
     * a disconnected one gives stored ones. Booleans are stored as 1 or 0, coefficients as one
     * string built by the handler, and the time as the current epoch milliseconds. Argument order
     * must match the SettingsLogEntry constructor.
     */
    public SettingsLogEntry getSettingsEntryFromDevice(BluetoothDevice device){
        String address = device.getAddress();
        String coefficients = mDatabaseHandler.floatArrayToString(getCoefficients(device));
        return new SettingsLogEntry(
                address,
                System.currentTimeMillis(),
                getDeviceAlias(device),
                getDarkThreshold(address),
                getSensorId(device).getValue(),
                getLoggingActive(device) ? 1 : 0,
                getLoggingInterval(device),
                getSamplingInterval(device),
                coefficients,
                getAutoDump(address) ? 1 : 0,
                getNotifyWhenFull(address) ? 1 : 0,
                getWaterCorrection(device) ? 1 : 0,
                getLightSourceCorrection(device) ? 1 : 0,
                getAutodumpDatasetName(device),
                getAlphaValue(device),
                getSensorSerialNumber(device)
        );
    }


    /**
     * The dialog appears only when the device is disconnected and its device-side settings differ
     * from the entry. In every other case applySettings runs; when disconnected that still updates
     * the database-only settings, while the device setters do nothing because they require a
     * connection.
     */
    public void applySettingsIfConnected(SettingsLogEntry savedEntry, BluetoothDevice device, Context context){
        if(!isConnected(device) && uCacheSettingsDiffer(device, savedEntry)){
            new AlertDialog.Builder(context)
                    .setTitle("Device Not Connected")
                    .setMessage("Settings cannot be restored because the µCache is not connected to this device.")
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        } else {
            applySettings(device, savedEntry);
        }
    }

    /**
     * The first five calls change the device and its stored copy only while connected; the rest
     * write the database only and always take effect.
     */
    private void applySettings(BluetoothDevice device, SettingsLogEntry savedEntry){
        setDeviceAlias(device, savedEntry.alias);
        setSensorId(device, savedEntry.sensor_id);
        setLoggingActive(device, savedEntry.logging_active);
        setLoggingIntervals(device, savedEntry.logging_interval, savedEntry.sample_interval);
        setCoefficients(device, savedEntry.coefficients);
        updateDarkThreshold(device.getAddress(), String.valueOf(savedEntry.dark_threshold));
        setAutoDump(device.getAddress(), savedEntry.auto_dump);
        updateNotifyWhenFull(device.getAddress(), savedEntry.notify_when_full);
        setWaterCorrection(device, savedEntry.water_correction);
        setLightSourceCorrection(device, savedEntry.light_source_correction);
        setAutoDump(device.getAddress(), savedEntry.auto_dump);
        setAutodumpDatasetName(device, savedEntry.auto_dump_dataset_name);
        setAlphaValue(device, savedEntry.alpha_value);
    }

    /**
     * Compares alias (null treated as ""), then sensor id value, then logging flag; intervals are
     * compared only when logging is active, so two entries with logging off and different
     * intervals count as equal. The coefficient check always runs, and Arrays.equals treats two
     * null arrays as equal. All current values come from the getters, so a disconnected device is
     * compared through its stored values.
     */
    private boolean uCacheSettingsDiffer(BluetoothDevice device, SettingsLogEntry savedEntry){
        boolean differ = false;
        String alias = getDeviceAlias(device);
        if(alias == null){
            alias = "";
        }
        if( !alias.equals(savedEntry.alias) ){
            differ = true;
        }else if (getSensorId(device).getValue() != savedEntry.sensor_id.getValue()){
            differ = true;
        }else if (getLoggingActive(device) != savedEntry.logging_active){
            differ = true;
        }else if (getLoggingActive(device)){
            if (getLoggingInterval(device) != savedEntry.logging_interval){
                differ = true;
            }else if (getSamplingInterval(device) != savedEntry.sample_interval){
                differ = true;
            }
        }
        if (!Arrays.equals(getCoefficients(device), savedEntry.coefficients)){
            differ = true;
        }

        return differ;
    }



}
