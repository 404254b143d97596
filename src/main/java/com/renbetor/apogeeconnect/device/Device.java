package com.renbetor.apogeeconnect.device;

import android.bluetooth.BluetoothDevice;

/**
 * A saved sensor: its Bluetooth address and the alias the user gave it.
 */
public class Device
{
    private final String mDeviceAddress;
    private final String mDeviceName;

    public Device(String deviceAddress, String deviceName)
    {
        mDeviceAddress = deviceAddress;
        mDeviceName = deviceName;
    }

    /**
     * A sensor known only by its Bluetooth device; it has no alias yet.
     */
    public Device(BluetoothDevice device)
    {
        this(device.getAddress(), null);
    }

    public String getDeviceAddress()
    {
        return mDeviceAddress;
    }

    public String getDeviceName()
    {
        return mDeviceName;
    }
}
