/*
 * Lets the user edit one stored dataset of a Bluetooth device: drop points outside a numeric
 * range, or change the timezone attached to it. The device and dataset name arrive as intent
 * extras, and every read and write goes through the DeviceSdkManager singleton, keyed by that
 * pair. The spinner is filled from the platform's timezone IDs, one entry per display name, and
 * mTimezone follows its current choice so the change-timezone button can save it. Outlier removal
 * runs on a worker thread and posts its result back to the message view. While started, the
 * activity binds the device service, and once connected it may start log collection.
 */
package com.renbetor.apogeeconnect;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import com.renbetor.apogeeconnect.device.LogCollectorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

public class AdvancedDatasetOptionsActivity extends Activity implements DeviceSdkManager.ServiceConnectionListener{
    private BluetoothDevice mDevice;
    private DeviceSdkManager sdkManager;
    private String mDatasetName;
    /**
     * Null until onServiceConnected runs, which is why onStop checks it.
     */
    private DeviceService.DeviceBinder mBinder;
    /**
     * The timezone the button saves; it is loaded from the dataset in onCreate, then replaced by
     * each spinner selection.
     */
    private TimeZone mTimezone;
    /**
     * Kept in the same order as the spinner adapter's items, so a spinner position indexes
     * straight into this list.
     */
    private ArrayList<TimeZone> mTimezones = new ArrayList<>();
    private ScreenOffReceiver screenOffReceiver;

