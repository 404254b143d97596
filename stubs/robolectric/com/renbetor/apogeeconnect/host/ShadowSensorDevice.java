// Part of the simulated sensor: the phone's side of connecting to a BluetoothDevice. A connect
// request to a simulated sensor's address is answered by that sensor.
package com.renbetor.apogeeconnect.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSensorDevice extends ShadowBluetoothDevice
{
    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback)
    {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        SimulatedSensor sensor = SimulatedSensor.at(gatt.getDevice().getAddress());
        if (sensor != null) {
            sensor.connectRequested(gatt);
        }
        return gatt;
    }
}
