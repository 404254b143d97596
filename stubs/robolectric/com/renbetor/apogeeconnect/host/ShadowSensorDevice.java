// Part of the simulated sensor: the phone's side of connecting to a BluetoothDevice. A connect
// request to a simulated sensor's address is answered by that sensor, and the device carries the
// name that sensor advertises. A request that no sensor in range answers fails as on a phone: after
// 30 s the connection is reported lost with GATT error 133.
package com.renbetor.apogeeconnect.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowSensorDevice extends ShadowBluetoothDevice
{
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected String getName()
    {
        SimulatedSensor sensor = SimulatedSensor.at(device.getAddress());
        return sensor != null ? sensor.advertisedName() : super.getName();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback)
    {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        SimulatedSensor sensor = SimulatedSensor.at(gatt.getDevice().getAddress());
        if (sensor != null) {
            sensor.connectRequested(gatt);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!org.robolectric.Shadows.shadowOf(gatt).isClosed()) {
                    callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, 30000);
        }
        return gatt;
    }
}