    // UI Elements
    private Spinner timezoneSpinner;
    private EditText upperThresholdEditText;
    private EditText lowerThresholdEditText;
    private Button removeOutliersButton;
    private Button changeTimeZoneButton;
    private TextView messageTextView;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_dataset_options);

        // Grab elements in the intent that started the activity
        sdkManager = DeviceSdkManager.getInstance(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, both fields stay null and are still passed to getTimezone and to
            // every later manager call.
            mDevice = extras.getParcelable("EXTRA_DEVICE");
            mDatasetName = extras.getString("EXTRA_DATA_FILE_NAME");
        }
        mTimezone = sdkManager.getTimezone(mDevice, mDatasetName);

        // Initialize UI Elements
        timezoneSpinner = (Spinner) findViewById(R.id.timezone_spinner);
        upperThresholdEditText = (EditText) findViewById(R.id.above_edit_text);
        lowerThresholdEditText = (EditText) findViewById(R.id.below_edit_text);
        removeOutliersButton = (Button) findViewById(R.id.remove_outliers_button);
        removeOutliersButton.setOnClickListener(removeOutliersListener);
        changeTimeZoneButton = (Button) findViewById(R.id.change_timezone_button);
        changeTimeZoneButton.setOnClickListener(changeTimezoneListener);
        timezoneSpinner.setOnItemSelectedListener(timezoneSpinnerListener);
        messageTextView = (TextView) findViewById(R.id.resultMessageTextView);
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(doneButtonListener);

        populateTimezoneSpinner();
    }

    private View.OnClickListener removeOutliersListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Both parses are inside the try, so an empty or non-numeric field throws
                // NumberFormatException and reaches the catch, which shows the same red message as
                // an inverted range.
                final double upperBound = Double.parseDouble(upperThresholdEditText.getText().toString());
                final double lowerBound = Double.parseDouble(lowerThresholdEditText.getText().toString());

                // Equal bounds are accepted, and only a lower bound above the upper is rejected.
                // Example: upper 50 with lower 10 goes ahead, while upper 50 with lower 60 stops
                // here.
                if (lowerBound > upperBound) {
                    messageTextView.setText(R.string.invalid_outlier_fields_message);
                    messageTextView.setTextColor(getResources().getColor(R.color.red));
                    return;
                }

                messageTextView.setText(R.string.removing_outliers_message);
                messageTextView.setTextColor(getResources().getColor(R.color.black));

                // The surrounding try only covers parsing and starting the thread, so exceptions
                // thrown inside run() are not caught by it.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the whole dataset, filters it, then writes the filtered list back
                        // in place of the stored one, and these three calls must run in this
                        // order.
                        List<DatasetUtils.LogDataPoint> theData = sdkManager.getDataset(mDevice, mDatasetName);
                        // Remove outliers
                        theData = DatasetUtils.removeOutliers(theData, upperBound, lowerBound);
                        // Save changes
                        sdkManager.rewriteData(mDevice, mDatasetName, theData);

                        // Update message
                        messageTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Views may only be changed on the UI thread, so the worker posts
                                // the result text to it instead of setting it directly.
                                messageTextView.setText(getResources().getString(R.string.outliers_removed_message, mDatasetName));
                                messageTextView.setTextColor(getResources().getColor(R.color.black));
                            }
                        });
                    }
                });
                t.start();
            } catch (Exception e) {
                Log.d("Dataset Options", "Error parsing outliers: " + e.getMessage());
                messageTextView.setText(R.string.invalid_outlier_fields_message);
                messageTextView.setTextColor(getResources().getColor(R.color.red));
            }
        }
    };

    private View.OnClickListener changeTimezoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Saves whatever mTimezone holds at click time: the spinner's current choice, or the
            // timezone loaded in onCreate if no selection has replaced it.
            sdkManager.setTimezone(mDevice, mDatasetName, mTimezone);
            messageTextView.setText(getResources().getString(R.string.timezone_updated_message, mDatasetName));
            messageTextView.setTextColor(getResources().getColor(R.color.black));
        }
    };

    private AdapterView.OnItemSelectedListener timezoneSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Correct only while the adapter and mTimezones share one order, as
            // populateTimezoneSpinner sets up.
            mTimezone = mTimezones.get(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener doneButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    void populateTimezoneSpinner(){
        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] timezones = TimeZone.getAvailableIDs();
        List<String> uniqueNames = new ArrayList<String>(timezones.length);

        // Cleared first so that calling this again rebuilds the list instead of adding a second
        // copy.
        mTimezones.clear();
        for (int i = 0; i < timezones.length; i++) {
            // IDs that share a display name collapse into the first one met in getAvailableIDs
            // order, so two IDs with the same display name give one spinner entry.
            if (!uniqueNames.contains(TimeZone.getTimeZone(timezones[i]).getDisplayName())){
                mTimezones.add(TimeZone.getTimeZone(timezones[i]));
                uniqueNames.add(TimeZone.getTimeZone(timezones[i]).getDisplayName());
            }
        }

        // Sorted by display name with String.compareTo, which is lexicographic and case-sensitive,
        // so uppercase letters come before lowercase.
        Collections.sort(mTimezones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone o1, TimeZone o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        // Items are added after sorting, in the list's order, which keeps spinner position i equal
        // to mTimezones.get(i).
        for(int i = 0; i<mTimezones.size(); i++){
            TimeZone timeZone = mTimezones.get(i);
            adapter.add(timeZone.getDisplayName());

        }

        timezoneSpinner.setAdapter(adapter);

        // Preselects the entry whose display name matches the loaded timezone, and after the
        // filtering above at most one index can match; if none does, the spinner keeps its default
        // first item.
        for (int i = 0; i<mTimezones.size(); i++){
            if (mTimezones.get(i).getDisplayName().equals(mTimezone.getDisplayName())) {
                timezoneSpinner.setSelection(i);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This activity is passed as the ServiceConnectionListener, so onServiceConnected runs
        // once the binding is made.
        sdkManager.bindService(this, DeviceService.class);
        //Register a new screen off receiver, unregistered from the same context in onStop
        Context appContext = getApplicationContext();
        screenOffReceiver = new ScreenOffReceiver();
        appContext.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBinder != null) {
            // Tells the service whether this stop is the activity finishing or only leaving the
            // foreground, before the binding is dropped.
            mBinder.setActivityFinishing(isFinishing());
        }
        sdkManager.unbindService(this);
        getApplicationContext().unregisterReceiver(screenOffReceiver);
    }

    @Override
    public void onServiceConnected() {
        mBinder = (DeviceService.DeviceBinder) sdkManager.getDeviceBinder();
        // Nothing more happens unless the manager reports the device as connected.
        if (sdkManager.isConnected(mDevice)) {
            // Update number of entries if they haven't been read yet
            sdkManager.readLogsAvailable(mDevice);
            // Log collection starts only when the device reports at least one entry and auto-dump
            // is on for its address; with 0 entries it never starts, whatever the setting.
            if (sdkManager.getLogEntriesAvailable(mDevice) > 0 && sdkManager.getAutoDump(mDevice.getAddress())) {
                Intent intent = new Intent(getApplicationContext(), LogCollectorService.class);
                // The service receives the device under the same EXTRA_DEVICE key this activity
                // reads its own device from.
                intent.putExtra("EXTRA_DEVICE", mDevice);
                startService(intent);
            }
        }
    }
}
