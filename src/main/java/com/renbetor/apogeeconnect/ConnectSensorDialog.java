package com.renbetor.apogeeconnect;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog shown by SettingsActivity while the sensor is being connected. SettingsActivity removes it
 * by popping the back stack once the sensor is connected or the connection failed.
 */
public class ConnectSensorDialog extends DialogFragment
{
    public static ConnectSensorDialog newInstance()
    {
        ConnectSensorDialog dialog = new ConnectSensorDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(requireContext())
                .setTitle("Connecting")
                .setMessage("Connecting to the sensor...")
                .create();
    }
}
