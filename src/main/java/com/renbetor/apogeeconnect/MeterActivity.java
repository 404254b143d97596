package com.renbetor.apogeeconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.configuration.LiveChartConfiguration;
import com.renbetor.apogeeconnect.device.DeviceListener;
import com.renbetor.apogeeconnect.device.DeviceListenerHelper;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.renbetor.apogeeconnect.fragments.LiveDataChartFragment;
import com.renbetor.apogeeconnect.fragments.LiveValuesDisplay;
import com.renbetor.apogeeconnect.fragments.ManualDataCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Activity for showing basic information about the device and its sensor readings.
 */
public class MeterActivity extends FragmentActivity implements DeviceSdkManager.ServiceConnectionListener {
    String mDeviceAddress;
    DeviceUtils.SENSOR_ID mSensorID;
    private DeviceUtils.SENSOR_ID mOldSensorID;
    ManualDataCollection mManualDataCollection;
    LiveValuesDisplay mLiveValuesDisplay;

    private final Context mContext = this;

    private BluetoothDevice mDevice;
    private DeviceSdkManager sdkManager;
    private DeviceService.DeviceBinder mBinder;

    // Chart related fields
    private LiveChartConfiguration[] mChartConfiguration = {LiveChartConfiguration.defaultLiveChart};
    private List<LiveDataChartFragment> mCharts = new ArrayList<>(10);

    Handler mHandler = new Handler();

    private DeviceListener mDeviceListener = new DeviceListener() {

        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice, int status) {

        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int status) {

        }

        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onBatteryLevelChanged(BluetoothDevice bluetoothDevice, int batteryLevel) {
            // Turn off further battery level notifications.
            sdkManager.enableBatteryLevelNotifications(mDevice, false);
        }

        @Override
        public void onLiveDataChanged(BluetoothDevice bluetoothDevice, double[] liveData) {
            // This listener receives events for every device; only readings from mDevice drive
            // this screen. BluetoothDevice equality compares hardware addresses.
            if (bluetoothDevice.equals(mDevice))
                setLiveData(liveData);
        }

        @Override
        public void onLoggedDataChanged(BluetoothDevice bluetoothDevice, double[] batch, int timestamp) {

        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        // Re-enable live data notifications.
        if (sdkManager.isConnected(mDevice))
            sdkManager.enableLiveDataNotifications(mDevice, true);

        // The sensor id is read again on every resume, so the charts follow what the manager
        // reports now. The values display and manual collection still use mSensorID from onCreate.
        setupChartsForSensor(sdkManager.getSensorId(mDevice));
    }

    @Override
    protected void onPause() {
        // Recorded data is saved on every pause, including when finishing, before super.onPause.
        mManualDataCollection.saveRecordedData();
        super.onPause();
    }

    private ScreenOffReceiver screenOffReceiver;

    @Override
    protected void onStart() {
        super.onStart();

        if(!isBleEnabled()) {
            enableBle();
        }

        if(!isLocationEnabled()) {
            enableLocationServices();
        }

        // Establish connection to DeviceService
        sdkManager.bindService(this, DeviceService.class);

        // Listen for the screen turning off.
        screenOffReceiver = new ScreenOffReceiver();
        // The application context keeps this registration independent of the activity context used
        // for the BLE receiver below.
        getApplicationContext().registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // Register broadcast receiver for BLE adapter state changes
        registerReceiver(mBleStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBinder != null) {
            // This must run before unbindService. mBinder is set only in onServiceConnected, so an
            // activity stopped before binding completes skips this step.
            mBinder.setActivityFinishing(isFinishing());
        }
        // Remove connection to DeviceService
        sdkManager.unbindService(this);
        unregisterReceiver(mBleStateChangedReceiver);
        // The receiver was registered on the application context, so it must be unregistered on
        // that same context. Unregistering it through the activity would throw
        // IllegalArgumentException.
        getApplicationContext().unregisterReceiver(screenOffReceiver);
    }

    /**
     * Initialization of the Activity after it is first created.
     * Setup look of activity, initialize member variables and observers.
     *
     * @param savedInstanceState Information passed from the previous Activity before being killed by Android.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is fixed, so rotation never recreates the activity and the fragment references
        // in mCharts stay current.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);

        // Get Extras that started activity and initialize sensor ID
        final Bundle extras = getIntent().getExtras();

        // Setup the Device Manager
        sdkManager = DeviceSdkManager.getInstance(getApplicationContext());
        if (extras != null) {
            mDevice = extras.getParcelable("EXTRA_DEVICE");
            if (mDevice != null) {
                mDeviceAddress = mDevice.getAddress();
                mSensorID = sdkManager.getSensorId(mDevice);
            }
        }


        // Get the views for the meter display
        mLiveValuesDisplay = new LiveValuesDisplay((RecyclerView) findViewById(R.id.liveReadingRecyclerView));
        // Setup the live values display with initially no live data
        mLiveValuesDisplay.configure(mSensorID, null);

        // Manual data collection display
        mManualDataCollection = new ManualDataCollection(this);
        mManualDataCollection.setupViews(mSensorID);
        mManualDataCollection.setDeviceAddress(mDeviceAddress);

        // Set up chart fragment references
        initializeChartFragments();

        DeviceListenerHelper.registerDeviceListener(this, mDeviceListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DeviceListenerHelper.unregisterDeviceListener(this, mDeviceListener);
    }

    /**
     * This broadcast receiver listens for changes to the BLE adapter state (ON/OFF)
     */
    final BroadcastReceiver mBleStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Utils.showToast(MeterActivity.this, getString(R.string.ble_turned_off));

