package com.renbetor.apogeeconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbetor.apogeeconnect.database.SettingsLogEntry;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @ingroup ApogeeConnect
 * @defgroup SettingsLog
 *
 * @brief Provides functionality to show and restore device settings
 *
 * The SettingsLog package uses the SettingsLogListActivity class to present the user with a list of past settings,
 * and allows the user to view them in depth and restore them.
 */



/**
 * @ingroup SettingsLog
 *
 * @brief Activity class for displaying a list of setting items retrieved from the database.
 *
 * SettingsLogListActivity is a simple list activity for the settings log of a device.
 */

public class SettingsLogListActivity extends Activity {

    private DeviceSdkManager sdkManager;
    private DeviceService.DeviceBinder mBinder;
    private BluetoothDevice mDevice;

    /**
     * Medium date and medium time in the default locale, used for list rows and dialog titles.
     */
    private final DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    private ArrayList<SettingsLogEntry> mData;

    /**
     * @ingroup SettingsLog
     *
     * @brief Used to initialize SettingLogListActivity and assign views.
     *
     * @param savedInstanceState Instance of the Bundle being passed to the activity.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_log_list);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mDevice = bundle.getParcelable("EXTRA_DEVICE");

            // Views are only set up when extras exist; mDevice can still be null if the extra is
            // absent.
            setupViews();
        } else {
            // finish only schedules closing; the rest of onCreate still runs, so the log line is
            // written.
            finish();
            Log.e("Settings Log", "No BluetoothDevice given to SettingsLogListActivity.");
        }

    }

    /**
     * @ingroup SettingsLog
     *
     * @brief Connects Views to data arrayAdapters.
     *
     * Loads the settings log of the current device from the DeviceSdkManager, converts it
     * to readable strings, and creates an ArrayAdapter to display that data in a view.
     */

    private void setupViews() {
        ListView settingslistView = (ListView)findViewById(R.id.settingsLogListView);
        settingslistView.setOnItemClickListener(itemClickListener);

        ArrayList<String> settingsStrings;

        // mData is kept so a clicked list position maps back to its entry.
        mData = DeviceSdkManager.getInstance(this).getSettingsLog(mDevice);

        settingsStrings = convertToDisplay(mData);

        ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, settingsStrings);

        settingslistView.setAdapter(listViewAdapter);
    }

    ArrayList<String> convertToDisplay(ArrayList<SettingsLogEntry> settingsList) {
        ArrayList<String> listViewStrings = new ArrayList<String>();

        // A null log shows an empty list.
        if( settingsList == null ) {
            return listViewStrings;
        }

        for (SettingsLogEntry settings : settingsList) {
            Date timestamp = new Date();
            // timestamp_saved is taken as milliseconds since the epoch.
            timestamp.setTime(settings.timestamp_saved);

            StringBuilder sb = new StringBuilder();
            sb.append("Settings changed on: ");
            sb.append(mDateFormat.format(timestamp));

            sb.append("" +
                    "\nSettings: ");
            sb.append(settings.alias);
            sb.append(", ");
            sb.append(settings.sensor_id.getName());
            sb.append(", ");
            if( settings.logging_active ) {
                sb.append("Logging Active");
            } else {
                sb.append("Not Logging");
            }
            sb.append(", logging interval: ");
            sb.append(settings.logging_interval);
            sb.append("s");
            listViewStrings.add(sb.toString());
        }
        return listViewStrings;
    }

    /**
     * @ingroup SettingsLog
     *
     * @brief Listener for clicks on the list items.
     *
     * Shows the details of the clicked settings entry.
     *
     */


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            // pos indexes mData directly; this holds because convertToDisplay makes exactly one
            // string per entry in the same order.
            SettingsLogEntry settings = mData.get(pos);
            itemClicked(settings);
        }
    };

    /**
     * @ingroup SettingsLog
     *
     * @brief Shows a dialog with all settings of the clicked item and lets the user restore them.
     *
     * @param settings The logged settings entry to display.
     */

    private void itemClicked(final SettingsLogEntry settings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Changes made on " +
                mDateFormat.format(new Date(settings.timestamp_saved)));

        StringBuilder sb = new StringBuilder();
        sb.append("Sensor Name ");
        sb.append(settings.alias);
        sb.append("\nSensor Type ");
        sb.append(settings.sensor_id.getName());
        sb.append('\n');

        Resources resources = getResources();
        // Both coefficients and the multiplier resource ids are indexed up to the sensor's
        // coefficient count, so each must hold at least that many entries. With two coefficients,
        // two label and value lines are added.
        for (int i = 0; i < settings.sensor_id.getNumCustomCoefficients(); ++i) {
            sb.append(resources.getString(settings.sensor_id.getMultiplierResourceIDs()[i]));
            sb.append(" ");
            sb.append(settings.coefficients[i]);
            sb.append('\n');
        }


        // The sampling interval is only shown when logging is active.
        if (settings.logging_active) {
            sb.append("Logging is enabled.\n" +
                    "Logging interval: ");
            sb.append(settings.logging_interval);
            sb.append("s\nSampling interval: ");
            sb.append(settings.sample_interval);
            sb.append("s\n");
        } else {
            sb.append("Logging not enabled.\n");
        }


        sb.append("Dark Threshold: ");
        sb.append(settings.dark_threshold);
        sb.append('\n');


        if (settings.auto_dump) {
            sb.append("Auto Dump Enabled");
        } else {
            sb.append("Auto Dump Disabled");
        }
        sb.append('\n');
        // The dataset name is only shown when auto dump is on.
        if (settings.auto_dump) {
            sb.append("Auto Dump Dataset name: ");
            sb.append(settings.auto_dump_dataset_name);
            sb.append('\n');
        }

        if (settings.notify_when_full) {
            sb.append("Notify When Full Enabled");
        } else {
            sb.append("Notify When Full Disabled");
        }

        sb.append("\nAlpha value: ");
        sb.append(settings.alpha_value);

        sb.append('\n');
        if (settings.water_correction) {
            sb.append("Water Correction Enabled");
        } else {
            sb.append("Water Correction Disabled");
        }

        sb.append('\n');
        if (settings.light_source_correction) {
            sb.append("Light Source Correction Enabled");
        } else {
            sb.append("Light Source Correction Disabled");
        }

        sb.append("\nSensor serial: ");
        sb.append(settings.sensor_serial);
        sb.append('\n');

        builder.setMessage(sb.toString());
        builder.setPositiveButton("Restore Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restoring passes the whole logged entry, the device and this activity to the
                // manager.
                DeviceSdkManager.getInstance(SettingsLogListActivity.this)
                        .applySettingsIfConnected(settings, mDevice, SettingsLogListActivity.this);
            }
        });

        // The listener does nothing; the dialog closes on the button press by itself.
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });



        AlertDialog dialog = builder.create();

        dialog.show();

    }
}
