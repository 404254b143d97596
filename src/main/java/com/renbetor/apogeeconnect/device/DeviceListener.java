package com.renbetor.apogeeconnect.device;

import android.bluetooth.BluetoothDevice;

/**
 * Callbacks about one Bluetooth device's connection and data. Every method passes the device it
 * concerns, so one implementer can track several devices. onLoggedDataChanged reports batches with
 * their timestamp.
 */
public interface DeviceListener {

    /**
     * Reports the current device battery level.
     */
    public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel);

    /**
     * Called when device connects and service discovery is completed.
     */
    public void onServiceDiscoveryCompleted(BluetoothDevice device);

    /**
     * @param device that got connected
     * @param status of the connection
     */
    public void onDeviceConnected(BluetoothDevice device, int status);

    /**
     * @param device that got disconnected
     * @param status of the connection
     */
    public void onDeviceDisconnected(BluetoothDevice device, int status);

    /**
     * @param liveData array of live data from the device.
     */
    public void onLiveDataChanged(BluetoothDevice device, double[] liveData);

    /**
     * @param batch a batch of logged data
     */
    public void onLoggedDataChanged(BluetoothDevice device, double[] batch, int timestamp);

}