                        // Forcefully enable BLE
                        enableBle();
                        break;
                    default:
                        // Intermediate states ignored
                        break;
                }

            }
        }
    };

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public double[] getLiveData() {
        if (sdkManager.isConnected(mDevice))
            return sdkManager.getLiveData(mDevice);
        else
            return new double[0];
    }
    /**
     * Pass live data to the charts, the live values display and the manual data collection.
     *
     * @param liveData An array of the incoming data.
     */
    private void setLiveData(double[] liveData) {

        // Metadata is built fresh for each sample with the current default time zone, so a zone
        // change applies from the next point.
        DataCalculatorMetaInfo dataCalculatorMetaInfo = new DataCalculatorMetaInfo(sdkManager, mDevice, TimeZone.getDefault());

        for (int i = 0; i < mChartConfiguration.length; i++)
        {
            // mCharts holds exactly 10 entries, so a chart configuration longer than 10 would
            // throw IndexOutOfBoundsException here. Before the first onResume the default
            // configuration has length 1.
            mCharts.get(i).addDataPoint(liveData, dataCalculatorMetaInfo);
        }

        // The display is reconfigured on every sample; before the first sample it was configured
        // with null metadata.
        mLiveValuesDisplay.configure(mSensorID, dataCalculatorMetaInfo);
        mLiveValuesDisplay.setLiveData(liveData);
        mManualDataCollection.setLiveData(liveData);
    }

    /**
     * Since the charts can be hidden and shown based on sensors in use, we need to create reference to each one of the graph fragments.
     */
    private void initializeChartFragments() {
        FragmentManager fm = getSupportFragmentManager();
        // add(index, ...) needs index <= size, so these calls must stay in ascending order on an
        // empty list. A layout without one of these ids adds null, and later chart calls on that
        // slot throw NullPointerException.
        mCharts.add(0, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_0));
        mCharts.add(1, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_1));
        mCharts.add(2, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_2));
        mCharts.add(3, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_3));
        mCharts.add(4, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_4));
        mCharts.add(5, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_5));
        mCharts.add(6, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_6));
        mCharts.add(7, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_7));
        mCharts.add(8, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_8));
        mCharts.add(9, (LiveDataChartFragment) fm.findFragmentById(R.id.live_graph_fragment_9));
    }

    /**
     * Set up the chart display with the necessary configuration for the new sensor type.
     *
     * @param sensorId ID of the sensor that's currently being displayed and needs it's chart set up.
     */
    private void setupChartsForSensor(DeviceUtils.SENSOR_ID sensorId) {
        mChartConfiguration = sensorId.getLiveChartConfiguration();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        for (int i = 0; i < mCharts.size(); i++) {
            if (i < mChartConfiguration.length) {
                mCharts.get(i).applySettings(mChartConfiguration[i]);
                ft.show(mCharts.get(i));
            }
            else {
                // These charts are beyond the points where the showing is. Thus, should just be hidden.
                mCharts.get(i).applySettings(LiveChartConfiguration.hiddenLiveChart);
                ft.hide(mCharts.get(i));
            }
        }

        // Only commit while the activity is not finishing.
        if (!isFinishing())
            ft.commit();
    }

    /**
     * Does this device have a turned on BLE adapter present?
     *
     * @return True if BLE Adapter is present and turned on; false otherwise.
     */
    private boolean isBleEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (adapter != null) {
                // No Bluetooth manager or no adapter is reported the same as an adapter that is
                // switched off.
                return adapter.isEnabled();
            }
        }
        return false;
    }

    /**
     * Redirect the user to Android "Bluetooth On" screen.
     */
    private void enableBle() {
        Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBluetoothIntent, Utils.REQUEST_ENABLE_BT);
    }

    /**
     * Does this device have a turned on location source?
     *
     * @return Return true if Android location is turned on or API < 23, false otherwise
     */
    public boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;

        // Location mode is only checked in API 23+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // LOCATION_MODE is read only on API 23+; a missing setting counts as off.
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }
            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }

        // Below API 23, return true
        return true;
    }

    /**
     * Redirect the user to Android Settings where the user can turn on location source.
     */
    private void enableLocationServices() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onServiceConnected() {
        mBinder = (DeviceService.DeviceBinder) sdkManager.getDeviceBinder();
        // Binding is asynchronous, so live notifications for a freshly bound service start here.
        // onResume covers returning to a device that is already connected.
        sdkManager.enableLiveDataNotifications(mDevice, true);
    }

}
