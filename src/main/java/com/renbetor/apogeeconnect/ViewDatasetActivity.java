/*
 * Shows one saved sensor, passed in the EXTRA_DEVICE extra. Each onResume reads the sensor's
 * active dataset through DeviceSdkManager and feeds it to ten chart fragments, configured by the
 * model's log chart list; charts beyond that list are hidden. Buttons open the meter, settings,
 * log collection, export and dataset option screens, and deviceIntent gives each of them the same
 * device extra. A local broadcast receiver, registered for the activity's whole life, shows
 * collection progress; when a collection ends, it makes the collected dataset active and reloads
 * the charts. The service binding follows onStart and onStop.
 */
package com.renbetor.apogeeconnect;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.configuration.LiveValueConfiguration;
import com.renbetor.apogeeconnect.configuration.LogChartConfiguration;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import com.renbetor.apogeeconnect.device.LogCollectorService;
import com.renbetor.apogeeconnect.fragments.LogDataChartFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen of one saved sensor: charts its active dataset with the log charts of its model, lets
 * the user choose or delete a dataset, and leads to the meter, settings, log collection, export and
 * dataset option screens.
 */
public class ViewDatasetActivity extends AppCompatActivity implements DeviceSdkManager.ServiceConnectionListener
{
    /**
     * The sensor this screen shows, taken from the launching intent; every DeviceSdkManager call
     * and every screen started from here uses it.
     */
    private BluetoothDevice mDevice;
    private DeviceSdkManager sdkManager;
    /**
     * Set only in onServiceConnected, so it is null until the first bind completes; onStop checks
     * for that.
     */
    private DeviceService.DeviceBinder mBinder;

    /**
     * The ten chart fragments in layout order; loadDataset gives entry i the i-th log chart
     * configuration of the model.
     */
    private final List<LogDataChartFragment> mCharts = new ArrayList<>(10);
    /**
     * The rows last read by loadDataset; exportDataset hands this same list on, so it always
     * belongs to the dataset named in mDatasetName.
     */
    private List<DatasetUtils.LogDataPoint> mData = new ArrayList<>();
    /**
     * Empty or null when the sensor has no active dataset; the dataset options button then refuses
     * to open its screen.
     */
    private String mDatasetName;

    private Button datasetButton;
    private TextView collectionProgressTextView;
    private ProgressBar collectionProgressBar;

