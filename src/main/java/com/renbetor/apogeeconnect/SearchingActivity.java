package com.renbetor.apogeeconnect;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.device.DeviceListener;
import com.renbetor.apogeeconnect.device.DeviceListenerHelper;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains code for scanning for MicroCaches and EnviroCaches.
 * It will connect to any of these devices when pressed on, as well as display an animation while searching is occurring and the connection is being made.
 */
public class SearchingActivity extends AppCompatActivity implements DeviceSdkManager.ServiceConnectionListener, StringRecyclerViewAdapter.ItemPressedInterface {

    /**
     * Reposts itself every 6000 ms while imageView is visible. It is created in onStart and
     * removed in onStop.
     */
    Runnable animationRunnable;
    /**
     * Tracks only this instance's scan. The binder's scanning state is separate and outlives the
     * activity.
     */
    private boolean mIsScanning;

    final Handler animationHandler = new Handler();
    StringRecyclerViewAdapter adapter;
    ImageView imageView;
    ImageView imageView2;
    ProgressBar searching;
    TextView searchingTextView;
    TextView searchingTipTextView;
    /**
     * deviceAddress and deviceNames are parallel lists: both are appended together, so index i
     * names the same device in each. The adapter shows deviceNames, and onItemPressed maps the
     * pressed index back into deviceAddress.
     */
    List<String> deviceAddress;
    List<String> deviceNames;
    private BluetoothDevice mDevice;
    private SensorSetupActivity setupDialog;
    // Registered on the application context in onStart and unregistered from it in onStop.
    private BroadcastReceiver screenOffReceiver;

    // Launchers for dealing with SensorSetupActivity or enabling Bluetooth
    private ActivityResultLauncher<Intent> sensorSetupLauncher;
    private ActivityResultLauncher<Intent> enableBleLauncher;

    /**
     * Null until onServiceConnected, so every use checks it first.
     */
    private DeviceService.DeviceBinder mBinder;
    private DeviceSdkManager sdkManager;

    /** The duration of time we will scan for devices for */
    private static final int SCAN_DURATION = 15000;
    /** Request code legacy without ActivityResultLaunchers */
    public static final int DEVICE_ADDED_RESULT = 911;
    /** The maximum number of retries to connect to a device */
    private static final int MAX_NUMBER_RETRIES = 2;

    /** A handler that becomes associated with the main thread */
    private final Handler mHandler = new Handler();

    /** The number of times we tried to connect to a Device when it was disconnected unexpectedly */
    private int mNumberRetries = 0;

    RecyclerView recyclerView;

    /**
     * This is how we will receive the results of scanning for devices
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice bluetoothDevice = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();

            if (scanRecord == null) {
                return;
            }

            SparseArray<byte[]> data = scanRecord.getManufacturerSpecificData();

            //If our data instance is greater than 0, we have found at least one packet and should
            // add the device to the list of devices. An advertisement without manufacturer data has none.
            if (data != null && data.size() > 0) {

                // Only the first manufacturer entry is examined. Its key is the manufacturer id,
                // and any further entries in the same advertisement are ignored.
                int manufacturerId = data.keyAt(0);

                //Filter out any device without the expected manufacturer id
                if (manufacturerId != 1604) {
                    return;
                }

                byte[] bluetoothData = data.valueAt(0);
                String deviceName = "";
                try {
                    // ISO-8859-1 maps every byte to one character, so any payload decodes and
                    // deviceName has exactly one char per byte.
                    deviceName = new String(bluetoothData, StandardCharsets.ISO_8859_1);
                } catch (UnsupportedOperationException ignored) { }
                String address = bluetoothDevice.getAddress();

                // Repeated advertisements from the same device are dropped, so each address is
                // listed once. Results without an address are ignored.
                if (address != null && !deviceAddress.contains(address)) {

                    deviceAddress.add(address);
                    deviceNames.add(deviceName);

                    // Only the first device found switches from the searching view to the list.
                    // Hiding imageView also ends the animation loop, because its runnable returns
                    // when imageView is not visible.
                    if (deviceNames.size() == 1) {
                        recyclerView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                        imageView2.setVisibility(View.INVISIBLE);
                        searching.setVisibility(View.INVISIBLE);
                        searchingTextView.setVisibility(View.INVISIBLE);
                        searchingTipTextView.setVisibility(View.INVISIBLE);
                    }

                    // A full refresh is used; entries are only ever appended at the end.
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Do nothing
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Do nothing
        }
    };

    /** Listens for Device events */
    private final DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onDeviceConnected(BluetoothDevice device, int connectionState) {
            // Keep track of the active device.
            mDevice = device;
        }

