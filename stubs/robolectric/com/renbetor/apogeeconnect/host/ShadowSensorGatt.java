// Part of the simulated sensor: the phone's side of a GATT connection. Reads are answered with the
// sensor's current values, writes reach the sensor before they are acknowledged, and the
// characteristics the app registers for notifications are remembered, as the phone's stack does.
package com.renbetor.apogeeconnect.host;

import static com.renbetor.apogeeconnect.device.DeviceUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Implements(BluetoothGatt.class)
public class ShadowSensorGatt extends ShadowBluetoothGatt
{
    @RealObject
    private BluetoothGatt realGatt;
    private final Set<BluetoothGattCharacteristic> registered = new CopyOnWriteArraySet<>();

    static boolean registered(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        return ((ShadowSensorGatt) Shadow.extract(gatt)).registered.contains(characteristic);
    }

    private SimulatedSensor sensor()
    {
        return SimulatedSensor.at(realGatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable)
    {
        if (enable) {
            registered.add(characteristic);
        } else {
            registered.remove(characteristic);
        }
        return super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        SimulatedSensor sensor = sensor();
        if (sensor != null && sensor.isConnected()) {
            // The sensor's current value is put on the characteristic before this call returns; on
            // Android the read is asynchronous and the new value only arrives with
            // onCharacteristicRead.
            characteristic.setValue(sensor.value(characteristic.getUuid()));
        }
        return super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        SimulatedSensor sensor = sensor();
        if (sensor != null && sensor.isConnected()) {
            sensor.written(characteristic.getUuid(), characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor)
    {
        SimulatedSensor sensor = sensor();
        if (sensor != null && sensor.isConnected()
                && descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR)) {
            sensor.subscribed(descriptor.getCharacteristic().getUuid(), descriptor.getValue());
        }
        return super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected void disconnect()
    {
        SimulatedSensor sensor = sensor();
        super.disconnect();
        if (sensor != null) {
            sensor.dropped(realGatt);
        }
    }
}