    /**
     * Receives both actions registered in onCreate: any intent that is not a progress update is
     * handled as the end of a collection.
     */
    private final BroadcastReceiver mLogCollectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (LogCollectorService.ACTION_LOG_COLLECTION_PROGRESS_CALLBACK.equals(intent.getAction())) {
                // The extra is a fraction, so 0.25 gives Math.round(25.0) = 25; a missing extra
                // gives 0, and the clamp turns a value such as 1.02 (102) into 100, keeping the
                // bar within 0 to 100.
                int percent = (int) Math.round(100 * intent.getDoubleExtra(LogCollectorService.LOG_COLLECTION_PROGRESS_KEY, 0));
                percent = Math.max(0, Math.min(100, percent));
                collectionProgressBar.setVisibility(View.VISIBLE);
                collectionProgressBar.setProgress(percent);
                collectionProgressTextView.setVisibility(View.VISIBLE);
                collectionProgressTextView.setText("Collecting logs: " + percent + "%");
            } else {
                // Reached for the finished callback: the progress views are hidden again.
                collectionProgressBar.setVisibility(View.GONE);
                collectionProgressTextView.setVisibility(View.GONE);
                String datasetName = intent.getStringExtra(LogCollectorService.LOG_COLLECTION_DATASET_NAME_KEY);
                // A finished intent without a dataset name leaves the active dataset as it was.
                if (!TextUtils.isEmpty(datasetName)) {
                    sdkManager.setActiveDatasetName(mDevice, datasetName);
                }
                // The collected records are written by DatabaseHandler's queue, one message at a
                // time on this thread, so the dataset is read once they have all been handled. A
                // screen that is not in front reads it in onResume instead, as its charts cannot
                // change after its state is saved.
                Looper.myQueue().addIdleHandler(() -> {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        loadDataset();
                    }
                    // Returning false removes the idle handler, so it runs once for each finished
                    // broadcast.
                    return false;
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_dataset);

        mDevice = getIntent().getParcelableExtra("EXTRA_DEVICE");
        sdkManager = DeviceSdkManager.getInstance(getApplicationContext());
        setTitle(sdkManager.getDeviceAlias(mDevice));

        datasetButton = findViewById(R.id.datasetButton);
        collectionProgressTextView = findViewById(R.id.collectionProgressTextView);
        collectionProgressBar = findViewById(R.id.collectionProgressBar);

        datasetButton.setOnClickListener(v -> showDatasetDialog());
        findViewById(R.id.meterButton).setOnClickListener(v -> startActivity(deviceIntent(MeterActivity.class)));
        findViewById(R.id.settingsButton).setOnClickListener(v ->
                startActivityForResult(deviceIntent(SettingsActivity.class), Utils.SETTINGS_ACTIVITY));
        findViewById(R.id.collectLogsButton).setOnClickListener(v ->
                startActivityForResult(deviceIntent(CollectLogsActivity.class), Utils.COLLECT_LOGS_ACTIVITY));
        findViewById(R.id.exportButton).setOnClickListener(v -> exportDataset());
        findViewById(R.id.datasetOptionsButton).setOnClickListener(v -> {
            // Dataset options need a named dataset; with none active, the user is asked to choose
            // one and nothing starts.
            if (TextUtils.isEmpty(mDatasetName)) {
                Utils.showToast(this, "Choose a dataset first.");
                return;
            }
            Intent intent = deviceIntent(AdvancedDatasetOptionsActivity.class);
            intent.putExtra("EXTRA_DATA_FILE_NAME", mDatasetName);
            startActivityForResult(intent, Utils.ADVANCED_DATASET_OPTIONS_ACTIVITY);
        });

        FragmentManager fm = getSupportFragmentManager();
        // Each id must name a LogDataChartFragment in the layout, because loadDataset calls
        // methods on every entry of mCharts.
        int[] chartIds = {R.id.log_graph_fragment_0, R.id.log_graph_fragment_1, R.id.log_graph_fragment_2,
                R.id.log_graph_fragment_3, R.id.log_graph_fragment_4, R.id.log_graph_fragment_5,
                R.id.log_graph_fragment_6, R.id.log_graph_fragment_7, R.id.log_graph_fragment_8,
                R.id.log_graph_fragment_9};
        for (int id : chartIds) {
            mCharts.add((LogDataChartFragment) fm.findFragmentById(id));
        }

        // Registered here and unregistered in onDestroy, so progress and the end of a collection
        // still arrive while another screen is in front.
        IntentFilter filter = new IntentFilter(LogCollectorService.ACTION_LOG_COLLECTION_PROGRESS_CALLBACK);
        filter.addAction(LogCollectorService.ACTION_LOG_COLLECTION_FINISHED_CALLBACK);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogCollectionReceiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogCollectionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Binding in onStart and unbinding in onStop keep the service bound only while the screen
        // is visible.
        sdkManager.bindService(this, DeviceService.class);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every screen this one opens may change the datasets, so they are read again on return.
        loadDataset();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mBinder != null) {
            // Passes isFinishing() so the binder learns whether this stop closes the screen or
            // only sends it to the background.
            mBinder.setActivityFinishing(isFinishing());
        }
        sdkManager.unbindService(this);
    }

    @Override
    public void onServiceConnected()
    {
        // Cast to DeviceService's binder, the type of the service that onStart binds.
        mBinder = (DeviceService.DeviceBinder) sdkManager.getDeviceBinder();
    }

    private Intent deviceIntent(Class<?> activity)
    {
        Intent intent = new Intent(this, activity);
        intent.putExtra("EXTRA_DEVICE", mDevice);
        return intent;
    }

    /**
     * Charts the active dataset with each log chart of the sensor's model and hides the others.
     */
    private void loadDataset()
    {
        // A null or empty name gives the "No dataset" label and an empty row list instead of a
        // dataset read.
        mDatasetName = sdkManager.getActiveDatasetName(mDevice);
        datasetButton.setText(TextUtils.isEmpty(mDatasetName) ? "No dataset" : mDatasetName);
        mData = TextUtils.isEmpty(mDatasetName) ? new ArrayList<>() : sdkManager.getDataset(mDevice, mDatasetName);
        // The meta info is built even without a dataset name; the charts receive it together with
        // the possibly empty rows.
        DataCalculatorMetaInfo metaInfo = new DataCalculatorMetaInfo(sdkManager, mDevice, mDatasetName);

        // For a model with three configurations, charts 0 to 2 get them and show, while charts 3
        // to 9 get hiddenLogChart and are hidden.
        LogChartConfiguration[] configurations = sdkManager.getSensorId(mDevice).getLogChartConfiguration();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mCharts.size(); i++) {
            LogDataChartFragment chart = mCharts.get(i);
            if (i < configurations.length) {
                chart.applySettings(configurations[i]);
                chart.setData(mData, metaInfo);
                ft.show(chart);
            } else {
                chart.applySettings(LogChartConfiguration.hiddenLogChart);
                ft.hide(chart);
            }
        }
        // All show and hide changes go into one transaction, committed once after the loop.
        ft.commit();
    }

    /**
     * Lets the user make one of the sensor's datasets the active one, or delete it.
     */
    private void showDatasetDialog()
    {
        final String[] names = sdkManager.getDatasetNames(mDevice).toArray(new String[0]);
        if (names.length == 0) {
            Utils.showToast(this, "This sensor has no datasets yet. Collect logs to make one.");
            return;
        }
        // Preselects the current dataset: for names [Spring, Summer] with Summer active this gives
        // 1, and a name not in the list (indexOf -1) falls back to 0. The one-element array lets
        // the lambdas below change the choice.
        final int[] chosen = {Math.max(0, Arrays.asList(names).indexOf(mDatasetName))};
        new AlertDialog.Builder(this)
                .setTitle("Datasets")
                .setSingleChoiceItems(names, chosen[0], (dialog, which) -> chosen[0] = which)
                .setPositiveButton("Select", (dialog, which) -> {
                    // Select and Delete both act on the item tapped last, or on the preselected
                    // item if the user tapped none.
                    sdkManager.setActiveDatasetName(mDevice, names[chosen[0]]);
                    loadDataset();
                })
                .setNegativeButton("Delete", (dialog, which) -> confirmDelete(names[chosen[0]]))
                .setNeutralButton(R.string.dialog_cancel, null)
                .show();
    }

    private void confirmDelete(final String datasetName)
    {
        new AlertDialog.Builder(this)
                .setTitle("Delete Dataset")
                .setMessage("Delete the dataset \"" + datasetName + "\" and all its data?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    sdkManager.deleteDataset(mDevice, datasetName);
                    // Deleting the active dataset makes the first remaining name active, or the
                    // empty name when none is left, so loadDataset never asks for the deleted
                    // dataset.
                    if (datasetName.equals(mDatasetName)) {
                        List<String> remaining = sdkManager.getDatasetNames(mDevice);
                        sdkManager.setActiveDatasetName(mDevice, remaining.isEmpty() ? "" : remaining.get(0));
                    }
                    loadDataset();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * ExportDataActivity takes the rows and their time zone from DatasetUtils, and one header name
     * and unit per column.
     */
    private void exportDataset()
    {
        // Nothing is exported from an empty dataset; the mData.get(0) below needs at least one
        // row.
        if (mData.isEmpty()) {
            Utils.showToast(this, "This dataset has no data to export.");
            return;
        }
        // The rows and the time zone travel through static fields of DatasetUtils, not through the
        // intent.
        DatasetUtils.DataPointTransferList = mData;
        DatasetUtils.DatasetTimezone = sdkManager.getTimezone(mDevice, mDatasetName);

        LiveValueConfiguration values = sdkManager.getSensorId(mDevice).getLiveValueConfiguration();
        // Takes the smallest of the first row's measurement count and the two resource array
        // lengths, so 2 measurements with 3 names and 3 units give 2 columns, and the header names
        // and units line up with the logged columns.
        int columns = Math.min(mData.get(0).measurements.length, Math.min(values.outputsResources.length, values.unitsResources.length));
        Intent intent = deviceIntent(ExportDataActivity.class);
        intent.putExtra("EXTRA_DATA_FILE_NAME", mDatasetName);
        intent.putExtra("EXTRA_DATA_FILE_HEADER_NAMES", Arrays.copyOf(Utils.res_arr_to_str_arr(this, values.outputsResources), columns));
        intent.putExtra("EXTRA_DATA_FILE_HEADER_UNITS", Arrays.copyOf(Utils.res_arr_to_str_arr(this, values.unitsResources), columns));
        startActivity(intent);
    }
}
