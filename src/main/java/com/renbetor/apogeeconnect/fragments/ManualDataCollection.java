package com.renbetor.apogeeconnect.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.MeterActivity;
import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.StringRecyclerViewAdapter;
import com.renbetor.apogeeconnect.Utils;
import com.renbetor.apogeeconnect.ViewDataActivity;
import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.configuration.LiveValueConfiguration;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles manual recording of live data points into a table,
 * stored in a file per device.
 */
public class ManualDataCollection {
    /**
     * Constants
     */
    private static final String RECORDED_DATA_FILENAME = "recorded_data_";
    /**
     * View Objects
     */
    private Button clearTableButton;
    private Button exportDataButton;
    private Button recordDataButton;
    /**
     * Class variables
     */
    // View variables
    private LiveValueConfiguration mConfiguration = LiveValueConfiguration.defaultOutputs;
    private RecyclerView recyclerView;
    private StringRecyclerViewAdapter adapter;
    private Activity mParentActivity;
    private double[] mLiveData = new double[0];
    private List<String> recordedData = new ArrayList<>();
    // File IO
    private String mFilename = "record_data_womp_womp";

    /**
     * Construct the class using the parent Activity activity
     *
     * @param parent The parent activity.
     */
    public ManualDataCollection(Activity parent) {
        mParentActivity = parent;
        loadRecords();
    }

    /**
     * A null or empty address keeps the previous filename. The matching file is then loaded either
     * way.
     */
    public void setDeviceAddress(String deviceAddress) {
        if (!(deviceAddress == null || deviceAddress.isEmpty())) {
            mFilename = RECORDED_DATA_FILENAME + deviceAddress;
        }
        loadRecords();
    }

    /**
     * The lines read from the file replace those of recordedData.
     */
    private void loadRecords() {
        if (mFilename == null || mParentActivity == null) return;
        recordedData.clear();
        // A missing file throws FileNotFoundException, which is an IOException, so the list is
        // left empty.
        try (FileInputStream fis = mParentActivity.openFileInput(mFilename)) {
            while (fis.available() > 0) {
                recordedData.add(getLine(fis));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads bytes until a newline, which is consumed but not kept, or until available() reports
     * nothing left, and decodes them as the UTF-8 that saveRecords writes.
     */
    private String getLine(FileInputStream fis) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int c = fis.read();
            while (c != '\n' && fis.available() > 0) {
                line.write(c);
                c = fis.read();
            }
        } catch (IOException e) {
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private void saveRecords() {
        if (mFilename == null || mParentActivity == null) return;
        // The whole list overwrites the file on each save, and the file is private to this app.
        try (FileOutputStream fos = mParentActivity.openFileOutput(mFilename, Context.MODE_PRIVATE)) {
            for (String line : recordedData) {
                // Each record ends with '\n', the separator getLine splits on, so a record must
                // not contain a newline itself.
                fos.write(line.getBytes(StandardCharsets.UTF_8));
                fos.write('\n');
            }
        } catch (IOException e) {
            Utils.showToast(mParentActivity, "Recorded data could not be saved.");
        }
    }

    /**
     * View Methods
     */
    public void setupViews(DeviceUtils.SENSOR_ID sensorID) {
        // The configuration is set first because the calculator and the export headers both come
        // from it.
        mConfiguration = sensorID.getLiveValueConfiguration();
        initializeViews();
        linkViews();
        populateViews(sensorID);
    }

    public void initializeViews() {
        recyclerView = (RecyclerView) mParentActivity.findViewById(R.id.recordedDataRecylerView);
        clearTableButton = (Button) mParentActivity.findViewById(R.id.recordedDataClearChart);
        exportDataButton = (Button) mParentActivity.findViewById(R.id.recordedDataViewDataButton);
        recordDataButton = (Button) mParentActivity.findViewById(R.id.meterRecordDataButton);
    }

    public void linkViews() {
        clearTableButton.setOnClickListener(onClearTableClicked);
        exportDataButton.setOnClickListener(onExportDataClicked);
        recordDataButton.setOnClickListener(onRecordDataClicked);
        // Setup recycler view.
        adapter = new StringRecyclerViewAdapter(recordedData, mParentActivity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mParentActivity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void populateViews(DeviceUtils.SENSOR_ID sensorID) {
    }

    public void setLiveData(double[] liveData) {
        mLiveData = liveData;
    }

    public void saveRecordedData() {
        saveRecords();
    }

    /**
     * CLICK LISTENERS
     */
    /**
     * Remove all data from the table and reset the adapter.
     */
    final View.OnClickListener onClearTableClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
            builder.setTitle("Clear Table");
            builder.setMessage("Remove all manually collected data points?");
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This clears the list in memory only. The file keeps the old lines until
                    // saveRecordedData runs.
                    recordedData.clear();
                    adapter.notifyDataSetChanged();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Add the current data point to the table.
     */
    final View.OnClickListener onRecordDataClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The parent must be a MeterActivity; any other Activity makes this cast throw
            // ClassCastException.
            MeterActivity meterActivity = (MeterActivity) mParentActivity;
            double[] line = null;
            if (meterActivity != null) {
                line = meterActivity.getLiveData();
            } else {
                line = mLiveData;
            }

            DataCalculatorMetaInfo dataInfo = new DataCalculatorMetaInfo(
                    DeviceSdkManager.getInstance(mParentActivity),
                    meterActivity.getBluetoothDevice(), TimeZone.getDefault());

            // Raw live values go through the sensor's calculator first. The number of outputs
            // decides how many columns the row gets.
            line = mConfiguration.dataCalculator.calculate(line, dataInfo);

            StringBuilder lineBuilder = new StringBuilder();

            // Add the time
            DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
            String formattedTime = formatter.format(System.currentTimeMillis());
            lineBuilder.append(formattedTime);

            // Add the numeric data
            for (double value : line) {
                lineBuilder.append("; ")
                         .append(String.format(Locale.getDefault(), "%.4f", value));
            }
            // Create a String to add to the list
            recordedData.add(lineBuilder.toString());
            // Notify the recycler view that the list has updated
            adapter.notifyDataSetChanged();
            // Scroll to the latest point added (the last one)
            recyclerView.scrollToPosition(recordedData.size() - 1);

        }
    };

    /**
     * Move to an activity that allows for data to be exported in text form.
     */
    private final View.OnClickListener onExportDataClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent viewDataIntent = new Intent(mParentActivity, ViewDataActivity.class);

            StringBuilder columnHeaders = new StringBuilder();
            // The header uses the same "; " separator as the rows. Its column names come from
            // outputsResources, one per calculator output.
            columnHeaders.append("Time");
            // Include data from the configuration
            for (int outputResource : mConfiguration.outputsResources) {
                columnHeaders.append("; ").append(mParentActivity.getResources().getString(outputResource));
            }
            List<String> dataForTransfer = new ArrayList<>(recordedData.size() + 1);
            dataForTransfer.add(columnHeaders.toString());
            dataForTransfer.addAll(recordedData);

            // The cast holds because dataForTransfer was created as an ArrayList.
            viewDataIntent.putStringArrayListExtra("EXTRA_DATA_LIST",
                    (ArrayList<String>) dataForTransfer);
            // Inform the intent about which list will be used
            viewDataIntent.putExtra("EXTRA_CALLER_TYPE", Utils.METER_ACTIVITY_TYPE);

            // Start the activity
            mParentActivity.startActivity(viewDataIntent);
        }
    };
}
