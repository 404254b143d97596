package com.renbetor.apogeeconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renbetor.apogeeconnect.device.DeviceSdkManager;

/**
 * Receiver for screen off actions.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

    /**
     * Registered by SearchingActivity on the application context rather than on the activity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the screen turns off, disconnect from all devices that are not currently "busy"
        // executing a command, as determined by the SDK.
        DeviceSdkManager.getInstance(context).disconnectFromNonBusyDevices();
    }

}
