/*
 * Relays a tap on the firmware update notification: it reads the updated device's address from the
 * launching intent, opens FirmwareUpdateActivity for that Bluetooth device and closes itself.
 */
package com.renbetor.apogeeconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Target of the firmware update notification: opens FirmwareUpdateActivity for the sensor being
 * updated and finishes.
 */
public class DfuNotificationActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String address = getIntent().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        Intent intent = new Intent(this, FirmwareUpdateActivity.class);
        // If a FirmwareUpdateActivity is already in the task, the screens above it close and that
        // instance receives this intent instead of a second copy being made.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("EXTRA_DEVICE", Utils.getBluetoothDevice(this, address));
        startActivity(intent);
        finish();
    }
}