        // mDevice is read for the result or the retry. A retry keeps it for the next disconnect;
        // otherwise it is cleared at the end of this method.
        @Override
        public void onDeviceDisconnected(BluetoothDevice device, int connectionState) {
            // If we are in the setup wizard, dismiss it and return the device.
            if (setupDialog != null) {

                // Dismiss the setup wizard.
                getSupportFragmentManager().popBackStackImmediate();

                Intent intent = new Intent();
                intent.putExtra("EXTRA_DEVICE", mDevice);
                setResult(RESULT_OK, intent);

            } else {
                // If we have not exhausted the number retries, then try to connect again.
                // Otherwise show a toast to let the user know that the connection failed.
                if (mNumberRetries < MAX_NUMBER_RETRIES) {
                    // Counts reconnects only. onItemPressed resets it for each new device choice.
                    mNumberRetries++;
                    connect(mDevice);
                    return;
                } else {
                    Toast.makeText(SearchingActivity.this, "Device could not be paired", Toast.LENGTH_SHORT).show();
                    searching.setVisibility(View.INVISIBLE);
                }
            }
            mDevice = null;
        }

        // The device is handed to the setup wizard before this screen finishes. The scan is
        // stopped so no further results arrive.
        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice device) {
            startSetupActivity(device);
            stopScan();
            finish();
        }

        @Override
        public void onBatteryLevelChanged(BluetoothDevice device, int batteryLevel) {
        }
        @Override
        public void onLiveDataChanged(BluetoothDevice device, double[] data) {
        }
        @Override
        public void onLoggedDataChanged(BluetoothDevice device, double[] data, int timestamp) {
        }
    };

    /** This receiver is how we will know of when the bluetooth state has changed. */
    final BroadcastReceiver mBleStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is absent, and it matches no branch below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // If Bluetooth was turned off, then let the user know and then enable it again.
                if (state == BluetoothAdapter.STATE_OFF) {
                    Utils.showToast(SearchingActivity.this, getString(R.string.ble_turned_off));
                    enableBle();
                }
            }
        }
    };

    /** Stops scanning once the scan duration has elapsed */
    final Runnable mBleScannerTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Stores the device before connecting so disconnect callbacks can retry or report it.
     */
    private void connect(BluetoothDevice device) {
        // Show the progress bar when connecting to the device.
        searching.setVisibility(View.VISIBLE);

        // Attempt to connect to the device.
        this.mDevice = device;
        sdkManager.connectToDevice(SearchingActivity.this, device, DeviceService.class);
        sdkManager.setSelectedDevice(device);
    }

    @Override
    public void onServiceConnected() {
        // Scanning is prepared only when the binder does not already report a scan in progress.
        // That state survives this activity instance.
        mBinder = (DeviceService.DeviceBinder) sdkManager.getDeviceBinder();
        if (!mBinder.isScanningState()) {
            prepareForScanning();
        }
    }

    /**
     * Tells whether Location services are enabled for our app
     * @return <code>true</code>, if Location Services are enabled.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A missing setting leaves the mode at OFF, so it is reported as disabled. Below M,
            // location is always treated as enabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException ignored) { }

            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            return true;
        }
    }

    /**
     * Checks run in order: permission, location services, then Bluetooth. The first one that fails
     * decides the outcome, and no scan starts. Without ACCESS_FINE_LOCATION on M and above,
     * nothing happens here.
     */
    private void prepareForScanning() {
        if (Utils.checkIfVersionIsMarshmallowOrAbove()) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (!isLocationEnabled()) {
                    Toast.makeText(this, "Location services disabled.", Toast.LENGTH_SHORT).show();
                } else if (!isBleEnabled()) {
                    enableBle();
                } else {
                    handleStartScan();
                }
            }

        } else {
            if (!isBleEnabled()) {
                enableBle();
            } else {
                handleStartScan();
            }
        }
    }

    private void handleStartScan() {
        if (mBinder != null) {
            // The binder flag is shared across instances. It is set before startScan so a second
            // caller returns here.
            if (mBinder.isScanningState()) {
                return;
            }
            mBinder.setScanningState(true);
            startScan();
        }
    }

    private void startScan() {
        // Prevents registering mScanCallback twice.
        if (mIsScanning) return;

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .setUseHardwareBatchingIfSupported(false)
                .setUseHardwareFilteringIfSupported(false)
                .build();

        // An empty filter list delivers every advertisement. Filtering by manufacturer id is done
        // in onScanResult.
        scanner.startScan(new ArrayList<>(), settings, mScanCallback);
        mIsScanning = true;

        // One timeout per started scan; stopScan and stopScanOnRotation remove it.
        mHandler.postDelayed(mBleScannerTimeoutRunnable, SCAN_DURATION);
    }

    private void stopScan() {
        if (mBinder != null) {
            // Cleared even when this instance was not scanning, so the next instance may start a
            // new scan.
            mBinder.setScanningState(false);
        }

        if (mIsScanning) {
            Log.v("MICRO_CACHE", "Stopping scan");
            mHandler.removeCallbacks(mBleScannerTimeoutRunnable);
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            mIsScanning = false;
        }
    }

    /**
     * Runs only when the activity is stopping without finishing. Like stopScan, it clears the
     * binder's scanning state, so onServiceConnected scans again when the activity returns.
     */
    private void stopScanOnRotation() {
        if (!isFinishing() && mIsScanning) {
            if (mBinder != null) {
                mBinder.setScanningState(false);
            }
            Log.v("MICRO_CACHE", "Stopping scan on rotation");
            mHandler.removeCallbacks(mBleScannerTimeoutRunnable);
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            mIsScanning = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These prompts repeat each time the activity becomes visible.
        if (!isBleEnabled()) {
            enableBle();
        }

        if (!isLocationEnabled()) {
            enableLocationServices();
        }

        animationRunnable = new Runnable() {
            @Override
            public void run() {

                boolean microCacheon = imageView.getVisibility() == View.VISIBLE;

                if (!microCacheon) {
                    return;
                }

                ObjectAnimator scaleXTwo = ObjectAnimator.ofFloat(imageView, "scaleX", 0.8f);
                ObjectAnimator scaleYTwo = ObjectAnimator.ofFloat(imageView, "scaleY", 0.8f);
                ObjectAnimator translateXTwo = ObjectAnimator.ofFloat(imageView, "translationX", -200);
                ObjectAnimator zeroTwo = ObjectAnimator.ofFloat(imageView, "translationX", 0);
                ObjectAnimator yTwo = ObjectAnimator.ofFloat(imageView, "translationY", -75);
                ObjectAnimator zeroTwo2 = ObjectAnimator.ofFloat(imageView, "translationY", 0);
                ObjectAnimator scaleXTwo2 = ObjectAnimator.ofFloat(imageView, "scaleX", 1);
                ObjectAnimator scaleYTwo2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1);
                ObjectAnimator x2Two2 = ObjectAnimator.ofFloat(imageView, "translationX", 200);
                ObjectAnimator zeroTwo3 = ObjectAnimator.ofFloat(imageView, "translationX", 0);
                ObjectAnimator zeroTwo4 = ObjectAnimator.ofFloat(imageView2, "translationY", 0);
                ObjectAnimator scaleXTwo3 = ObjectAnimator.ofFloat(imageView2, "scaleX", 1);
                ObjectAnimator scaleYTwo3 = ObjectAnimator.ofFloat(imageView2, "scaleY", 1);
                ObjectAnimator x2Two3 = ObjectAnimator.ofFloat(imageView2, "translationX", 200);
                ObjectAnimator zeroTwo5 = ObjectAnimator.ofFloat(imageView2, "translationX", 0);
                ObjectAnimator scaleXTwo4 = ObjectAnimator.ofFloat(imageView2, "scaleX", 0.8f);
                ObjectAnimator scaleYTwo4 = ObjectAnimator.ofFloat(imageView2, "scaleY", 0.8f);
                ObjectAnimator translateXTwo2 = ObjectAnimator.ofFloat(imageView2, "translationX", -200);
                ObjectAnimator zeroTwo6 = ObjectAnimator.ofFloat(imageView2, "translationX", 0);
                ObjectAnimator yTwo2 = ObjectAnimator.ofFloat(imageView2, "translationY", -75);

                // Timeline of one 6000 ms cycle. From 0 to 2000 ms, imageView shrinks to 0.8 and
                // rises 75 px while swinging to -200 px and back. At the same time, imageView2
                // grows to 1 and drops to 0 while swinging to +200 px and back. From 3000 to 5000
                // ms the two images mirror these moves, so they trade places.
                scaleXTwo.setDuration(2000);
                scaleYTwo.setDuration(2000);
                translateXTwo.setDuration(1000);
                zeroTwo.setStartDelay(1000);
                zeroTwo.setDuration(1000);
                yTwo.setDuration(2000);
                scaleXTwo2.setDuration(2000);
                scaleYTwo2.setDuration(2000);
                scaleXTwo2.setStartDelay(3000);
                scaleYTwo2.setStartDelay(3000);
                x2Two2.setStartDelay(3000);
                x2Two2.setDuration(1000);
                zeroTwo3.setStartDelay(4000);
                zeroTwo3.setDuration(1000);
                zeroTwo2.setDuration(2000);
                zeroTwo2.setStartDelay(3000);
                scaleXTwo3.setDuration(2000);
                scaleYTwo3.setDuration(2000);
                x2Two3.setDuration(1000);
                zeroTwo5.setStartDelay(1000);
                zeroTwo5.setDuration(1000);
                zeroTwo4.setDuration(2000);
                scaleXTwo4.setDuration(2000);
                scaleYTwo4.setDuration(2000);
                scaleXTwo4.setStartDelay(3000);
                scaleYTwo4.setStartDelay(3000);
                translateXTwo2.setStartDelay(3000);
                translateXTwo2.setDuration(1000);
                zeroTwo6.setStartDelay(4000);
                zeroTwo6.setDuration(1000);
                yTwo2.setDuration(2000);
                yTwo2.setStartDelay(3000);

                AnimatorSet deviceImageAnimations = new AnimatorSet();
                AnimatorSet enviroAnimations = new AnimatorSet();
                deviceImageAnimations.playTogether(translateXTwo, scaleXTwo, scaleYTwo, zeroTwo, yTwo, scaleXTwo2, scaleYTwo2, x2Two2, zeroTwo3, zeroTwo2);
                enviroAnimations.playTogether(scaleXTwo4, scaleYTwo4, translateXTwo2, zeroTwo6, yTwo2, scaleXTwo3, scaleYTwo3, x2Two3, zeroTwo5, zeroTwo4);
                deviceImageAnimations.start();
                enviroAnimations.start();

                // At 1000 ms the images sit at their widest horizontal offsets, -200 and +200 px.
                // Changing z-order there avoids a visible jump.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView2.bringToFront();
                    }
                }, 1000);

                // At 4000 ms the swing is at its widest again, this time with imageView's offset
                // mirrored to +200 px.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.bringToFront();
                    }
                }, 4000);

                // The animations end at 5000 ms, so each cycle has a 1000 ms pause before the
                // next.
                animationHandler.postDelayed(animationRunnable, 6000);

            }
        };

        // The first cycle runs immediately.
        animationHandler.postDelayed(animationRunnable, 0);

        // Binding leads to onServiceConnected, which starts the scanning checks.
        sdkManager.bindService(this, DeviceService.class);

        screenOffReceiver = new ScreenOffReceiver();
        getApplicationContext().registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Registered in onStart and unregistered in onStop, so callbacks arrive only while
        // visible.
        DeviceListenerHelper.registerDeviceListener(this, mDeviceListener);
        registerReceiver(mBleStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    private boolean isBleEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            return (adapter != null && adapter.isEnabled());
        } else {
            return false;
        }
    }

    private void enableLocationServices() {
        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        this.startActivity(myIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        animationHandler.removeCallbacks(animationRunnable);

        if (mBinder != null) {
            // Lets the binder know whether this stop is final or the activity may come back.
            mBinder.setActivityFinishing(isFinishing());
        }

        // This is a no-op when finishing. The cancel and service discovery paths call stopScan
        // themselves before finish.
        stopScanOnRotation();
        sdkManager.unbindService(this);

        unregisterReceiver(mBleStateChangedReceiver);
        getApplicationContext().unregisterReceiver(screenOffReceiver);
        DeviceListenerHelper.unregisterDeviceListener(this, mDeviceListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Prevent the orientation of the activity from changing.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException ignored) {
        }

        setContentView(R.layout.activity_searching);

        // Touches outside do not close the screen; the cancel button is the intended way out.
        setFinishOnTouchOutside(false);

        sdkManager = DeviceSdkManager.getInstance(getApplicationContext());

        recyclerView = (RecyclerView) findViewById(R.id.searchingListView);
        imageView = (ImageView) findViewById(R.id.microCacheImage);
        imageView2 = (ImageView) findViewById(R.id.enviroCacheImage);
        searching = (ProgressBar) findViewById(R.id.searching);
        searchingTextView = (TextView) findViewById(R.id.searchingTextView);
        searchingTipTextView = (TextView) findViewById(R.id.searchingTipTextView);

        deviceAddress = new ArrayList<>();
        deviceNames = new ArrayList<>();

        // The adapter holds this same list, so appending to deviceNames plus notifyDataSetChanged
        // updates the view.
        adapter = new StringRecyclerViewAdapter(deviceNames, this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Initialize the setup wizard launcher
        sensorSetupLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The result code is read but not acted on.
                    result.getResultCode();
                });

        // Initialize the enableBle launcher
        enableBleLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The answer to the request to enable Bluetooth is handled under
                    // REQUEST_ENABLE_BT.
                    onActivityResult(Utils.REQUEST_ENABLE_BT, result.getResultCode(), result.getData());
                });

        Button cancelSearch = (Button) findViewById(R.id.cancelSearch);

        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                stopScan();
                finish();
            }
        });
    }

    /** Starts the setup wizard
     * @param currentDevice the currently selected device
     */
    public void startSetupActivity(BluetoothDevice currentDevice) {
        Intent intent = new Intent(this, SensorSetupActivity.class);
        intent.putExtra("EXTRA_DEVICE", currentDevice);
        sensorSetupLauncher.launch(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Launcher results go to the callbacks registered in onCreate, not here. Only requests
        // started with a request code arrive in this method, and the enable-Bluetooth callback
        // passes its result on under REQUEST_ENABLE_BT.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case DEVICE_ADDED_RESULT:
                // Dismiss self when the setup wizard ends.
                dismissSelf(resultCode);
                break;
            case Utils.REQUEST_ENABLE_BT:
                // Request to enable Bluetooth: finish this activity if BLE was not turned on.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                    // The toast still shows after finish(), since it is not tied to this window.
                    Toast.makeText(SearchingActivity.this, "Bluetooth was not enabled successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    // Bluetooth is on, so the search can start.
                    prepareForScanning();
                }
                break;
            default:
                break;
        }
    }

    /** Finish the activity and return a result.
     * If the result was cancelled, disconnect from the current device.
     * @param resultCode the result code to show if the activity finished.
     */
    private void dismissSelf(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_DEVICE", mDevice);
        setResult(resultCode, intent);

        if (resultCode == RESULT_CANCELED) {
            // A cancelled setup does not leave the device connected.
            sdkManager.disconnectFromDevice(mDevice);
        }
        finish();
    }

    private void enableBle() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

        // Launch the BLE enableBle launcher
        enableBleLauncher.launch(intent);
    }

    @Override
    public void onItemPressed(int index) {
        // The scan is stopped before connecting. The index comes from the adapter, which matches
        // deviceAddress because the two lists are parallel.
        stopScan();
        mNumberRetries = 0;
        connect(Utils.getBluetoothDevice(getApplicationContext(), deviceAddress.get(index)));
    }
}
