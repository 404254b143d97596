package com.renbetor.apogeeconnect;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.device.Device;
import com.renbetor.apogeeconnect.device.DeviceAdapter;
import com.renbetor.apogeeconnect.device.DeviceListener;
import com.renbetor.apogeeconnect.device.DeviceListenerHelper;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.renbetor.apogeeconnect.device.LogCollectorService;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements DeviceSdkManager.ServiceConnectionListener, DeviceAdapter.ClickListener {

    // instance variables
    private final Context mContext = this;
    private final boolean batteryLevelWarningShown = false;
    LocationManager locationManager;

    // contains the names of the permissions the application requests
    String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT};


    /*
     *  Location Listener: listener that is registered with the location manager to receive updates
     *  when the location has changed.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private String provider;
    /**
     * This request code is used by the location permission requests, and
     * onRequestPermissionsResult branches on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    // stores the available sensor cells
    public ArrayList<SensorRecyclerViewCell> sensorRecyclerViewCells = new ArrayList<>();
    
    /**
     * This tracks only this activity's own scan. The bound service keeps a separate scanning flag.
     */
    private boolean mIsScanning;
    
    private DeviceService.DeviceBinder mBinder;
    private DeviceSdkManager sdkManager;

    // list of connected BLE devices
    private List<BluetoothDevice> mConnectedBleDeviceList;
    private BluetoothDevice mDevice;
    private BroadcastReceiver screenOffReceiver;

    RecyclerView recyclerView;
    DeviceAdapter adapter;

    Handler handler = new Handler();
    Runnable runnable;
    /**
     * As a field, the count survives pause and resume.
     */
    int runnableCounter = 0;

    /**
     * This has to be a field initializer, because registerForActivityResult must be called before
     * the activity reaches STARTED. Results of activities launched through it come back in this
     * callback, not through onActivityResult.
     */
    ActivityResultLauncher<Intent> BTConnectActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        result.getData();
                    }
                }
            });

    /**
     * This request code has its own case in onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private boolean hasDenied = false;

    /***
     * DeviceListener:  An object through which the Devices communicates state changes
     * back to the Main Activity.
     */
    private final DeviceListener mDeviceListener = new DeviceListener() {
        
        @Override
        public void onDeviceConnected(final BluetoothDevice device, int connectionState) {
            // The contains check keeps the list free of duplicates when the same connection is
            // reported twice.
            if (!mConnectedBleDeviceList.contains(device)) {
                mConnectedBleDeviceList.add(device);
            }
            updateUiOnDeviceConnected(device);
        }
        
        @Override
        public void onDeviceDisconnected(final BluetoothDevice device, int connectionState) {
            if (mConnectedBleDeviceList.contains(device)) {
                mConnectedBleDeviceList.remove(device);
            }

            updateUiOnDeviceDisconnected(device);

        }

        
        /**
         * Called after services are discovered on a BLE device
         */
        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice device) {
            onServiceDiscoveryCompletion(device);
        }

        
        @Override
        public void onBatteryLevelChanged(BluetoothDevice device, final int batteryLevel) {
            String deviceAlias = sdkManager.getDeviceAlias(device);
            DeviceUtils.showBatteryWarnings(mContext, batteryLevel, deviceAlias);
        }

        
        @Override
        public void onLiveDataChanged(final BluetoothDevice device, final double[] liveData) {
        }

        @Override
        public void onLoggedDataChanged(final BluetoothDevice device, double[] loggedData, int timestamp) {

        }
    };

    /**BLE Broadcast Receiver that detects Android Bluetooth on/off changes
     * BroadcastReceiver enables you to write you own code that runs when a broadcast
     * event occurs through an intent
     *
     * Aside: system broadcasts, ie: screen has turned off or battery is low
     * user can also define their own custom broadcasts
     *
     */
    final BroadcastReceiver mBleStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(action != null){
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields BluetoothAdapter.ERROR, which falls to the default
                    // branch and is ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Utils.showToast(MainActivity.this, getString(R.string.ble_turned_off));
                            // enableBle only requests missing Bluetooth permissions. It does not
                            // switch the adapter back on.
                            enableBle();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };
    
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();

            if (record == null) return;
            // Advertisements without manufacturer-specific data under identifier 0x644 are
            // dropped, so other BLE devices never reach the saved-sensor lookup.
            byte[] bytes = record.getManufacturerSpecificData(0x644);
            if (bytes == null) return;

            final String address = device.getAddress();
            // Addresses disconnected by hand from the long-click menu are skipped. Otherwise the
            // running scan would reconnect them on their next advertisement.
            if (address != null && isNotOnRecentlyDisconnectedList(address)) {
                for (SensorRecyclerViewCell sensor : sensorRecyclerViewCells) {
                    if (sensor.address.equals(address)) {
                        Log.d("CONNECTING", address);
                        // This runs again for every advertisement a saved sensor sends while the
                        // scan is active, not only the first one.
                        connect(device);
                    }
                }
            }
        }
        
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
        
        @Override
        public void onScanFailed(int errorCode) {
        }
    };


    /**
     * Function override that allows the Toolbar menu to be populated with options
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Function override that allows the actions for each option in the Toolbar Menu
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Each action has an icon id and a text id, and both route to the same handler.
        switch (item.getItemId()) {
            case R.id.add:
            case R.id.add_text:
                onAddNewDevice();
                return true;
            case R.id.about:
            case R.id.about_text:
                final Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                return true;
            case R.id.refresh_sensors:
                // Stopping first also clears the service's scanning flag, which handleStartScan
                // would otherwise treat as a scan in progress. Clearing the disconnected list lets
                // sensors disconnected by hand reconnect on the new scan.
                stopScan();
                mRecentlyDisconnectedDevices.clear();
                prepareForScanning();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the software license
        Utils.setLicense(this);

        // lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        // get an instance of the SDK manager object
        sdkManager = DeviceSdkManager.getInstance(getApplicationContext());

        // create the list of connected BLE devices
        mConnectedBleDeviceList = new ArrayList<>();

        // create the DeviceAdapter associated with the selected sensors
        adapter = new DeviceAdapter(this, sensorRecyclerViewCells);
        adapter.setOnItemClickListener(this);

        // create the RecyclerView associated with the Sensors class and layout
        recyclerView = findViewById(R.id.sensorRecyclerView);

        // set the layout for the Main Activity
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // The adapter is attached before the first updateRecyclerView, which reads the saved
        // devices from sdkManager and ends by notifying this adapter. Both must already exist at
        // that point.
        recyclerView.setAdapter(adapter);

        // update the recycler view with the available sensors
        updateRecyclerView();

        // setup the Toolbar menu
        setupToolbar();

        // REQUEST_BLUETOOTH_PERMISSIONS is shared with enableBle and checkBluetoothPermissions, so
        // all of their results land in the same case of onRequestPermissionsResult.
        if(!hasPermissions(this, permissions)){
            ActivityCompat.requestPermissions(MainActivity.this, permissions, Utils.REQUEST_BLUETOOTH_PERMISSIONS);
        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Passing false lets getBestProvider pick a disabled provider too. The result is null when
        // no provider matches.
        provider = locationManager.getBestProvider(criteria, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // check location permissions
        checkLocationPermissions();

        // check bluetooth permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkBluetoothPermissions();
        }

        // request the Bluetooth permissions if they are not granted
        enableBle();

        // request the Bluetooth permissions again if Bluetooth is turned off
        if (isBleDisabled()) {
            enableBle();
        }

        // enable location services if they are not already enabled
        if(!isLocationEnabled()){
            enableLocationServices();
        }

        // bind the DeviceService through the SDK Manager
        sdkManager.bindService(this, DeviceService.class);
        
        // Registered once, at the first start, so that it goes on working while the screen is in
        // the background. onDestroy unregisters it.
        if (screenOffReceiver == null) {
            IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenOffReceiver = new ScreenOffReceiver();
            getApplicationContext().registerReceiver(screenOffReceiver, screenOffFilter);
        }
        // This is paired with the unregister call in onStop.
        DeviceListenerHelper.registerDeviceListener(this, mDeviceListener);
        
        // The receiver is registered here and unregistered in onStop, so it is only live while the
        // activity is visible. The pair must stay balanced, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        registerReceiver(mBleStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
    

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or permission array, or an empty array, counts as all granted.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // The method returns at the first permission that is not granted.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Function called to setup the Toolbar menu
     */
    private void setupToolbar() {
        // setup the toolbar
        getActionBar();
    }


    /**
     * Called to update the value displayed for the selected sensor on the main activity screen
     */
    @Override
    protected void onResume() {
        super.onResume();

        // update the UI on resume
        updateUiOnResume();
        // The runnable is stored in the field in the same expression that posts it, because
        // onPause removes the callbacks by that reference.
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                // The counter wraps at 60. It reads 1 to 59 on most ticks and 0 on every 60th.
                // With the 1000 ms re-post, the log check below runs about once a minute. Because
                // it is a field, it keeps counting across pause and resume.
                runnableCounter = (runnableCounter + 1) % 60;

                for (int i = 0; i < sensorRecyclerViewCells.size(); i++) {
                    SensorRecyclerViewCell sensor = sensorRecyclerViewCells.get(i);
                    BluetoothDevice bluetoothDevice = Utils.getBluetoothDevice(MainActivity.this, sensor.address);



                    // Cells whose device cannot be resolved or is not connected are skipped, so
                    // notifications and data refreshes only go to live connections.
                    if (bluetoothDevice == null || !sdkManager.isConnected(bluetoothDevice)) {
                        continue;
                    }


                    sdkManager.enableLiveDataNotifications(bluetoothDevice, true);
                    sdkManager.enableBatteryLevelNotifications(bluetoothDevice, true);

                    sensor.metaInfo = new DataCalculatorMetaInfo(sdkManager, bluetoothDevice, TimeZone.getDefault());
                    sensor.liveData = sdkManager.getLiveData(bluetoothDevice);
                    // Row positions match list indices because the adapter was built on this same
                    // list. The per-row update happens every second, which is why change
                    // animations are off.
                    adapter.notifyItemChanged(i);
                    sensor.logsToCollect = sdkManager.getLogEntriesAvailable(bluetoothDevice);


                    // re-enable live data notifications
                    sdkManager.enableLiveDataNotifications(bluetoothDevice, true);

                    // re-enable battery level notifications
                    sdkManager.enableBatteryLevelNotifications(bluetoothDevice, true);

                    // check for available sensor logs once every 60 runs
                    if(runnableCounter == 0) {

                        // Read the number of available sensor logs
                        sdkManager.readLogsAvailable(bluetoothDevice);

                        // criteria for starting log collection
                        // only start the auto log collection service if there is at least one available sensor log
                        // AND if the auto dump setting is turned on
                        if (sdkManager.getLogEntriesAvailable(bluetoothDevice) > 0 && sdkManager.getAutoDump(bluetoothDevice.getAddress())) {
                            // start the log collection service
                            final Intent intent = new Intent(getApplicationContext(), LogCollectorService.class);
                            intent.putExtra("EXTRA_DEVICE", bluetoothDevice);
                            startService(intent);
                        }
                    }


                }
                // Re-posting from inside run makes this a one-second loop that lasts until onPause
                // removes it.
                handler.postDelayed(runnable, 1000);
            }
        }, 1000);


        // check if Bluetooth is turned off and request the Bluetooth permissions
        if (isBleDisabled()) {
            enableBle();
        }

        // enable location services
        if(!isLocationEnabled()){
            enableLocationServices();
        }
    }


    /**
     * Called when the activity has become no longer visible to stop scanning on rotation
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mBinder != null) {
            // This tells the service whether this stop ends the activity or is only a recreation
            // such as rotation. updateUiOnBind reads the flag back before touching the connected
            // list.
            mBinder.setActivityFinishing(isFinishing());
        }

        // stop scanning when activity is not visible
        stopScanOnRotation();

        // unbind sensor service
        sdkManager.unbindService(this);

        // unregister Ble Receiver
        unregisterReceiver(mBleStateChangedReceiver);

        // unregister Device Listener
        DeviceListenerHelper.unregisterDeviceListener(this, mDeviceListener);
    }


    /**
     * Called when the activity stops interacting with the user.
     */
    @Override
    protected void onPause() {
        // The callbacks are removed first, so the one-second loop cannot re-enable the
        // notifications switched off below.
        handler.removeCallbacks(runnable);
        for (int i = 0; i < sensorRecyclerViewCells.size(); i++) {
            SensorRecyclerViewCell sensor = sensorRecyclerViewCells.get(i);
            BluetoothDevice bluetoothDevice = Utils.getBluetoothDevice(this, sensor.address);
            if (!sdkManager.isConnected(bluetoothDevice)) {
                continue;
            }

            sdkManager.enableLiveDataNotifications(bluetoothDevice, false);
            sdkManager.enableLoggedDataIndications(bluetoothDevice, false);
            sdkManager.enableBatteryLevelNotifications(bluetoothDevice, false);
        }

        // if the location permission is granted remove the location updates
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }

    /**
     * Clears the current instance when activity is destroyed and disconnects connected Bluetooth devices
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The SDK singleton is kept across configuration changes and only cleared when the
        // activity is really finishing.
        if (isFinishing()) {
            DeviceSdkManager.clearInstance();
        }
        getApplicationContext().unregisterReceiver(screenOffReceiver);

        for(BluetoothDevice device : mConnectedBleDeviceList) {
            if(sdkManager.isConnected(device)) {
                sdkManager.disconnectFromDevice(device);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check requestCode against the different requestCode values
        switch (requestCode) {
            case Utils.REQUEST_BLUETOOTH_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    checkBluetoothPermissions();
                }
                boolean allGranted = true; // assume all permissions are granted
                // With an empty grantResults the loop does not run, and allGranted stays true.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }

                // currentlyChecking is set here and never reset in this class, so a denied request
                // triggers at most one extra request per activity instance.
                if (!allGranted && !currentlyChecking) {
                    currentlyChecking = true;
                    // Check again for Bluetooth permissions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        checkBluetoothPermissions();
                    }
                }
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // An empty grantResults, which happens when the request is interrupted, is treated
                // as not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Check if we have Bluetooth permissions
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        checkBluetoothPermissions();
                    }
                }
                break;
            
            // Location permission request handler.
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Location permission granted.", Toast.LENGTH_SHORT).show();
                    handleLocationPermissionGranted();
                } else {
                    Toast.makeText(this, "Location permission denied.", Toast.LENGTH_SHORT).show();
                    enableLocationServices();
                }
                break;
        }
    }




    /** ============================================ Bluetooth Permission Code ============================================ */
    /**
     * Function called to notify the user that the location services are disabled and need to
     * be turned on to continue with the application
     */
    private void enableLocationServices(){
       startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Function that checks for the existence of Bluetooth Low Energy on the device
     * Note: if this returns false the application cannot operate
     * @return
     */
    private boolean ensureBleExists() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth Low Energy not supported!",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Function to check if the Bluetooth service is turned off
     * @return boolean value to indicate if Bluetooth is turned off
     */
    private boolean isBleDisabled() {
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter counts as disabled, so a device without Bluetooth
        // is handled like one whose adapter is switched off.
        if (manager == null) {
            return true;
        }
        final BluetoothAdapter adapter = manager.getAdapter();
        return adapter == null || !adapter.isEnabled();
    }

    /**
     * Function that requests the Bluetooth permissions if they are not granted
     */
    private void enableBle() {
        // Nothing is requested when all four permissions are granted. Otherwise all four are asked
        // for together under REQUEST_BLUETOOTH_PERMISSIONS.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH) != PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {

            // Permission is not granted
            String[] permissions = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
            ActivityCompat.requestPermissions(this, permissions, Utils.REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }
    
    
    
    /** ********************************************************************************************
    * FUNCTIONS FOR LOCATION PERMISSION
    ***********************************************************************************************
    */
    
    /**
     * Function called to perform code for when the Location permission has been granted through the checkLocationPermissions
     * call
     */
    private void handleLocationPermissionGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            
            // request the location permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }
    
    /**
     * Function called to check the location permissions
     *
     * If the location permission is granted then true is returned
     * Otherwise the permission is requested and false is returned
     * @return boolean true if the location permission is granted
     */
    public boolean checkLocationPermissions() {
        // Check if we have Location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {

            // This is true after an earlier denial. In that case the request is deferred to the
            // dialog's ok button instead of being made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explain to the user why we need location access
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.title_location_permission);
                builder.setMessage(R.string.text_location_permission);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request the location permission

                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            } else {
                // Request the location permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // This returns before the user answers. The outcome arrives later in
            // onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_LOCATION.
            return false; // Permission not granted, return from the function
        } else return true;
    }

    /** ============================== functions for bluetooth permissions =============================== */
    private boolean currentlyChecking = false;

    private void checkBluetoothPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PERMISSION_GRANTED||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PERMISSION_GRANTED) {

            // Permission is not granted
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                        Utils.REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }


    /**
     * Function called with the result of the different Intents being called either enable Bluetooth
     * or starting the asynchronous connection Activity
     *
     * @param requestCode to differentiate between all of the different 'onActivityResult' functions
     * @param resultCode result from the Intent
     * @param data data associated with the Intent
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // check the status of the intent for allowing the user to enable Bluetooth
            case Utils.REQUEST_ENABLE_BT:
                // A cancelled enable request only shows a message. Nothing retries it from here.
                if (resultCode == Activity.RESULT_CANCELED) {
                    hasDenied = true;
                    Toast.makeText(this, "Bluetooth was not enabled successfully.", Toast.LENGTH_SHORT).show();
                    break;
                }
                break;

            // read the device returned by the connection activity
            case Utils.ADD_NEW_SENSORS:
                // updateRecyclerView rebuilds every cell, so it must run before
                // updateUiOnDeviceConnected. In the other order, the connected flag set on the old
                // cell would be thrown away.
                if (resultCode == Activity.RESULT_OK) {
                    mDevice = data.getParcelableExtra("EXTRA_DEVICE");
                    updateRecyclerView();

                    adapter.notifyDataSetChanged();
                    updateUiOnDeviceConnected(mDevice);
                }
                break;
            case Utils.NAVIGATION_CONTROLLER_OPENED:
                if (resultCode == Activity.RESULT_OK) {
                    updateRecyclerView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Function that connects to an asynchronous sensor for the first time
     * @param device
     */
    private void connect(final BluetoothDevice device) {
        mDevice = device;
        sdkManager.connectToDevice(this, mDevice, DeviceService.class);
        new Device(mDevice);
        // Setting the SDK's selected device here keeps it in agreement with mDevice before
        // updateUiOnBind reads the selection.
        sdkManager.setSelectedDevice(mDevice);
        updateUiOnBind();
    }


    /**
     * Function called from the Toolbar menu
     * Checks if Bluetooth is turned on and then launches the SearchingActivity
     */
    public void onAddNewDevice() {

        // check that Bluetooth is on and that Location Services is enabled
        if(isBleDisabled() || !(isLocationEnabled())){

            // notify user they have to enable Bluetooth and Location Services
            Toast.makeText(this, "Make sure Bluetooth and Location Services are enabled before continuing.", Toast.LENGTH_SHORT).show();
        }else {

            // turn off the scanner
            stopScan();

            // use an Intent for the SearchingActivity
            final Intent intent = new Intent(this, SearchingActivity.class);

            // launch with the BTConnectActivityResultLauncher
            BTConnectActivityResultLauncher.launch(intent);
        }
    }


    /**
     * FUNCTIONS THAT UPDATE THE UI FOR THE MAIN ACTIVITY
     *-- Keep all of these calls together
     */

    /**
     * Function called when the onResume call back for the activity is triggered, this usually happens
     * when we move from one activity to another
     *
     * When this happens we have to determine if the sensors are connected and update the list of sensors
     * accordingly
     *
     */
    private void updateUiOnResume() {
        // update the recycler view with the available sensors
        updateRecyclerView();

        for (SensorRecyclerViewCell sensor : sensorRecyclerViewCells) {
            BluetoothDevice device = Utils.getBluetoothDevice(this, sensor.getAddress());
            if(device == null) continue;
            sensor.setConnected(sdkManager.isConnected(device));

            if(sdkManager.hasInitialServiceDiscoveryCompleted(device)) {

                // if the initial service discover has been completed we can enable the live data and battery notifications
                sdkManager.enableLiveDataNotifications(device, true);

                // enable battery level notifications
                sdkManager.enableBatteryLevelNotifications(device, true);

                // criteria for starting log collection
                // only start the auto log collection service if there is at least one available sensor log
                // AND if the auto dump setting is turned on
                if (sdkManager.getAutoDump(device.getAddress()) && sdkManager.getLogEntriesAvailable(device) > 0) {
                    // start the log collection service
                    final Intent intent = new Intent(getApplicationContext(), LogCollectorService.class);
                    intent.putExtra("EXTRA_DEVICE", device);
                    startService(intent);
                }

            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Function to update the UI after the onBinder function is called
     */
    private void updateUiOnBind() {
        ArrayList<Device> savedDevices = sdkManager.getSavedDevices();

        // if there are not any sensors set update the UI accordingly
        if (savedDevices.size() == 0) {
            invalidateOptionsMenu();
        }
        else {
            BluetoothDevice selectedDevice = sdkManager.getSelectedDevice();

            // if there isn't a selected device but there is at least on sensor set up selected the
            // first sensor in the list
            if (selectedDevice == null && savedDevices.size() > 0) {
                selectedDevice = Utils.getBluetoothDevice(this, savedDevices.get(0).getDeviceAddress());
                mDevice = selectedDevice;
            }

        // if there are at least one sensor set up
        if (selectedDevice != null) {
            Device device = sdkManager.getSavedDevice(selectedDevice.getAddress());

            // if we are able to find the saved device information
            if (device != null) {
                mDevice = selectedDevice;

                invalidateOptionsMenu();


                // The connected list is only updated when the service reports that the activity
                // was not finishing at its last onStop.
                if(!mBinder.getActivityFinishing()) {

                    // if the device is connected update the list
                    if(sdkManager.isConnected(selectedDevice)) {
                        updateConnectedDevicesList(selectedDevice);
                    }
                }


            } else {
                invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Function called when a device is deleted.
     * If there aren't any sensors saved then the UI is updated and the list of connected sensors is cleared
     * Otherwise, if the deleted device was the selected device, another device is selected
     * @param device recently deleted
     */
    private void updateUiOnDeviceDeletion(final BluetoothDevice device) {

        ArrayList<Device> savedDevices = sdkManager.getSavedDevices();

        // if there are no more saved devices the UI is updated
        if (savedDevices.size() == 0) {
            invalidateOptionsMenu();

            // remove all of the devices from the connected devices list
            mConnectedBleDeviceList.clear();
        }
        else {
            // The connected devices are copied, so the selection below works on a snapshot of the
            // SDK's list.
            List<BluetoothDevice> connectedDevices = new ArrayList<>(sdkManager.getConnectedDevices());

            // if the deleted device is the selected device we are viewing measurements for on the UI, we need to replace it
            if (mDevice!= null && mDevice.equals(device)) {

                // connected devices selected device
                if (connectedDevices.size() > 0) {

                    // set the selected device to the first connected device
                    sdkManager.setSelectedDevice(connectedDevices.get(0));
                    mDevice = sdkManager.getSelectedDevice();

                    // update the list of connected devices
                    updateConnectedDevicesList(device);
                }

                else if (savedDevices.size() > 0) {
                    // select the first saved device
                    Device deferredDevice = savedDevices.get(0);
                    sdkManager.setSelectedDevice(Utils.getBluetoothDevice(this, deferredDevice.getDeviceAddress()));
                    mDevice = sdkManager.getSelectedDevice();
                }

                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Function called when an instance of the sdkManager is connected to a device
     * @param device that has been connected to
     */
    private void updateUiOnDeviceConnected(final BluetoothDevice device) {
        List<BluetoothDevice> connectedDevices = new ArrayList<>(sdkManager.getConnectedDevices());
        ArrayList<Device> savedDevices = sdkManager.getSavedDevices();

        // Only a connection of the current mDevice is handled here. Connections of other devices
        // leave the cells and the selection untouched.
        if (mDevice!= null && mDevice.equals(device)) {

            // if there is at least one connected device we want to make sure it is selected
            if (connectedDevices.size() > 0) {

                // set the connected device to the selected device
                sdkManager.setSelectedDevice(device);
                mDevice = sdkManager.getSelectedDevice();
            }

            // for whatever reason if there are not any connected devices but there are saved devices set the first saved device in
            // the list as selected device
            else if (savedDevices.size() > 0) {
                Device deferredDevice = savedDevices.get(0);
                sdkManager.setSelectedDevice(Utils.getBluetoothDevice(this, deferredDevice.getDeviceAddress()));
                mDevice = sdkManager.getSelectedDevice();
            }

            // loop through the list of asynchronous cells and set the connected status
            for (SensorRecyclerViewCell sensorRecyclerViewCell : sensorRecyclerViewCells) {
                if (sensorRecyclerViewCell.getAddress().equals(device.getAddress())) {
                    sensorRecyclerViewCell.setConnected(true);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }

            invalidateOptionsMenu();

            // update the lists of connected sensors
            updateConnectedDevicesList(device);

        }
    }

    /**
     * Function called when a connected device becomes disconnected
     * @param device that has been disconnected
     */
    private void updateUiOnDeviceDisconnected(final BluetoothDevice device) {

        invalidateOptionsMenu();
        //make sure it still a saved sensor update recycler view
        if(sdkManager.isExist(device.getAddress())) {
            // loop through the list of asynchronous cells and set the connected status
            for (SensorRecyclerViewCell sensorRecyclerViewCell : sensorRecyclerViewCells) {
                if (sensorRecyclerViewCell.getAddress().equals(device.getAddress())) {
                    sensorRecyclerViewCell.setConnected(false);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        else
            updateUiOnDeviceDeletion(device);
    }


    /**
     * FUNCTIONS TO MANAGE THE UPDATING OF THE UI AND CALLS THE RELEVANT FUNCTIONS FOR CONNECTING
     * DEVICES AND HANDLING DISCONNECTIONS
     */

    /**
     * Function that starts the scan if the service is not already scanning
     */
    private void handleStartScan() {
        // Scanning waits for the service binder. onServiceConnected reaches this method through
        // prepareForScanning once the binder exists.
        if(mBinder == null)
            return;
        // This scanning flag lives in the bound service, so it outlives a recreated activity,
        // unlike mIsScanning.
        if (mBinder.isScanningState()) {
            return;
        }
        mBinder.setScanningState(true);
        startScan();
    }

    private void startScan() {
        // The local flag keeps a second scan from being started with the same callback.
        if (mIsScanning) return;
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(false).setUseHardwareFilteringIfSupported(false).build();
        // An empty filter list reports every advertisement, and the manufacturer-data filtering
        // happens in mScanCallback. A report delay of 0 delivers each result to onScanResult at
        // once, which is why onBatchScanResults can stay empty.
        scanner.startScan(new ArrayList<>(), settings, mScanCallback);
        mIsScanning = true;
    }

    private void stopScan() {
        if (mBinder != null) {
            // The flag is cleared even when no scan is running, so a stale flag from the service
            // never blocks a later handleStartScan.
            mBinder.setScanningState(false);
        }
        if (mIsScanning) {
            Log.v("MICRO_CACHE", "Stopping scan");
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            mIsScanning = false;
        }
    }
    
    
    private void updateConnectedDevicesList(final BluetoothDevice device) {
        if (mConnectedBleDeviceList != null) {
            // a connected sensor is added to the list if it is not there, any other is removed
            if (sdkManager.isConnected(device)) {
                if (!mConnectedBleDeviceList.contains(device)) {
                    mConnectedBleDeviceList.add(device);
                }
            }
            else {
                mConnectedBleDeviceList.remove(device);
            }
        }
    }
    
    @Override
    public void onServiceConnected() {
        // mBinder is assigned before updateUiOnBind, which reads the finishing flag from it.
        mBinder = (DeviceService.DeviceBinder) sdkManager.getDeviceBinder();
        updateUiOnBind();
        // No new scan is prepared when the service still reports a scan from before the activity
        // was recreated.
        if (!mBinder.isScanningState()) {
            prepareForScanning();
        }
    }


    /**
     * Function that starts the scan if the following requirements are met:
     *  - location permissions granted
     *  - Bluetooth is turned on
     */
    private void prepareForScanning() {
        // In this branch only the fine-location permission and the adapter state are checked, not
        // the location-services setting.
        if (Utils.checkIfVersionIsSnowConeOrAbove()) {
            // Without fine location nothing happens and no scan starts. No message is shown.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted. Continue the action or workflow in your app.
                if (!isBleDisabled()) {
                    // start the scan
                    handleStartScan();
                } else {

                    //notify user to turn on bluetooth to start the scanning of sensors
                    Toast.makeText(this, "Bluetooth is not enabled.", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Here a scan needs the permission, enabled location services and an enabled adapter,
            // checked in that order.
            if (Utils.checkIfVersionIsMarshmallowOrAbove()) {
                // check that the location permission is granted
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
                    // Permission is granted. Continue the action or workflow in your app.

                    if (isLocationEnabled()) {

                        //Check to see if we have Bluetooth on/enabled
                        if (!isBleDisabled()) {
                            // start the scan
                            handleStartScan();
                        } else {
                            enableBle();
                        }

                    } else {
                        Toast.makeText(this, "Location services disabled.", Toast.LENGTH_SHORT).show();
                    }

                }
            } else {
                //Check to see if we have Bluetooth on/enabled
                if (!isBleDisabled()) {
                    // start the scan
                    handleStartScan();
                } else {
                    enableBle();
                }
            }
        }
    }
    
    private void stopScanOnRotation() {
        if (mIsScanning) {
            // The service flag is cleared with the scan, so the next onServiceConnected scans again.
            if (mBinder != null)
                mBinder.setScanningState(false);
            Log.v("MICRO_CACHE", "Stopping scan on rotation");
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            mIsScanning = false;
        }
    }
    
    private boolean isNotOnRecentlyDisconnectedList(final String address) {
        for (String disconnectedDeviceAddress : mRecentlyDisconnectedDevices) {
            if (address.equals(disconnectedDeviceAddress)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The list is static, so it survives rotation and activity recreation within the process. Only
     * the refresh menu item empties it, and the long-click Connect action removes single
     * addresses.
     */
    public static List<String> mRecentlyDisconnectedDevices = new ArrayList<>();

    /**
     * Function that removes the selected device from the RecyclerView and sdkManager
     * @param device
     */
    public void deleteDevice(BluetoothDevice device) {
        // The saved entry is removed before disconnecting. When the disconnect callback reaches
        // updateUiOnDeviceDisconnected, isExist already reports the address as gone, so the
        // deletion path runs there instead of here.
        if (sdkManager.isConnected(device)) {
            sdkManager.removeDevice(device.getAddress());
            sdkManager.disconnectFromDevice(device);
        } else {
            // A device that is not connected produces no disconnect callback, so the deletion UI
            // update has to run directly.
            sdkManager.removeDevice(device.getAddress());
            updateUiOnDeviceDeletion(device);
        }
        Utils.showToast(this, getString(R.string.device_deleted));
}


    /**
     * Function that checks if the location services of the device are enabled
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                // When the setting is missing, locationMode keeps LOCATION_MODE_OFF, so the method
                // reports location as disabled.
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // No location settings found
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // versions before Marshmallow are treated as enabled
            return true;
        }
    }

    public void updateRecyclerView(){
        final List<Device> devices = sdkManager.getSavedDevices();
        // Cells are rebuilt from scratch, so live data and meta info are empty until the resume
        // loop fills them again for connected sensors.
        sensorRecyclerViewCells.clear();
        for(Device device : devices) {
            final String addressBle = device.getDeviceAddress();
            BluetoothDevice bluetoothDevice = Utils.getBluetoothDevice(this, addressBle);
            SensorRecyclerViewCell sensorRecyclerViewCell = new SensorRecyclerViewCell();
            final DeviceUtils.SENSOR_ID sensorID = sdkManager.getSensorId(bluetoothDevice);
            sensorRecyclerViewCell.sensorAlias = sdkManager.getDeviceAlias(bluetoothDevice);
            sensorRecyclerViewCell.sensorTypeString = sensorID.getType();
            sensorRecyclerViewCell.address = addressBle;
            sensorRecyclerViewCell.sensorID = sensorID;
            sensorRecyclerViewCell.serialNumber = sdkManager.getSerial(bluetoothDevice);
            sensorRecyclerViewCell.connected = sdkManager.isConnected(bluetoothDevice);
            sensorRecyclerViewCell.logging = sdkManager.getLoggingActive(bluetoothDevice);
            // Log counts are read only for connected sensors. Other cells keep the new cell's
            // default.
            if(sensorRecyclerViewCell.connected) {
                sensorRecyclerViewCell.logsToCollect = sdkManager.getLogEntriesAvailable(bluetoothDevice);
            }
            sensorRecyclerViewCells.add(sensorRecyclerViewCell);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        if(sensorRecyclerViewCells.size() < position) return;
        stopScan();
        mDevice = Utils.getBluetoothDevice(this, sensorRecyclerViewCells.get(position).getAddress());
        // Live data notifications are switched off for every connected device, the tapped one
        // included, before the dataset screen opens. The resume loop turns them back on after
        // returning.
        sdkManager.enableLiveDataNotifications(mDevice, false);
        for(BluetoothDevice bluetoothDevice : sdkManager.getConnectedDevices()) {
            if(!bluetoothDevice.equals(mDevice)) {
                sdkManager.enableLiveDataNotifications(bluetoothDevice, false);
            }
        }
        final Intent intent = new Intent(getApplicationContext(), ViewDatasetActivity.class);
        intent.putExtra("EXTRA_DEVICE", mDevice);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onItemLongClick(int position) {
        // The options act on this device, even when the scan connects another one and so
        // replaces mDevice while the dialog is open.
        final BluetoothDevice device = Utils.getBluetoothDevice(this, sensorRecyclerViewCells.get(position).getAddress());
        mDevice = device;
        final boolean connected =  sdkManager.isConnected(device);
        final String toggleText = connected ? "Disconnect" : "Connect";
        new AlertDialog.Builder(MainActivity.this)
                           .setIcon(android.R.drawable.ic_dialog_alert)
                           .setTitle("Sensor Options")
                           .setPositiveButton(toggleText, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   if (connected) {
                                       sdkManager.disconnectFromDevice(device);
                                       // Recording the address keeps the scan callback from
                                       // reconnecting the sensor straight after this manual
                                       // disconnect.
                                       mRecentlyDisconnectedDevices.add(device.getAddress());
                                   }
                                   else {
                                       // Removing the address lets the scan reconnect the sensor
                                       // later, in addition to the direct connect below.
                                       mRecentlyDisconnectedDevices.remove(device.getAddress());
                                       sdkManager.connectToDevice(MainActivity.this, device, DeviceService.class);
                                   }
                               }
                           })
                           .setNegativeButton("Forget", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   new AlertDialog.Builder(MainActivity.this)
                                           .setIcon(android.R.drawable.ic_dialog_alert)
                                           .setTitle("Warning")
                                           .setMessage("This will remove all sensor data and settings! Continue?")
                                           .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {

                                                   // delete the device
                                                   deleteDevice(device);

                                                   // update the recycler view after the device has been deleted
                                                   updateRecyclerView();

                                                   // show the toast
                                                   Toast.makeText(MainActivity.this, "Sensor Deleted!", Toast.LENGTH_SHORT).show();
                                               }
                                           })
                                           .setNeutralButton("Cancel", null)
                                           .show();
                               }
                           })
                           .setNeutralButton("Cancel",null)
                           .show();
    }

    /**
     * Function called after services are discovered on a BLE device; updates the matching cell after a 2 second delay
     * @param device
     */
    private void onServiceDiscoveryCompletion(BluetoothDevice device) {
        // This runs two seconds later on the main thread. By then the cells may have been rebuilt,
        // and if no cell carries the address the update is dropped.
        handler.postDelayed(new Runnable() {
            public void run() {



                for (SensorRecyclerViewCell sensor : sensorRecyclerViewCells) {
                    if(sensor.getAddress().equals(device.getAddress())) {
                        final String addressBle = device.getAddress();
                        BluetoothDevice bluetoothDevice = Utils.getBluetoothDevice(mContext, addressBle);
                        final DeviceUtils.SENSOR_ID sensorID = sdkManager.getSensorId(bluetoothDevice);
                        sensor.sensorAlias = sdkManager.getDeviceAlias(bluetoothDevice);
                        sensor.sensorTypeString = sensorID.getType();
                        sensor.address = addressBle;
                        sensor.sensorID = sensorID;

                        // get the connection state of the sensor
                        sensor.connected = sdkManager.isConnected(bluetoothDevice);
                        sensor.logging = sdkManager.getLoggingActive(bluetoothDevice);
                        if(sensor.connected) {
                            sensor.logsToCollect = sdkManager.getLogEntriesAvailable(bluetoothDevice);
                        }
                        adapter.notifyDataSetChanged();

                        // re-enable live data notifications
                        sdkManager.enableLiveDataNotifications(bluetoothDevice, true);

                        // enable battery level notifications
                        sdkManager.enableBatteryLevelNotifications(bluetoothDevice, true);

                        // criteria for starting log collection
                        // only start the auto log collection service if there is at least one available sensor log
                        // AND if the auto dump setting is turned on
                        if (sdkManager.getAutoDump(addressBle) && sdkManager.getLogEntriesAvailable(bluetoothDevice) > 0) {
                            // start the log collection service
                            final Intent intent = new Intent(getApplicationContext(), LogCollectorService.class);
                            intent.putExtra("EXTRA_DEVICE", bluetoothDevice);
                            startService(intent);
                        }

                        // Only the first cell with a matching address is updated.
                        break;
                    }
                }
            }
        }, 2000);

    }
    
}
