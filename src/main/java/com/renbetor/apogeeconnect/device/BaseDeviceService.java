package com.renbetor.apogeeconnect.device;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service that holds one DeviceConnection per sensor. A device is connected when it arrives in
 * the "EXTRA_DEVICE" extra of a start command; it is listed in mDevices while it is connected.
 */
public abstract class BaseDeviceService extends Service implements DeviceConnection.DeviceConnectionGattCallbacks
{
    protected final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    protected final Map<BluetoothDevice, DeviceConnection> mDeviceConnections = new HashMap<>();
    protected volatile boolean mBound;
    private BluetoothDevice mSelectedDevice;

    public class BaseDeviceBinder extends Binder
    {
        public BaseDeviceBinder()
        {
            mBound = true;
        }

        public DeviceConnection getDeviceConnection(BluetoothDevice device)
        {
            return mDeviceConnections.get(device);
        }

        public List<BluetoothDevice> getConnectedDevices()
        {
            synchronized (BaseDeviceService.this) {
                return new ArrayList<>(mDevices);
            }
        }

        public void setSelectedDevice(BluetoothDevice device)
        {
            mSelectedDevice = device;
        }

        public BluetoothDevice getSelectedDevice()
        {
            return mSelectedDevice;
        }

        public void disconnectFromAllDevices()
        {
            BaseDeviceService.this.disconnectFromAllDevices();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        BluetoothDevice device = intent == null ? null : intent.getParcelableExtra("EXTRA_DEVICE");
        if (device != null && !mDeviceConnections.containsKey(device)) {
            // The connection connects on creation and needs this (main) thread's Looper.
            mDeviceConnections.put(device, new DeviceConnection(this, device));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRebind(Intent intent)
    {
        mBound = true;
        onRebind();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        mBound = false;
        onUnbind();
        // true, so that the next client's bind arrives in onRebind
        return true;
    }

    protected void onRebind()
    {
    }

    protected void onUnbind()
    {
    }

    @Override
    public synchronized void onDeviceConnected(BluetoothDevice device, int state)
    {
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    @Override
    public synchronized void onDeviceDisconnected(BluetoothDevice device, int state)
    {
        // A closed connection can't reconnect: the next start command makes a new one.
        mDevices.remove(device);
        mDeviceConnections.remove(device);
    }

    @Override
    public void onDestroy()
    {
        disconnectFromAllDevices();
        super.onDestroy();
    }

    private void disconnectFromAllDevices()
    {
        for (DeviceConnection connection : new ArrayList<>(mDeviceConnections.values())) {
            connection.disconnect();
        }
    }
}
