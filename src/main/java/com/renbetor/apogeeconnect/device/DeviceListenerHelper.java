/*
 * Collects device events that arrive as local broadcasts and hands them out to registered
 * listeners. The first registration creates one shared DeviceBroadcastReceiver and registers it
 * with LocalBroadcastManager. Each listener is kept either in a global list, called for every
 * device, or in a map that holds one listener per device. onReceive finds the per-device listener
 * through the intent's EXTRA_DEVICE and calls the global listeners first, then that one. Once
 * unregistering leaves both collections empty, the receiver is unregistered and the static field
 * is reset, so the next registration builds a fresh receiver.
 */
package com.renbetor.apogeeconnect.device;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceListenerHelper
{

    /**
     * Adds a listener for one device. Whichever overload runs first creates and registers the
     * shared receiver. A second listener for the same device replaces the first in the map.
     */
    public static void registerDeviceListener(Context context, DeviceListener listener, BluetoothDevice device)
    {
        if (mDeviceBroadcastReceiver == null)
        {
            mDeviceBroadcastReceiver = new DeviceBroadcastReceiver();
            // The filter must name every action that onReceive switches on, or those intents are
            // never delivered. Both overloads build the same list, so any change has to be made in
            // both places.
            IntentFilter intentFilter = new IntentFilter()
            {{
                    addAction("ACTION_DEVICE_CONNECTED_");
                    addAction("ACTION_DEVICE_DISCONNECTED_");
                    addAction("ACTION_SERVICE_DISCOVERY_COMPLETED_");
                    addAction("EXTRA_DEVICE");
                    addAction("BATTERY_LEVEL_NOTIFICATION");
                    addAction("LOGGED_DATA_NOTIFICATION");
                    addAction("LIVE_DATA_NOTIFICATION_HASHSYPARTY");
            }};
            // LocalBroadcastManager only delivers intents sent through it within this process, so
            // the sending code must use LocalBroadcastManager.sendBroadcast for these actions.
            LocalBroadcastManager.getInstance(context).registerReceiver(mDeviceBroadcastReceiver, intentFilter);
        }
        mDeviceBroadcastReceiver.addDeviceListener(device, listener);
    }

    /**
     * Adds a listener that hears events from every device. Adding the same listener twice stores
     * it twice, and it is then called twice for each event.
     */
    public static void registerDeviceListener(Context context, DeviceListener listener)
    {
        if (mDeviceBroadcastReceiver == null) {
            mDeviceBroadcastReceiver = new DeviceBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter()
            {{
                    addAction("ACTION_DEVICE_CONNECTED_");
                    addAction("ACTION_DEVICE_DISCONNECTED_");
                    addAction("ACTION_SERVICE_DISCOVERY_COMPLETED_");
                    addAction("EXTRA_DEVICE");
                    addAction("BATTERY_LEVEL_NOTIFICATION");
                    addAction("LOGGED_DATA_NOTIFICATION");
                    addAction("LIVE_DATA_NOTIFICATION_HASHSYPARTY");
            }};
            LocalBroadcastManager.getInstance(context).registerReceiver(mDeviceBroadcastReceiver, intentFilter);
        }
        mDeviceBroadcastReceiver.addDeviceListener(listener);
    }

    /**
     * If no receiver exists this does nothing. Otherwise the listener is dropped from both
     * collections. When nothing is left, the receiver is taken off LocalBroadcastManager and the
     * field is cleared, so the next register call starts from scratch.
     */
    public static void unregisterDeviceListener(Context context, DeviceListener listener)
    {
        if (mDeviceBroadcastReceiver != null) {
            if (mDeviceBroadcastReceiver.removeDeviceListener(listener)) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(mDeviceBroadcastReceiver);
                mDeviceBroadcastReceiver = null;
            }
        }
    }

    /**
     * The single receiver shared by every caller of this helper; null means none is registered
     * with LocalBroadcastManager.
     */
    private static DeviceBroadcastReceiver mDeviceBroadcastReceiver;

    public static class DeviceBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Stores the listener under the device through put, which replaces any listener already
         * held for that device.
         */
        public void addDeviceListener(BluetoothDevice device, DeviceListener listener)
        {
            synchronized (mListeners) {
                mListeners.put(device, listener);
            }
        }

        public void addDeviceListener(DeviceListener listener)
        {
            synchronized (mGlobalDeviceListeners) {
                mGlobalDeviceListeners.add(listener);
            }
        }

        /**
         * Remove listener
         *
         * @param listener listener
         * @return true if there are no more listeners
         */
        public boolean removeDeviceListener(DeviceListener listener)
        {
            synchronized (mGlobalDeviceListeners) {
                // List.remove drops only the first match, so a listener added globally twice is
                // still called once after one removal.
                mGlobalDeviceListeners.remove(listener);
                // Every entry holding this listener is removed, also where one listener is mapped
                // to several devices. The loop runs over a copy, so the map may change under it.
                for (Map.Entry<BluetoothDevice, DeviceListener> entry : new HashMap<>(mListeners).entrySet()) {
                    if (entry.getValue() == listener) {
                        mListeners.remove(entry.getKey());
                    }
                }
                return mGlobalDeviceListeners.isEmpty() && mListeners.isEmpty();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // When the intent carries no EXTRA_DEVICE, device is null. The map lookup then finds
            // only a listener that was registered under a null device, while the global listeners
            // are still called with null.
            BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
            DeviceListener listener = mListeners.get(device);
            // The list's lock is held for the whole dispatch, so adding global listeners and
            // removeDeviceListener wait until every callback has returned. A callback that
            // unregisters itself on the same thread gets through, because Java monitors are
            // reentrant. It also iterates safely, because CopyOnWriteArrayList iterates over a
            // snapshot.
            synchronized (mGlobalDeviceListeners) {
                if (mGlobalDeviceListeners == null && listener == null) {
                    return;
                }
                final String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        // In every case the global listeners go first and the per-device listener
                        // last. Connect events always pass the fixed state 2, whatever the intent
                        // carries.
                        case "ACTION_DEVICE_CONNECTED_":
                            for (DeviceListener deviceListener : mGlobalDeviceListeners) {
                                deviceListener.onDeviceConnected(device, 2);
                            }
                            if (listener != null) {
                                // Locking on the listener keeps this call from overlapping with
                                // other code that synchronizes on the same listener object.
                                synchronized (listener) {
                                    listener.onDeviceConnected(device, 2);
                                }
                            }
                            break;
                        // Disconnect events always report status 0 and read nothing from the
                        // intent beyond the device.
                        case "ACTION_DEVICE_DISCONNECTED_":
                            for (DeviceListener deviceListener : mGlobalDeviceListeners) {
                                deviceListener.onDeviceDisconnected(device,0 /*status*/);
                            }
                            if (listener != null) {
                                synchronized (listener) {
                                    listener.onDeviceDisconnected(device, 0 /*status*/);
                                }
                            }
                            break;
                        case "ACTION_SERVICE_DISCOVERY_COMPLETED_":
                            for (DeviceListener deviceListener : mGlobalDeviceListeners) {
                                deviceListener.onServiceDiscoveryCompleted(device);
                            }
                            if (listener != null) {
                                synchronized (listener) {
                                    listener.onServiceDiscoveryCompleted(device);
                                }
                            }
                            break;
                        case "LIVE_DATA_NOTIFICATION_HASHSYPARTY":
                            // extra is declared here and reused by the later cases, since a switch
                            // body is one scope. If the intent has no extras, no listener is
                            // called. If only EXTRA_DATA is missing, reading is null and is still
                            // passed on.
                            Bundle extra = intent.getExtras();
                            if (extra != null) {
                                double[] reading = extra.getDoubleArray("EXTRA_DATA");
                                for (DeviceListener deviceListener : mGlobalDeviceListeners) {
                                    deviceListener.onLiveDataChanged(device, reading);
                                }
                                if (listener != null) {
                                    synchronized (listener) {
                                        listener.onLiveDataChanged(device, reading);
                                    }
                                }
                            }
                            break;
                        case "BATTERY_LEVEL_NOTIFICATION":
                            extra = intent.getExtras();
                            if (extra != null) {
                                // Bundle.getInt returns 0 when the key is absent, so a missing
                                // level reaches the listeners as 0.
                                int batteryLevel = extra.getInt("EXTRA_DATA");
                                //notify listeners
                                for (DeviceListener deviceListener : mGlobalDeviceListeners) {
                                    deviceListener.onBatteryLevelChanged(device, batteryLevel);
                                }
                                if (listener != null) {
                                    synchronized (listener) {
                                        listener.onBatteryLevelChanged(device, batteryLevel);
                                    }
                                }
                            }
                            break;
                        case "LOGGED_DATA_NOTIFICATION":
                            extra = intent.getExtras();
                            if (extra != null) {
                                double[] reading = extra.getDoubleArray("EXTRA_DATA");
                                // The timestamp is read from the same extras and is 0 when absent.
                                // Each listener gets the reading and the timestamp together in one
                                // call.
                                int timestamp = intent.getExtras().getInt("EXTRA_TIMESTAMP");
                                for (DeviceListener deviceListener : mGlobalDeviceListeners) {
                                    deviceListener.onLoggedDataChanged(device, reading, timestamp);
                                }
                                if (listener != null) {
                                    synchronized (listener) {
                                        listener.onLoggedDataChanged(device, reading, timestamp);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }

        /**
         * Global listeners sit in a CopyOnWriteArrayList so dispatch can iterate while the list
         * changes; the map holds at most one listener per device key.
         */
        private List<DeviceListener> mGlobalDeviceListeners = new CopyOnWriteArrayList<>();
        private Map<BluetoothDevice, DeviceListener> mListeners = new HashMap<>();

    }
}
