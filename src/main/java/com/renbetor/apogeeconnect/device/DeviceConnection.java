/*
 * Keeps one Bluetooth LE GATT connection to a sensor device. The constructor connects, service
 * discovery starts 200 ms after the link comes up, every known characteristic is cached, and reads
 * of them are queued so the cached fields and the local database fill in. Every GATT read or write
 * goes through add(), which starts a request at once when none is outstanding and otherwise parks
 * it in a priority queue that puts writes ahead of reads. Each completion callback posts
 * mProcessNextTask to start the next request, so only one is in flight at a time. Results reach
 * the rest of the app in three ways: getters that return cached fields and queue a fresh read when
 * the cache looks empty, LocalBroadcastManager intents, and per-UUID Runnables run on a new thread
 * after a read or write completes.
 */
package com.renbetor.apogeeconnect.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.database.DatabaseHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT32;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
import static com.renbetor.apogeeconnect.device.DeviceUtils.ALIAS_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.APOGEE_SERVICE;
import static com.renbetor.apogeeconnect.device.DeviceUtils.BATTERY_SERVICE;
import static com.renbetor.apogeeconnect.device.DeviceUtils.BATTERY_SERVICE_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR;
import static com.renbetor.apogeeconnect.device.DeviceUtils.COEFFICIENTS_CHARACTERISTIC_1;
import static com.renbetor.apogeeconnect.device.DeviceUtils.COEFFICIENTS_CHARACTERISTIC_2;
import static com.renbetor.apogeeconnect.device.DeviceUtils.COLLECTION_RATE_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.CURRENT_TIME_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.DARK_OFFSET_CALIBRATION_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.DATA_LOG_TRANSFER_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.DEVICE_INFORMATION_SERVICE;
import static com.renbetor.apogeeconnect.device.DeviceUtils.FIRMWARE_VERSION_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.GENERIC_ACCESS_SERVICE;
import static com.renbetor.apogeeconnect.device.DeviceUtils.HARDWARE_VERSION_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.LAST_TIMESTAMP_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.LIVE_AVERAGE_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.LIVE_DATA_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.LOGGING_INTERVALS_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.LOGGING_SETTINGS_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.LOGS_AVAILABLE_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.MANUFACTURER_NAME_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.MODEL_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.NAME_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.SENSOR_ID_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.SERIAL_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.START_DATE_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.TIME_TILL_FULL_CHARACTERISTIC;
import static com.renbetor.apogeeconnect.device.DeviceUtils.setValue;

/**
 * A class that manages the connection between the device and the phone/tablet and the data that is transferred between the two.
 * This class has hooks for gaining access to the GATT callback functions, so that other classes have the ability
 * to modify and respond to changes in the connection.
 */
public class DeviceConnection extends BluetoothGattCallback
{
    /** Used for debugging purposes. */
    private static final String TAG = "DeviceConnection";

    /** The context of activity currently used for database access. */
    private final Context mContext;

    /** Handler used to post queued requests and delayed service discovery. */
    private final Handler mHandler;

    /** Handler used for the delayed MTU request. */
    private final Handler mMtuHandler;

    /** The priority queue that is used to keep track of read request and write requests to the BLE connection. */
    private final PriorityQueue<Request> mQueue;

    /** Listener for onDeviceConnected and onDeviceDisconnected events. */
    private DeviceConnectionGattCallbacks mListener;

    /** The remote GATT server on the device. */
    private BluetoothGatt mBluetoothGatt;

    /** The Bluetooth device object that is currently connected. */
    private final BluetoothDevice mBluetoothDevice;

    /** The local database that stores device information. */
    private final DatabaseHandler mDatabaseHandler;

    /** The APOGEE_SERVICE of the device. */
    private BluetoothGattService apogeeService;

    /** Characteristics of APOGEE_SERVICE. */
    private BluetoothGattCharacteristic liveDataCharacteristic;

    /**
     * Read after discovery; its byte is used as an index into SENSOR_ID.values(), and setSensorId
     * writes a single byte back.
     */
    private BluetoothGattCharacteristic sensorIdCharacteristic;

    /**
     * Holds the alias as a string; read at discovery and written as the alias's bytes by
     * setDeviceAlias.
     */
    private BluetoothGattCharacteristic aliasCharacteristic;

    /**
     * A UINT32 time value, read into mCurrentTime and written by setCurrentTime.
     */
    private BluetoothGattCharacteristic currentTimeCharacteristic;

    private BluetoothGattCharacteristic startDateCharacteristic;

    /**
     * A UINT32 value read into mFullDate and stored in the database through updateTimeTillFull.
     */
    private BluetoothGattCharacteristic timeTillFullCharacteristic;

    /**
     * Its value carries the available-log count at offset 0 and, when at least 12 bytes long, the
     * last log time and total log count at offsets 4 and 8.
     */
    private BluetoothGattCharacteristic logsAvailableCharacteristic;

    /**
     * A UINT32 timestamp, read into mLastTimeTransferred and written by
     * setLastTimeStampTransferred.
     */
    private BluetoothGattCharacteristic lastTimeStampTransferredCharacteristic;

    /**
     * Found under LOGGING_SETTINGS_CHARACTERISTIC; only bit 0 of its first byte is taken as the
     * logging-active flag.
     */
    private BluetoothGattCharacteristic loggingEnableCharacteristic;

    /**
     * Read as three UINT32 values (sampling interval, logging interval, start date), but
     * setLoggingIntervals writes only the first two.
     */
    private BluetoothGattCharacteristic loggingIntervalsCharacteristic;

    /**
     * Each carries three little-endian floats: the first holds mCoefficients[0..2], the second
     * mCoefficients[3..5].
     */
    private BluetoothGattCharacteristic coefficientsCharacteristic1, coefficientsCharacteristic2;

    /**
     * Written with one-byte values (0x03 by the calibration command, 0x01 and 0x00 by the enable
     * and disable methods) and read as one unsigned byte; a notification whose first byte is 1
     * ends a calibration run.
     */
    private BluetoothGattCharacteristic darkOffsetCalibrationCharacteristic;

    /**
     * One unsigned byte, cached in mLiveAverageQuarterSeconds.
     */
    private BluetoothGattCharacteristic liveAverageCharacteristic;
    /**
     * One unsigned byte, cached in mCollectionRate.
     */
    private BluetoothGattCharacteristic collectionRateCharacteristic;
    /**
     * These service and characteristic references stay null when the device lacks them, and most
     * helpers check for null before queueing a request.
     */
    private BluetoothGattService batteryService;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattService genericAccessService;
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattService deviceInformationService;
    private BluetoothGattCharacteristic manufacturerNameCharacteristic;
    private BluetoothGattCharacteristic modelCharacteristic;
    private BluetoothGattCharacteristic serialCharacteristic;
    private BluetoothGattCharacteristic firmwareVersionCharacteristic;
    private BluetoothGattCharacteristic hardwareVersionCharacteristic;
    /**
     * Logged records arrive by notification on this characteristic; at discovery only its
     * configuration descriptor is read.
     */
    private BluetoothGattCharacteristic dataLogTransferCharacteristic;

    /** Whether or not the GATT client has been connected to the GATT server. */
    private boolean isConnected = false;

    /** The battery level of the device as retrieved from the battery service (101 until first read). */
    private int mBatteryLevel = 101;

    /** The sensor ID of the device. */
    private DeviceUtils.SENSOR_ID sensorId =
            DeviceUtils.SENSOR_ID.NO_SENSOR_CHOSEN;

    /** The flag that is used to determine if the device is currently logging data. */
    private boolean mLoggingActive = false;

    /** The logging interval (interval between data logs being saved) of the device. */
    private int mLoggingInterval = 0;

    /** The sampling interval (interval between data being collected to create a log) of the device. */
    private int mSamplingInterval = 0;

    /** The current time of the device. */
    private int mCurrentTime = 0;

    /** The start date of the device, which is the date when the current log was started. */
    private int mStartDate = 0;

    /** The date of when the device's data logging will be full. */
    private int mFullDate = 0;

    /** The number of data logs that are currently available to be downloaded from the device. */
    private int mDataLogsAvailable = 0;

    /** The last time in the log. */
    private int mLastTimeInLog = 0;

    /** The total number of logs on the device. */
    private int mTotalLogsOnDevice = 0;

    /** The timestamp of the last data log downloaded from the device. */
    private int mLastTimeTransferred = 0;

    /** The serial number of the device. */
    private String mSerial = "";

    /** A custom name (called an "alias") for the device that the user can change by interacting with the
     * application. */
    private String mAlias = "";

    /** The model of the device. */
    private String mModel = "";

    /** The manufacturer name of the device. */
    private String manufacturerName = "";

    /** The current firmware version of the device. */
    private String mFirmwareVersion = "";

    /** The current hardware version of the device. */
    private String mHardwareVersion = "";

    /**
     * Six calibration coefficients; indexes 0 to 2 come from coefficientsCharacteristic1 and 3 to
     * 5 from coefficientsCharacteristic2. getCoefficients treats a 0.0f first entry as not yet
     * read.
     */
    private Float[] mCoefficients = new Float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

    /** The raw data received from the last live data request (in counts). */
    private int[] rawLiveData = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /** The live data computed from the last live data request. */
    private double[] liveData = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

    /** 255 means the calibration value has not been read yet. */
    private int mDarkOffsetCalibration = DarkOffsetConstants.DARK_OFFSET_UNINITIALIZED;

    /**
     * Set from a one-byte read or by setLiveAverage, so after a read it lies between 0 and 255.
     */
    private int mLiveAverageQuarterSeconds = 0;

    /**
     * Set from a one-byte read or by setCollectionRate, so after a read it lies between 0 and 255.
     */
    private int mCollectionRate = 0;

    /** Whether or not the service discovery has been completed */
    private boolean mInitialServiceDiscoveryCompleted = false;

    /**
     * Set by initiateDarkOffsetCalibration and called when the device notifies that calibration
     * finished; this class never clears it, so a later completion notification reaches the same
     * listener.
     */
    private DarkOffsetInterface mDarkOffsetCalibrationListener;

    /** The current request that the DeviceConnection is awaiting a response for */
    private Request mCurrentRequest;

    /**
     * A hook for listening to connect or disconnect events.
     */
    public interface DeviceConnectionGattCallbacks
    {

        /**
         * Called after the link comes up; the second argument receives the newState value
         * (BluetoothProfile.STATE_CONNECTED), not the GATT status.
         */
        void onDeviceConnected(BluetoothDevice device, int status);

        /**
         * Called on a clean disconnect and on any non-success status; here too the second argument
         * carries newState.
         */
        void onDeviceDisconnected(BluetoothDevice device, int status);
    }

    /**
     * Constructor for the DeviceConnection class.
     *
     * @param context the current context or activity of the application
     * @param device the BluetoothDevice object corresponding to the connected device
     */
    DeviceConnection(Context context, BluetoothDevice device)
    {
        mContext = context;
        // Handler() binds to the calling thread's Looper, so the object must be built on a thread
        // that has one; requests that processNext takes off the queue start on that thread.
        mHandler = new Handler();
        mMtuHandler = new Handler();
        mBluetoothDevice = device;
        mDatabaseHandler = new DatabaseHandler(context);

        // Writes sort ahead of reads: compare returns -1 when only lhs is a write and 1 when only
        // rhs is, so a queued write runs before any queued read. Two requests of the same kind
        // compare equal, and PriorityQueue does not promise insertion order among equal elements.
        mQueue = new PriorityQueue<>(1, new Comparator<Request>() {
            @Override
            public int compare(final Request lhs, final Request rhs)
            {
                if (isWriteRequest(lhs)) {
                    if (isWriteRequest(rhs)) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (isWriteRequest(rhs)) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            }
        });

        // connectGatt returns at once; the outcome arrives later through onConnectionStateChange.
        connect(device);
        // The context must implement DeviceConnectionGattCallbacks, or this cast throws
        // ClassCastException. The listener is set only after connect, so the connection callbacks
        // must tolerate a null mListener, as they do.
        mListener = (DeviceConnectionGattCallbacks) context;
    }

    private boolean isWriteRequest(Request object)
    {
        // Both write kinds rank as writes for queue ordering; characteristic and descriptor reads
        // fall to default.
        switch (object.requestType) {
            case WRITE_CHARACTERISTIC:
                return true;
            case WRITE_DESCRIPTOR:
                return true;
            default:
                return false;
        }
    }

    /**
     * A getter method to get the current connect status of the GATT client.
     *
     * @return the connect status of the GATT client
     */
    public boolean getConnectionState()
    {
        return isConnected;
    }

    /**
     * A getter method to check whether the initial service discovery has finished.
     *
     * @return whether the initial service discovery has been completed
     */
    public boolean hasInitialServiceDiscoveryCompleted()
    {
        // Set only by the first completed read of coefficientsCharacteristic2, which also sends
        // the discovery-completed broadcast.
        return mInitialServiceDiscoveryCompleted;
    }

    /**
     * Called when the client is connecting or disconnecting from the GATT server.
     *
     * @param gatt   GATT client that has changed connection status
     * @param status status of operation that has been performed
     * @param newState the new state of the GATT client
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // Any non-success status is treated as a disconnect whatever newState says: the flag is
        // cleared, the listener and a disconnect broadcast are told, and the GATT client is
        // closed.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.v(TAG, "Error " + status + " : " + gatt.getDevice().getAddress());

            isConnected = false;

            if (mListener != null) {
                mListener.onDeviceDisconnected(mBluetoothDevice, newState);
            }

            // The broadcast carries newState under EXTRA_DATA and the device under EXTRA_DEVICE,
            // the same extras the connected broadcast uses.
            Intent intent = new Intent("ACTION_DEVICE_DISCONNECTED_");
            intent.putExtra("EXTRA_DATA", newState);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            gatt.close();
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            isConnected = true;
            Log.v(TAG, "Connected " + status);

            Intent intent = new Intent("ACTION_DEVICE_CONNECTED_");
            intent.putExtra("EXTRA_DATA", newState);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            if (mListener != null) {
                mListener.onDeviceConnected(mBluetoothDevice, newState);
            }

            Log.v(TAG, "Starting service discovery");
            // Discovery starts 200 ms later on mHandler rather than inside this callback; its
            // results arrive in onServicesDiscovered.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    gatt.discoverServices();
                }
            }, 200);
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A clean disconnect takes the same steps as the error path, listener first and
            // broadcast second; only on connect does the broadcast go before the listener.
            isConnected = false;
            Log.v(TAG, "Disconnected " + status);

            if (mListener != null) {
                mListener.onDeviceDisconnected(mBluetoothDevice, newState);
            }

            Intent intent = new Intent("ACTION_DEVICE_DISCONNECTED_");
            intent.putExtra("EXTRA_DATA", newState);
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // After close this object gets no further GATT events, and only the constructor calls
            // connect, so reconnecting needs a new DeviceConnection.
            gatt.close();
        }
    }

    /**
     * Called when the device has completed service discovery.
     *
     * @param gatt   GATT client that has changed connection status
     * @param status status of operation that has been performed
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        // On failure nothing is cached and no reads are queued, so this attempt never leads to the
        // discovery-completed broadcast.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.v(TAG, "Service discovery error: " + status);
            return;
        }

        // The full service list is only logged; the lookups below fetch each known service by
        // UUID.
        List<BluetoothGattService> services = gatt.getServices();
        Log.v("onServicesDiscovered", "Services count: " + services.size());
        for (BluetoothGattService service : services) {
            Log.v("onServicesDiscovered", "Service uuid " + service.getUuid().toString());
        }

        Log.v(TAG, "Service discovery completed");

        //Battery Service
        batteryService = gatt.getService(BATTERY_SERVICE);
        // Each service is looked up by UUID, and its characteristics are cached only when the
        // service exists; a missing characteristic leaves its field null.
        if (batteryService != null) {
            batteryCharacteristic =
                    batteryService.getCharacteristic(BATTERY_SERVICE_CHARACTERISTIC);
        }

        //Generic Access Service
        genericAccessService = gatt.getService(GENERIC_ACCESS_SERVICE);
        if (genericAccessService != null) {
            nameCharacteristic = genericAccessService.getCharacteristic(NAME_CHARACTERISTIC);
        }

        //Device Information Service
        deviceInformationService = gatt.getService(DEVICE_INFORMATION_SERVICE);
        if (deviceInformationService != null) {
            manufacturerNameCharacteristic =
                    deviceInformationService.getCharacteristic(MANUFACTURER_NAME_CHARACTERISTIC);
            modelCharacteristic = deviceInformationService.getCharacteristic(MODEL_CHARACTERISTIC);
            serialCharacteristic =
                    deviceInformationService.getCharacteristic(SERIAL_CHARACTERISTIC);
            firmwareVersionCharacteristic =
                    deviceInformationService.getCharacteristic(FIRMWARE_VERSION_CHARACTERISTIC);
            hardwareVersionCharacteristic =
                    deviceInformationService.getCharacteristic(HARDWARE_VERSION_CHARACTERISTIC);
        }

        //Apogee Service
        apogeeService = gatt.getService(APOGEE_SERVICE);
        // The device's own service holds the live data, logging, calibration, coefficient and
        // settings characteristics that the rest of the class uses.
        if (apogeeService != null) {
            liveDataCharacteristic = apogeeService.getCharacteristic(LIVE_DATA_CHARACTERISTIC);
            sensorIdCharacteristic = apogeeService.getCharacteristic(SENSOR_ID_CHARACTERISTIC);
            aliasCharacteristic = apogeeService.getCharacteristic(ALIAS_CHARACTERISTIC);
            currentTimeCharacteristic =
                    apogeeService.getCharacteristic(CURRENT_TIME_CHARACTERISTIC);
            startDateCharacteristic = apogeeService.getCharacteristic(START_DATE_CHARACTERISTIC);
            timeTillFullCharacteristic =
                    apogeeService.getCharacteristic(TIME_TILL_FULL_CHARACTERISTIC);
            logsAvailableCharacteristic =
                    apogeeService.getCharacteristic(LOGS_AVAILABLE_CHARACTERISTIC);
            lastTimeStampTransferredCharacteristic =
                    apogeeService.getCharacteristic(LAST_TIMESTAMP_CHARACTERISTIC);
            loggingEnableCharacteristic =
                    apogeeService.getCharacteristic(LOGGING_SETTINGS_CHARACTERISTIC);
            loggingIntervalsCharacteristic =
                    apogeeService.getCharacteristic(LOGGING_INTERVALS_CHARACTERISTIC);
            dataLogTransferCharacteristic =
                    apogeeService.getCharacteristic(DATA_LOG_TRANSFER_CHARACTERISTIC);
            coefficientsCharacteristic1 = apogeeService.getCharacteristic(COEFFICIENTS_CHARACTERISTIC_1);
            coefficientsCharacteristic2 = apogeeService.getCharacteristic(COEFFICIENTS_CHARACTERISTIC_2);
            darkOffsetCalibrationCharacteristic =
                    apogeeService.getCharacteristic(DARK_OFFSET_CALIBRATION_CHARACTERISTIC);
            liveAverageCharacteristic =
                    apogeeService.getCharacteristic(LIVE_AVERAGE_CHARACTERISTIC);
            collectionRateCharacteristic =
                    apogeeService.getCharacteristic(COLLECTION_RATE_CHARACTERISTIC);
        }

        // Queues the initial reads. The first one starts at once when nothing is outstanding, and
        // the rest run one at a time as completions post mProcessNextTask.
        readDeviceCharacteristics();
    }

    /**
     * Called when the server notifies the client of a changed characteristic value.
     *
     * @param gatt GATT client that contains the characteristic that has changed
     * @param characteristic the characteristic whose value has changed
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic)
    {
        super.onCharacteristicChanged(gatt, characteristic);

        // Notifications are not queue requests, so this method never posts mProcessNextTask and
        // does not disturb the request in flight.
        if (characteristic.equals(liveDataCharacteristic)) {
            final byte[] bytes = liveDataCharacteristic.getValue();
            // Each 4-byte slot is a signed 32-bit count, up to the eight slots of rawLiveData. For
            // a 20-byte value, slots 0 to 4 are overwritten, slots 5 to 7 keep their earlier
            // values, and bytes past 32 are ignored.
            for (int i = 0; (i + 4 <= bytes.length) && (i / 4 < rawLiveData.length); i = i + 4) {
                rawLiveData[i / 4] = liveDataCharacteristic.getIntValue(FORMAT_SINT32, i);
            }
            // calculate maps the raw counts to the double[] that is cached and broadcast; liveData
            // is replaced with a new array, while rawLiveData is the same array reused and
            // returned by getRawLiveData.
            liveData = new DataInitialCompute(DeviceSdkManager.getInstance(mContext), mBluetoothDevice).calculate(rawLiveData);
            final Intent intent = new Intent("LIVE_DATA_NOTIFICATION_HASHSYPARTY");
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            intent.putExtra("EXTRA_DATA", liveData);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        if (characteristic.equals(batteryCharacteristic)) {
            // Change notifications always broadcast the new level, unlike reads, which broadcast
            // only while no level has been seen.
            final int batteryLevel = characteristic.getIntValue(FORMAT_UINT8, 0);
            mBatteryLevel = batteryLevel;
            final Intent intent = new Intent("BATTERY_LEVEL_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            intent.putExtra("EXTRA_DATA", batteryLevel);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        // A logged record is a UINT32 timestamp followed by signed 32-bit values; a null value or
        // one shorter than 4 bytes is ignored.
        if (characteristic.equals(dataLogTransferCharacteristic)
                && (characteristic.getValue() != null) && (characteristic.getValue().length >= 4)) {
            final int timeStamp = characteristic.getIntValue(FORMAT_UINT32, 0);
            final byte[] bytes = characteristic.getValue();
            // One value per full 4-byte slot after the timestamp: a 16-byte record gives 3 values
            // from offsets 4, 8 and 12, a 4- to 7-byte record gives none, and trailing bytes short
            // of a slot are dropped.
            final int[] rawData = new int[bytes.length / 4 - 1];
            for (int i = 0; i < rawData.length; i++) {
                rawData[i] = characteristic.getIntValue(FORMAT_SINT32, i * 4 + 4);
            }
            final double[] data = new DataInitialCompute(DeviceSdkManager.getInstance(mContext),
                    mBluetoothDevice).calculate(rawData);
            final Intent intent = new Intent("LOGGED_DATA_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
            intent.putExtra("EXTRA_DATA", data);
            intent.putExtra("EXTRA_TIMESTAMP", timeStamp);

            // The local count of logs still to download drops by one per record and stops at zero;
            // a fresh read of logsAvailableCharacteristic replaces it.
            if (mDataLogsAvailable > 0) {
                mDataLogsAvailable--;
            }

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        if (characteristic.equals(darkOffsetCalibrationCharacteristic)) {
            // A first byte of 1 marks the end of calibration: notifications are switched off
            // through a queued descriptor write, and then the listener is told.
            if (characteristic.getIntValue(FORMAT_UINT8, 0) == 1) {
                enableDarkOffsetCalibrationNotifications(false);
                receivedDarkOffsetCalibrationComplete();
            }
        }
    }

    /**
     * Called when the client has read the value of a characteristic.
     *
     * @param gatt GATT client that contains the characteristic that has been read
     * @param characteristic the characteristic whose value has been read
     * @param status status of operation that has been performed
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic,
                                           int status)
    {
        super.onCharacteristicRead(gatt, characteristic, status);

        // The if-else chain matches the characteristic against each cached field and updates that
        // cache, and several branches also persist the value under the device address in the
        // database. Whatever matches, the read callbacks then run and the next queued request
        // starts.
        if ((batteryCharacteristic != null) && characteristic.equals(batteryCharacteristic)) {
            batteryLevelCharacteristicRead();
        } else if ((sensorIdCharacteristic != null) && characteristic.equals(sensorIdCharacteristic)) {
            // The raw byte is used as an ordinal into SENSOR_ID.values(), so the enum's
            // declaration order must follow the device's numbering.
            sensorId = DeviceUtils.SENSOR_ID.values()[sensorIdCharacteristic.getIntValue(FORMAT_UINT8, 0)];
            mDatabaseHandler.updateSensorID(mBluetoothDevice.getAddress(), sensorId);
        } else if ((manufacturerNameCharacteristic != null) && characteristic.equals(manufacturerNameCharacteristic)) {
            manufacturerName = manufacturerNameCharacteristic.getStringValue(0);
        } else if ((firmwareVersionCharacteristic != null) && characteristic.equals(firmwareVersionCharacteristic)) {
            mFirmwareVersion = firmwareVersionCharacteristic.getStringValue(0);
            mDatabaseHandler.updateFirmwareVersion(mBluetoothDevice.getAddress(), mFirmwareVersion);
        } else if ((hardwareVersionCharacteristic != null) && characteristic.equals(hardwareVersionCharacteristic)) {
            mHardwareVersion = hardwareVersionCharacteristic.getStringValue(0);
            mDatabaseHandler.updateHardwareVersion(mBluetoothDevice.getAddress(), mHardwareVersion);
        } else if ((loggingEnableCharacteristic != null) && characteristic.equals(loggingEnableCharacteristic)) {
            // Only bit 0 counts: a byte of 0x03 gives true and 0x02 gives false.
            mLoggingActive = (loggingEnableCharacteristic.getIntValue(FORMAT_UINT8, 0)
                    & 0x01) == 1;
            mDatabaseHandler.updateLoggingActive(mBluetoothDevice.getAddress(), mLoggingActive);
        } else if ((loggingIntervalsCharacteristic != null) && characteristic.equals(loggingIntervalsCharacteristic)) {
            // A 12-byte layout: sampling interval at offset 0, logging interval at 4, start date
            // at 8; only the two intervals go to the database.
            mSamplingInterval = loggingIntervalsCharacteristic.getIntValue(FORMAT_UINT32, 0);
            mLoggingInterval = loggingIntervalsCharacteristic.getIntValue(FORMAT_UINT32, 4);
            mStartDate = loggingIntervalsCharacteristic.getIntValue(FORMAT_UINT32, 8);
            mDatabaseHandler.updateLoggingInterval(mBluetoothDevice.getAddress(), mLoggingInterval);
            mDatabaseHandler.updateSamplingInterval(mBluetoothDevice.getAddress(), mSamplingInterval);
        } else if ((startDateCharacteristic != null) && characteristic.equals(startDateCharacteristic)) {
            mStartDate = startDateCharacteristic.getIntValue(FORMAT_UINT32, 0);
        } else if ((timeTillFullCharacteristic != null) && characteristic.equals(timeTillFullCharacteristic)) {
            mFullDate = timeTillFullCharacteristic.getIntValue(FORMAT_UINT32, 0);
            mDatabaseHandler.updateTimeTillFull(mBluetoothDevice.getAddress(), mFullDate);
        } else if ((aliasCharacteristic != null) && characteristic.equals(aliasCharacteristic)) {
            mAlias = aliasCharacteristic.getStringValue(0);
            mDatabaseHandler.updateAlias(mBluetoothDevice.getAddress(), mAlias);
        } else if ((modelCharacteristic != null) && characteristic.equals(modelCharacteristic)) {
            mModel = modelCharacteristic.getStringValue(0);
        } else if ((serialCharacteristic != null) && characteristic.equals(serialCharacteristic)) {
            mSerial = serialCharacteristic.getStringValue(0);
            mDatabaseHandler.updateSerialNumber(mBluetoothDevice.getAddress(), mSerial);
        } else if ((currentTimeCharacteristic != null) && characteristic.equals(currentTimeCharacteristic)) {
            mCurrentTime = currentTimeCharacteristic.getIntValue(FORMAT_UINT32, 0);
        } else if ((lastTimeStampTransferredCharacteristic != null) && characteristic.equals(lastTimeStampTransferredCharacteristic)) {
            mLastTimeTransferred = lastTimeStampTransferredCharacteristic.getIntValue(FORMAT_UINT32, 0);
        } else if ((logsAvailableCharacteristic != null) && characteristic.equals(logsAvailableCharacteristic)) {
            // The count always comes from offset 0; the last log time and total count are read
            // only from a value of at least 12 bytes and otherwise keep their previous values.
            mDataLogsAvailable = logsAvailableCharacteristic.getIntValue(FORMAT_UINT32, 0);
            if (logsAvailableCharacteristic.getValue().length >= 12) {
                mLastTimeInLog = logsAvailableCharacteristic.getIntValue(FORMAT_UINT32, 4);
                mTotalLogsOnDevice = logsAvailableCharacteristic.getIntValue(FORMAT_UINT32, 8);
            }
        } else if ((darkOffsetCalibrationCharacteristic != null) && characteristic.equals(darkOffsetCalibrationCharacteristic)) {
            // Overwrites the DARK_OFFSET_UNINITIALIZED sentinel, so getDarkOffsetCalibration stops
            // queueing reads unless the device itself returns that value.
            mDarkOffsetCalibration = darkOffsetCalibrationCharacteristic.getIntValue(FORMAT_UINT8, 0);
        } else if (characteristic.equals(liveAverageCharacteristic)) {
            mLiveAverageQuarterSeconds = liveAverageCharacteristic.getIntValue(FORMAT_UINT8, 0);
        } else if (characteristic.equals(collectionRateCharacteristic)) {
            mCollectionRate = collectionRateCharacteristic.getIntValue(FORMAT_UINT8, 0);
        } else if ((coefficientsCharacteristic1 != null) && characteristic.equals(coefficientsCharacteristic1)) {
            // Three little-endian floats at offsets 0, 4 and 8. A value shorter than 12 bytes
            // makes getFloat throw; the exception is logged, the entries decoded before it stay
            // updated, and the database is not written.
            try {
                final ByteBuffer bb = ByteBuffer.wrap(coefficientsCharacteristic1.getValue());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                mCoefficients[0] = bb.getFloat(0);
                mCoefficients[1] = bb.getFloat(4);
                mCoefficients[2] = bb.getFloat(8);
                mDatabaseHandler.updateCoefficients(mBluetoothDevice.getAddress(), mCoefficients);
            } catch (Exception e) {
                Log.e("READ ERROR", e.toString());
            }
        } else if ((coefficientsCharacteristic2 != null) && characteristic.equals(coefficientsCharacteristic2)) {
            try {
                final ByteBuffer bb = ByteBuffer.wrap(coefficientsCharacteristic2.getValue());
                bb.order(ByteOrder.LITTLE_ENDIAN);
                mCoefficients[3] = bb.getFloat(0);
                mCoefficients[4] = bb.getFloat(4);
                mCoefficients[5] = bb.getFloat(8);
                mDatabaseHandler.updateCoefficients(mBluetoothDevice.getAddress(), mCoefficients);
            } catch (Exception e) {
                Log.e("READ ERROR", e.toString());
            }

            //We can consider the initial service discover complete when we read this characteristic
            if (!mInitialServiceDiscoveryCompleted) {
                final Intent intent = new Intent("ACTION_SERVICE_DISCOVERY_COMPLETED_");
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                mInitialServiceDiscoveryCompleted = true;
            }
        }

        // Read callbacks run for every completed read, including characteristics that no branch
        // above matched, such as the device name, and they run on their own thread.
        runOnValueReadCallbacks(characteristic.getUuid());
        Log.v("onCharacteristicRead", "Characteristic uuid " + characteristic.getUuid().toString());
        // Posting instead of calling processNext starts the next request on mHandler's thread
        // rather than inside this GATT callback.
        mHandler.post(mProcessNextTask);
    }

    /**
     * Called when the client has written the value of a characteristic.
     *
     * @param gatt GATT client that contains the characteristic that has been written
     * @param characteristic the characteristic whose value has been written
     * @param status status of operation that has been performed
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            int status)
    {
        super.onCharacteristicWrite(gatt, characteristic, status);

        Log.v("onCharacteristicWrite", "Characteristic uuid " + characteristic.getUuid().toString());

        // Only single-run write callbacks exist, and the write status is not passed to them.
        runOnValueWriteCallbacks(characteristic.getUuid());
        // The queue advances after every write completion, whatever its status.
        mHandler.post(mProcessNextTask);
    }

    /**
     * Called when the client has written the value of a descriptor.
     *
     * @param gatt GATT client that contains the descriptor that has been written
     * @param descriptor the descriptor whose value has been written
     * @param status status of operation that has been performed
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        super.onDescriptorWrite(gatt, descriptor, status);

        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

        if (descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR)) {
            descriptor.getValue();
        }

        Log.v("onDescriptorWrite", "Characteristic uuid " + characteristic.getUuid().toString());
        // Descriptor writes come from the enable…Notifications methods; completing one frees the
        // queue for the next request.
        mHandler.post(mProcessNextTask);
    }

    /**
     * Called when the client has read the value of a descriptor.
     *
     * @param gatt GATT client that contains the descriptor that has been read
     * @param descriptor the descriptor whose value has been read
     * @param status status of operation that has been performed
     */
    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        super.onDescriptorRead(gatt, descriptor, status);

        Log.v("onDescriptorRead", "Descriptor uuid " + descriptor.getUuid().toString());
        // Descriptor reads are queued by readLiveData and readDataLogTransferCharacteristic;
        // completing one frees the queue.
        mHandler.post(mProcessNextTask);
    }

    /**
     * The last MTU confirmed by onMtuChanged, or the pre-Lollipop maximum set by requestMtu; 0
     * until either happens.
     */
    private int mMtu;

    /**
     * The MTU that requestMtu asks for.
     */
    private int mtu = DeviceUtils.MAX_MTU_SIZE;

    /**
     * MTU changes are not queue requests, so this method does not post mProcessNextTask; a failure
     * only shows a toast and leaves mMtu unchanged.
     */
    @Override
    public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status)
    {
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.v("APOGEE_MICROCACHE", "onMtuChanged() " + mtu + " Status: " + status);
            mMtu = mtu;
        } else {
            DeviceUtils.showToast(mContext, String.format(Locale.getDefault(), "MTU status failed with status code %d", status));
        }
    }

    /**
     * Initiate the BluetoothGatt connection with the GATT server of the device.
     */
    private void connect(BluetoothDevice device)
    {
        // autoConnect is false, so this is a direct connection attempt, and every GATT callback
        // comes to this object.
        mBluetoothGatt = device.connectGatt(mContext, false, this);
    }

    /**
     * Disconnect the BluetoothGatt connection with the GATT server of the device.
     */
    public final void disconnect()
    {
        // disconnect only starts teardown; close follows in onConnectionStateChange when the
        // disconnected state arrives.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * A helper method that enables notifications of characteristic changes for the specified characteristic.
     *
     * @param gatt the GATT client
     * @param characteristic the characteristic whose changes notifications are enabled for
     * @param value the descriptor value that will enable or disable the characteristic for notifications
     */
    private void enableNotifications(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     byte[] value)
    {
        // This only changes whether the phone routes the characteristic's notifications to
        // onCharacteristicChanged; the device learns of it through the separately queued CCCD
        // write. A first byte of 0 disables, 1 (notify) or 2 (indicate) enables, and any other
        // value is ignored.
        switch (value[0]) {
            case 0x00:
                gatt.setCharacteristicNotification(characteristic, false);
                break;
            case 0x01:
            case 0x02:
                gatt.setCharacteristicNotification(characteristic, true);
                break;
            default:
                break;
        }
    }

    /**
     * Get the notification state for a characteristic of interest.
     *
     * @param descriptor the descriptor with the desired value
     * @return the current notification state
     */
    private boolean isNotificationsAlreadyEnabled(BluetoothGattDescriptor descriptor)
    {
        // Reads the descriptor's locally held value, which Request.start sets when a queued write
        // of it starts; a descriptor with no value yet counts as disabled.
        byte[] value = descriptor.getValue();
        if (value != null) {
            switch (value[0]) {
                case 0x01:
                case 0x02:
                    return true;
                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Handles a read of the battery level characteristic.
     */
    private void batteryLevelCharacteristicRead()
    {
        // Only a read that arrives while mBatteryLevel still holds the 101 sentinel broadcasts
        // BATTERY_LEVEL_NOTIFICATION; later reads update the field silently, and an earlier change
        // notification also stops this broadcast.
        if (batteryCharacteristic != null) {
            final int batteryLevel = batteryCharacteristic.getIntValue(FORMAT_UINT8, 0);

            if (mBatteryLevel == 101) {
                final Intent intent = new Intent("BATTERY_LEVEL_NOTIFICATION");
                intent.putExtra("EXTRA_DEVICE", mBluetoothDevice);
                intent.putExtra("EXTRA_DATA", batteryLevel);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }

            mBatteryLevel = batteryLevel;
        }
    }

    /**
     * Before service discovery has found the dataLogTransferCharacteristic, the notifications
     * count as disabled.
     */
    public final boolean areLoggedDataNotificationsEnabled()
    {
        // Answers from the descriptor's locally held value, not from a fresh read of the device.
        BluetoothGattCharacteristic characteristic = dataLogTransferCharacteristic;
        if (characteristic == null) return false;
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

        return isNotificationsAlreadyEnabled(descriptor);
    }

    /**
     * Enables battery level notifications from the GATT server of the device.
     *
     * @param enable whether or not to enable battery level notifications
     */
    public final void enableBatteryLevelNotifications(boolean enable)
    {
        // A request that matches the locally held descriptor value queues nothing. Otherwise local
        // routing switches at once, and the CCCD write goes through the queue, where it outranks
        // pending reads.
        if (batteryCharacteristic != null) {
            BluetoothGattDescriptor descriptor = batteryCharacteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

            if (enable) {
                // A second call made before the first descriptor write has started still sees the
                // old value, so it queues a second identical write.
                if (!isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, batteryCharacteristic, value);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            } else {
                if (isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, batteryCharacteristic, value);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            }
        }
    }

    /**
     * Enables live data notifications from the GATT server of the device.
     *
     * @param enable whether or not to enable live data notifications
     */
    public final void enableLiveDataNotifications(boolean enable)
    {
        // Same pattern as the battery notifications: local routing switches at once and the CCCD
        // write is queued.
        if (liveDataCharacteristic != null) {

            BluetoothGattDescriptor descriptor = liveDataCharacteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

            if (enable) {
                if (!isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, liveDataCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            } else {
                if (isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, liveDataCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            }
        }
    }

    /**
     * Enables logged data notifications from the GATT server of the device.
     *
     * @param enable whether or not to enable logged data notifications
     */
    public final void enableLoggedDataIndications(boolean enable)
    {
        // Writes ENABLE_NOTIFICATION_VALUE; the records that arrive are decoded in
        // onCharacteristicChanged.
        if (dataLogTransferCharacteristic != null) {
            BluetoothGattDescriptor descriptor = dataLogTransferCharacteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

            if (enable) {
                if (!isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, dataLogTransferCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            } else {
                if (isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, dataLogTransferCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            }
        }
    }

    /**
     * Enables dark offset calibration notifications from the GATT server of the device.
     *
     * @param enable whether or not to enable dark offset calibration notifications
     */
    public final void enableDarkOffsetCalibrationNotifications(boolean enable)
    {
        // Switched on by initiateDarkOffsetCalibration and off again from onCharacteristicChanged
        // when the completion byte arrives.
        if (darkOffsetCalibrationCharacteristic != null) {

            BluetoothGattDescriptor descriptor = darkOffsetCalibrationCharacteristic.getDescriptor(
                    CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

            if (enable) {
                if (!isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, darkOffsetCalibrationCharacteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            } else {
                if (isNotificationsAlreadyEnabled(descriptor)) {
                    final byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                    enableNotifications(mBluetoothGatt, darkOffsetCalibrationCharacteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    add(RequestType.WRITE_DESCRIPTOR, descriptor, value);
                }
            }
        }
    }

    /**
     * Queues a fresh read; the result reaches mDarkOffsetCalibration through onCharacteristicRead.
     */
    public void readDarkOffsetCalibration()
    {
        if (hasDarkOffsetCharacteristic()) {
            add(RequestType.READ_CHARACTERISTIC, darkOffsetCalibrationCharacteristic);
        }
    }

    /**
     * Returns the cached value at once. While it still holds the uninitialized sentinel a read is
     * queued, so the caller sees the sentinel until that read completes and must call again or
     * register a read callback for the characteristic's UUID.
     */
    public int getDarkOffsetCalibration()
    {
        if (mDarkOffsetCalibration == DarkOffsetConstants.DARK_OFFSET_UNINITIALIZED) {
            readDarkOffsetCalibration();
        }

        return mDarkOffsetCalibration;
    }

    /**
     * Runs on the thread that delivered the notification, not on mHandler's thread.
     */
    private void receivedDarkOffsetCalibrationComplete()
    {
        if ((mDarkOffsetCalibrationListener != null)) {
            mDarkOffsetCalibrationListener.notifyCalibrationComplete();
        }
    }

    /**
     * True only after discovery found both the service and the characteristic; the read, command,
     * enable and disable helpers check it first.
     */
    public boolean hasDarkOffsetCharacteristic()
    {
        return (apogeeService != null) && (darkOffsetCalibrationCharacteristic != null);
    }

    /**
     * The 0x03 byte is the command that starts a calibration; completion comes back as a
     * notification whose first byte is 1.
     */
    private void sendDarkOffsetCalibrationCommand()
    {
        if (hasDarkOffsetCharacteristic()) {
            final byte[] value = {(byte) 0x03};
            add(RequestType.WRITE_CHARACTERISTIC, darkOffsetCalibrationCharacteristic, value, WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Notifications are enabled first (local routing at once, CCCD write queued unless already
     * enabled), and the command write is queued after them; both are writes, so neither waits
     * behind pending reads. The listener is stored before the command is queued, so a completion
     * cannot arrive before it.
     */
    public void initiateDarkOffsetCalibration (DarkOffsetInterface listener)
    {
        enableDarkOffsetCalibrationNotifications(true);
        setDarkOffsetCalibrationListener(listener);
        sendDarkOffsetCalibrationCommand();
    }

    /**
     * Writes 0x00 and then queues a read. The read always comes after the write: on an idle queue
     * the write starts at once and the read waits, and otherwise both are queued and the write
     * outranks the read.
     */
    public void disableDarkOffsetCalibration()
    {
        if (hasDarkOffsetCharacteristic()) {
            final byte[] value = {(byte) 0x00};
            add(RequestType.WRITE_CHARACTERISTIC, darkOffsetCalibrationCharacteristic, value, WRITE_TYPE_DEFAULT);
            readDarkOffsetCalibration(); //Refreshes the cached value from the device
        }
    }

    /**
     * Same as disableDarkOffsetCalibration, with the byte 0x01.
     */
    public void enableDarkOffsetCalibration()
    {
        if (hasDarkOffsetCharacteristic()) {
            final byte[] value = {(byte) 0x01};
            add(RequestType.WRITE_CHARACTERISTIC, darkOffsetCalibrationCharacteristic, value, WRITE_TYPE_DEFAULT);
            readDarkOffsetCalibration(); //Refreshes the cached value from the device
        }
    }

    /**
     * Replaces any earlier listener; only initiateDarkOffsetCalibration calls it.
     */
    private void setDarkOffsetCalibrationListener (DarkOffsetInterface listener)
    {
        mDarkOffsetCalibrationListener = listener;
    }

    /**
     * Get the battery level that is stored locally.
     *
     * @return the battery level that is stored locally
     */
    public final int getBatteryLevel()
    {
        // Holds 101 until a battery read or notification arrives; device levels are one unsigned
        // byte.
        return mBatteryLevel;
    }

    /**
     * Read the relevant device characteristics from the GATT server.
     */
    private void readDeviceCharacteristics()
    {
        // Queues every known read in this order, and each helper skips a characteristic the device
        // lacks. Reads share one priority, so the queue does not promise to keep this order,
        // though the first read starts at once when nothing is outstanding.
        readDeviceName();
        readManufacturerName();
        readModel();
        readSerial();
        readFirmwareVersion();
        readHardwareVersion();
        // readLiveData and readDataLogTransferCharacteristic queue reads of configuration
        // descriptors, not of the characteristics themselves.
        readLiveData();
        readSensorId();
        readDeviceAlias();
        readCurrentTime();
        readStartDate();
        readTimeTillFull();
        readLogsAvailable();
        readLastTimeStampTransferred();
        readLoggingSettings();
        readLoggingIntervals();
        readDataLogTransferCharacteristic();
        readCoefficients1();
        readCoefficients2();
        readDarkOffsetCalibration();
        readLiveAverage();
        readCollectionRate();
        readBatteryLevel();
    }

    /* DEVICE INFO CHARACTERISTICS READ/WRITE REQUESTS */

    private void readDeviceName()
    {
        // No branch of onCharacteristicRead handles the name, so its value reaches only the read
        // callbacks for its UUID.
        if ((genericAccessService != null) && (nameCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, nameCharacteristic);
        }
    }

    /**
     * Queues a read only when the device information service and this characteristic were both
     * found.
     */
    private void readManufacturerName()
    {
        if ((deviceInformationService != null) && (manufacturerNameCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, manufacturerNameCharacteristic);
        }
    }

    /**
     * Lazy getter: it returns the cached string and, while that is still empty, queues a read
     * whose result shows up only on a later call.
     */
    final String getManufacturerName()
    {
        if ((manufacturerName == null) || "".equals(manufacturerName)) {
            readManufacturerName();
        }

        return manufacturerName;
    }

    private void readModel()
    {
        if ((deviceInformationService != null) && (modelCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, modelCharacteristic);
        }
    }

    /**
     * Same lazy pattern as getManufacturerName; the model is kept only in memory, not in the
     * database.
     */
    final String getModel()
    {
        if ((mModel == null) || "".equals(mModel)) {
            readModel();
        }

        return mModel;
    }

    private void readSerial()
    {
        if ((deviceInformationService != null) && (serialCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, serialCharacteristic);
        }
    }

    /**
     * Same lazy pattern; the serial number is also persisted to the database when the read
     * completes.
     */
    final String getSerial()
    {
        if ((mSerial == null) || "".equals(mSerial)) {
            readSerial();
        }

        return mSerial;
    }

    private void readFirmwareVersion()
    {
        if ((deviceInformationService != null) && (firmwareVersionCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, firmwareVersionCharacteristic);
        }
    }

    /**
     * Same lazy pattern; setSensorId parses this cached string when it compares firmware support.
     */
    final String getFirmwareVersion()
    {
        if ((mFirmwareVersion == null) || "".equals(mFirmwareVersion)) {
            readFirmwareVersion();
        }

        return mFirmwareVersion;
    }

    private void readHardwareVersion() {
        if ((deviceInformationService != null) && (hardwareVersionCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, hardwareVersionCharacteristic);
        }
    }

    /**
     * Same lazy pattern; the read result is also persisted to the database.
     */
    final String getHardwareVersion() {
        if ((mHardwareVersion == null) || "".equals(mHardwareVersion)) {
            readHardwareVersion();
        }
        return mHardwareVersion;
    }

    /* APOGEE SERVICE READ/WRITE REQUESTS */

    private void readLiveData() {
        // Reads the CCCD, not the live value; live values arrive only through notifications
        // handled in onCharacteristicChanged.
        if ((apogeeService != null) && (liveDataCharacteristic != null)) {
            add(RequestType.READ_DESCRIPTOR, liveDataCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR));
        }
    }

    /**
     * Returns the internal array itself, which later notifications overwrite in place.
     */
    public int[] getRawLiveData()
    {
        return rawLiveData;
    }

    /**
     * A getter to get the results of the last live data request from the device.
     */
    public double[] getLiveData() {
        // Each notification replaces this array rather than modifying it, so a reference returned
        // earlier keeps its values.
        return liveData;
    }

    /**
     * Requests the sensor ID from the device.
     */
    void readSensorId() {
        // Requires both the service and the characteristic; the result is cached and persisted in
        // onCharacteristicRead.
        if ((apogeeService != null) && (sensorIdCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, sensorIdCharacteristic);
        }
    }

    /**
     * The read result broadcasts only if no level has been seen yet; see
     * batteryLevelCharacteristicRead.
     */
    void readBatteryLevel() {
        if (batteryService != null && batteryCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, batteryCharacteristic);
        }
    }

    final void setSensorId(DeviceUtils.SENSOR_ID id) {
        // The field keeps the chosen ID even when 0 is sent, so getSensorId reports the choice,
        // not the byte the device received.
        sensorId = id;

        // Sends 0 instead of the chosen ID when the cached firmware version, parsed as a decimal
        // integer, is below the sensor's minimum: firmware "12" with a minimum of 14 sends 0 and
        // shows a toast. A firmware string that is not an integer, for example one not yet read,
        // skips the check and sends the real ID.
        int sensorIDToBeSent = sensorId.getValue();
        try {
            if (Integer.parseInt(mFirmwareVersion) < sensorId.getSupportedInFirmwareVersion()) {
                sensorIDToBeSent = 0; //Sent instead when the current firmware does not support the sensor
                Toast.makeText(mContext, R.string.sensor_not_supported_message, Toast.LENGTH_LONG).show();
                Log.d("Device Connection",
                      "uCache Firmware version " + mFirmwareVersion +
                        " does not support the model " + sensorId.getName());
            }
        } catch (NumberFormatException e) {
            Log.e("DEVICE CONNECTION", "ERROR, Firmware Version is not an Integer. Firmware Version:" + mFirmwareVersion);
        }

        // The cast keeps the low 8 bits of the ID.
        byte[] value = {(byte) sensorIDToBeSent};
        sensorIdCharacteristic.setValue(value);
        add(RequestType.WRITE_CHARACTERISTIC, sensorIdCharacteristic, value, WRITE_TYPE_DEFAULT);
    }

    final DeviceUtils.SENSOR_ID getSensorId() {
        // Queues a read only while the cached ID is NO_SENSOR_CHOSEN; the returned value changes
        // only after that read completes.
        if (sensorId.equals(DeviceUtils.SENSOR_ID.NO_SENSOR_CHOSEN)) {
            readSensorId();
        }

        return sensorId;
    }

    private void readDeviceAlias() {
        if ((apogeeService != null) && (aliasCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, aliasCharacteristic);
        }
    }

    final String getDeviceAlias() {
        if ((mAlias == null) || "".equals(mAlias)) {
            readDeviceAlias();
        }

        return mAlias;
    }

    /**
     * The cache updates before the device confirms. The write sends the alias's bytes in the
     * platform default charset, UTF-8 on Android, with no terminator added.
     */
    final void setDeviceAlias(final String alias) {
        mAlias = alias;
        if (aliasCharacteristic != null) {
            final byte[] value = alias.getBytes();
            add(RequestType.WRITE_CHARACTERISTIC, aliasCharacteristic, value, WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Changes only the local copy; nothing is written to the device.
     */
    final void incrementCurrentTime() {
        mCurrentTime++;
    }

    final void readCurrentTime() {
        if ((apogeeService != null) && (currentTimeCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, currentTimeCharacteristic);
        }
    }

    /**
     * A cached 0 is taken as not yet read, so a read is queued and the caller still gets 0 this
     * time.
     */
    final int getCurrentTime() {
        if (mCurrentTime == 0) {
            readCurrentTime();
        }

        return mCurrentTime;
    }

    /**
     * The cache updates before the device confirms; DeviceUtils.setValue fills the 4-byte buffer
     * in FORMAT_UINT32 form, and Request.start sets the same bytes on the characteristic again
     * just before the write.
     */
    final void setCurrentTime(int time) {
        mCurrentTime = time;
        if (currentTimeCharacteristic != null) {
            final byte[] value = new byte[4];
            setValue(value, 0, time, FORMAT_UINT32);
            currentTimeCharacteristic.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, currentTimeCharacteristic, value, WRITE_TYPE_DEFAULT);
        }
    }

    final void readStartDate() {
        if ((apogeeService != null) && (startDateCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, startDateCharacteristic);
        }
    }

    /**
     * A cached 0 means not yet read; note that onCharacteristicRead also sets mStartDate from
     * offset 8 of the logging intervals value.
     */
    final int getStartDate() {
        if (mStartDate == 0) {
            readStartDate();
        }

        return mStartDate;
    }

    final void readTimeTillFull() {
        if ((apogeeService != null) && (timeTillFullCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, timeTillFullCharacteristic);
        }
    }

    /**
     * Same zero-means-unread pattern as getCurrentTime.
     */
    final int getTimeTillFull() {
        if (mFullDate == 0) {
            readTimeTillFull();
        }

        return mFullDate;
    }

    /**
     * The completed read sets the available count and, when the value is long enough, the last log
     * time and total count.
     */
    final void readLogsAvailable() {
        if ((apogeeService != null) && (logsAvailableCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, logsAvailableCharacteristic);
        }
    }

    /**
     * No lazy read: the count changes only when readLogsAvailable completes or a logged-data
     * notification decrements it.
     */
    final int getLogsAvailable() {
        return mDataLogsAvailable;
    }

    /**
     * This value and the total count below are set only from a logs-available value of at least 12
     * bytes and stay 0 until then.
     */
    final int getLastTimeInLog() {
        return mLastTimeInLog;
    }

    final int getTotalLogsOnDevice() {
        return mTotalLogsOnDevice;
    }

    /**
     * Stores and sends a 4-byte UINT32 timestamp; the cache updates before the device confirms.
     */
    final void setLastTimeStampTransferred(int time) {
        mLastTimeTransferred = time;
        if (lastTimeStampTransferredCharacteristic != null) {
            final byte[] value = new byte[4];
            setValue(value, 0, time, FORMAT_UINT32);
            lastTimeStampTransferredCharacteristic.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, lastTimeStampTransferredCharacteristic, value, WRITE_TYPE_DEFAULT);
        }
    }

    private void readLastTimeStampTransferred() {
        if ((apogeeService != null) && (lastTimeStampTransferredCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, lastTimeStampTransferredCharacteristic);
        }
    }

    /**
     * Same zero-means-unread pattern as getCurrentTime.
     */
    final int getLastTimeTransferred() {
        if (mLastTimeTransferred == 0) {
            readLastTimeStampTransferred();
        }

        return mLastTimeTransferred;
    }

    private void readLoggingSettings() {
        if ((apogeeService != null) && (loggingEnableCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, loggingEnableCharacteristic);
        }
    }

    /**
     * Sends 1 or 0 in a single byte, and reads take only bit 0, so the two agree.
     */
    final void setLoggingSettings(boolean enabled) {
        mLoggingActive = enabled;
        if (loggingEnableCharacteristic != null) {
            final byte[] value = {(byte) (enabled ? 1 : 0)};
            loggingEnableCharacteristic.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, loggingEnableCharacteristic, value, WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * No lazy read: refreshed only by the read at discovery or by setLoggingSettings.
     */
    final boolean getLoggingActive() {
        return mLoggingActive;
    }

    /**
     * Packs sampling at offset 0 and logging at offset 4, the order onCharacteristicRead decodes;
     * the start date at offset 8 of the read layout is not sent. The argument order (logging,
     * sampling) is the reverse of the byte order.
     */
    final void setLoggingIntervals(int logging, int sampling) {
        mLoggingInterval = logging;
        mSamplingInterval = sampling;
        if (loggingIntervalsCharacteristic != null) {
            final byte[] value = new byte[8];
            setValue(value, 0, sampling, FORMAT_UINT32);
            setValue(value, 4, mLoggingInterval, FORMAT_UINT32);
            loggingIntervalsCharacteristic.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, loggingIntervalsCharacteristic, value, WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * One read refreshes both intervals and the start date together.
     */
    final void readLoggingIntervals() {
        if ((apogeeService != null) && (loggingIntervalsCharacteristic != null)) {
            add(RequestType.READ_CHARACTERISTIC, loggingIntervalsCharacteristic);
        }
    }

    /**
     * Both interval getters queue the same read while their value is 0.
     */
    final int getLoggingInterval() {
        if (mLoggingInterval == 0) {
            readLoggingIntervals();
        }

        return mLoggingInterval;
    }

    final int getSamplingInterval() {
        if (mSamplingInterval == 0) {
            readLoggingIntervals();
        }

        return mSamplingInterval;
    }

    private void readDataLogTransferCharacteristic() {
        if ((apogeeService != null) &&
          (dataLogTransferCharacteristic != null)) {
            // Queues a read of the CCCD, not of the records, which arrive only by notification.
            add(RequestType.READ_DESCRIPTOR, dataLogTransferCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR));
        }
    }

    private void readCoefficients1() {
        if ((apogeeService != null) && (coefficientsCharacteristic1 != null)) {
            add(RequestType.READ_CHARACTERISTIC, coefficientsCharacteristic1);
        }
    }

    private void readCoefficients2() {
        if ((apogeeService != null) && (coefficientsCharacteristic2 != null)) {
            add(RequestType.READ_CHARACTERISTIC, coefficientsCharacteristic2);
        }
    }

    /**
     * Clones the input, so later changes by the caller do not reach the cache; the array needs at
     * least six entries. Each float goes out as its raw IEEE 754 bits, three per 12-byte
     * characteristic. Reads decode these bytes as little-endian floats, so a round trip depends on
     * DeviceUtils.setValue writing the same byte order.
     */
    final void setCoefficients(final Float[] coefficients) {
        mCoefficients = coefficients.clone();
        if (coefficientsCharacteristic1 != null) {
            final byte[] value = new byte[12];
            setValue(value, 0, (Float.floatToIntBits(mCoefficients[0])), FORMAT_UINT32);
            setValue(value, 4, (Float.floatToIntBits(mCoefficients[1])), FORMAT_UINT32);
            setValue(value, 8, (Float.floatToIntBits(mCoefficients[2])), FORMAT_UINT32);
            coefficientsCharacteristic1.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, coefficientsCharacteristic1, value, WRITE_TYPE_DEFAULT);
        }
        if (coefficientsCharacteristic2 != null) {
            final byte[] value = new byte[12];
            setValue(value, 0, (Float.floatToIntBits(mCoefficients[3])), FORMAT_UINT32);
            setValue(value, 4, (Float.floatToIntBits(mCoefficients[4])), FORMAT_UINT32);
            setValue(value, 8, (Float.floatToIntBits(mCoefficients[5])), FORMAT_UINT32);
            coefficientsCharacteristic2.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, coefficientsCharacteristic2, value, WRITE_TYPE_DEFAULT);
        }
    }

    /**
     * Both coefficient reads are queued again while the first coefficient is 0.0f, so a device
     * whose first coefficient really is zero gets both re-read on every call. A copy is returned
     * so callers cannot alter the cache.
     */
    final Float[] getCoefficients() {
        if (mCoefficients[0] == 0.0f) {
            readCoefficients1();
            readCoefficients2();
        }

        return mCoefficients.clone();
    }

    /**
     * Runs after 1000 ms on mMtuHandler and calls BluetoothGatt directly, outside the request
     * queue. On Lollipop and later it asks for mtu unless mMtu already equals it; below Lollipop,
     * where requestMtu does not exist, it only records the pre-Lollipop maximum.
     */
    public void requestMtu ()
    {
        mMtuHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if (mBluetoothGatt != null) {
                    if (DeviceUtils.checkIfVersionIsLollipopOrAbove()) {
                        if (mMtu != mtu && !mBluetoothGatt.requestMtu(mtu)) {
                          Log.v("APOGEE_MICROCACHE", "MTU request failed");
                        }
                    } else {
                        mMtu = DeviceUtils.MAX_MTU_SIZE_PRE_LOLLIPOP;
                    }
                }
            }
        }, 1000);
    }

    public DfuServiceController initiateDfu (BluetoothDevice device, Context context, int firmwareResource)
    {
        // The DFU target is whatever device is passed in, not this connection's own device.
        // setKeepBond(true) keeps an existing bond through the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(true);

        // setZip(int) takes the raw resource ID of the firmware package.
        starter.setZip(firmwareResource);

        // start launches DfuService as the update service and returns the controller used to
        // pause, resume or abort the update.
        return starter.start(context, DfuService.class);
    }

    /**
     * The cast keeps the low 8 bits: 300 reaches the device as 44, while the cache holds 300 until
     * the next read replaces it.
     */
    public void setLiveAverage (int quarterSeconds)
    {
        if ((apogeeService != null) && liveAverageCharacteristic != null) {
            final byte[] value = new byte[]{(byte) quarterSeconds};
            liveAverageCharacteristic.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, liveAverageCharacteristic, value, WRITE_TYPE_DEFAULT);
            mLiveAverageQuarterSeconds = quarterSeconds;
        }
    }

    /**
     * True only after discovery found both the service and this characteristic.
     */
    public boolean liveAverageSupported ()
    {
        return ((apogeeService != null) && liveAverageCharacteristic != null);
    }

    public void readLiveAverage ()
    {
        if ((apogeeService != null) && liveAverageCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, liveAverageCharacteristic);
        }
    }

    /**
     * Unlike the zero-checking getters, this always queues a read and returns the value cached
     * before that read completes.
     */
    public int getLiveAverage ()
    {
        readLiveAverage();

        return mLiveAverageQuarterSeconds;
    }

    public void readCollectionRate ()
    {
        if ((apogeeService != null) && collectionRateCharacteristic != null) {
            add(RequestType.READ_CHARACTERISTIC, collectionRateCharacteristic);
        }
    }

    /**
     * Same as getLiveAverage: a read is always queued and the older cached rate is returned.
     */
    public int getCollectionRate ()
    {
        readCollectionRate();

        return mCollectionRate;
    }

    /**
     * Same one-byte truncation as setLiveAverage; the cache takes the full int.
     */
    public void setCollectionRate (int rate)
    {
        if ((apogeeService != null) && collectionRateCharacteristic != null) {
            final byte[] value = new byte[]{(byte) rate};
            collectionRateCharacteristic.setValue(value);
            add(RequestType.WRITE_CHARACTERISTIC, collectionRateCharacteristic, value, WRITE_TYPE_DEFAULT);
            mCollectionRate = rate;
        }
    }

    /**
     * Tables keyed by characteristic UUID. The single-run read and write lists are removed when
     * they run, and the persistent read lists stay until removePersistentCallback. Each add,
     * remove and run also locks its table, so the get-modify-put on a list is not interleaved.
     */
    private final Dictionary<UUID, List<Runnable>> mClearingValueReadCallbacks = new Hashtable<>();
    private final Dictionary<UUID, List<Runnable>> mClearingValueWriteCallbacks = new Hashtable<>();
    private final Dictionary<UUID, List<Runnable>> mPersistentValueReadCallbacks = new Hashtable<>();

    /**
     * Runs once after the next completed read of that UUID and is then dropped; adding the same
     * Runnable twice runs it twice, and a read that completed before registration does not trigger
     * it.
     */
    public void addSingleRunCallback(final Runnable runnable, final UUID uuid)
    {
        synchronized (mClearingValueReadCallbacks) {
            List<Runnable> callbacks = mClearingValueReadCallbacks.get(uuid);
            if (callbacks == null) {
                callbacks = new ArrayList<>(1);
            }

            callbacks.add(runnable);
            mClearingValueReadCallbacks.put(uuid, callbacks);
        }
    }

    /**
     * Runs after every completed read of that UUID until removed.
     */
    public void addPersistentCallback(final Runnable runnable, final UUID uuid)
    {
        synchronized (mPersistentValueReadCallbacks) {
            List<Runnable> callbacks = mPersistentValueReadCallbacks.get(uuid);
            if (callbacks == null) {
                // Copy-on-write, so a read callback thread runs over a snapshot of the list while
                // callbacks are added or removed.
                callbacks = new CopyOnWriteArrayList<>();
            }

            callbacks.add(runnable);
            mPersistentValueReadCallbacks.put(uuid, callbacks);
        }
    }

    /**
     * Removes one occurrence of the Runnable; an emptied list stays in the table.
     */
    public void removePersistentCallback(final Runnable runnable, final UUID uuid)
    {
        synchronized (mPersistentValueReadCallbacks) {
            List<Runnable> callbacks = mPersistentValueReadCallbacks.get(uuid);
            if (callbacks == null) {
                return;
            }

            callbacks.remove(runnable);
            mPersistentValueReadCallbacks.put(uuid, callbacks);
        }
    }

    /**
     * Each completed read starts a new thread, so callbacks run off both the GATT callback thread
     * and mHandler, and callbacks for successive reads may overlap. Single-run callbacks run
     * before persistent ones.
     */
    private void runOnValueReadCallbacks(final UUID uuid)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                runClearingValueReadCallbacks(uuid);

                runPersistentValueReadCallbacks(uuid);
            }
        }).start();
    }

    /**
     * The list is taken out of the table under the lock and run outside it, so a callback that
     * registers another single-run callback for the same UUID waits for the next read instead of
     * running now.
     */
    private void runClearingValueReadCallbacks(final UUID uuid)
    {
        List<Runnable> callbacks;
        synchronized (mClearingValueReadCallbacks) {
            callbacks = mClearingValueReadCallbacks.get(uuid);
            //noinspection SuspiciousMethodCalls
            mClearingValueReadCallbacks.remove(uuid);
        }

        if (callbacks == null) {
            return;
        }

        for (Runnable r : callbacks) {
            r.run();
        }
    }

    /**
     * Callbacks run outside the lock, so one that adds or removes persistent callbacks does not
     * block on it.
     */
    private void runPersistentValueReadCallbacks(final UUID uuid)
    {
        List<Runnable> callbacks;
        synchronized (mPersistentValueReadCallbacks) {
            callbacks = mPersistentValueReadCallbacks.get(uuid);
        }

        if (callbacks == null) {
            return;
        }

        for (Runnable r : callbacks) {
            r.run();
        }
    }

    /**
     * Write callbacks are single-run only; they fire after the next completed write of that UUID,
     * whatever its status.
     */
    public void addSingleRunCallbackForWrite(final Runnable runnable, final UUID uuid)
    {
        synchronized (mClearingValueWriteCallbacks) {
            List<Runnable> callbacks = mClearingValueWriteCallbacks.get(uuid);
            if (callbacks == null) {
                callbacks = new ArrayList<>(1);
            }

            callbacks.add(runnable);
            mClearingValueWriteCallbacks.put(uuid, callbacks);
        }
    }

    /**
     * Same take-then-run scheme as runClearingValueReadCallbacks.
     */
    private void runClearingValueWriteCallbacks(final UUID uuid)
    {
        List<Runnable> callbacks;
        synchronized (mClearingValueWriteCallbacks) {
            callbacks = mClearingValueWriteCallbacks.get(uuid);
            //noinspection SuspiciousMethodCalls
            mClearingValueWriteCallbacks.remove(uuid);
        }

        if (callbacks == null) {
            return;
        }

        for (Runnable r : callbacks) {
            r.run();
        }
    }

    /**
     * One new thread per completed write, as for reads.
     */
    private void runOnValueWriteCallbacks(final UUID uuid)
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                runClearingValueWriteCallbacks(uuid);
            }
        }).start();
    }

    /*----QUEUE MANAGER----*/

    private enum RequestType
    {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    /**
     * One pending GATT operation: characteristic requests set characteristic and descriptor
     * requests set descriptor, leaving the other null; data and writeType matter only for writes.
     */
    private final class Request {

        final RequestType requestType;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        byte[] data;
        int writeType;

        Request(RequestType type, BluetoothGattCharacteristic characteristic, byte[] data, int writeType)
        {
            this.requestType = type;
            this.characteristic = characteristic;
            this.data = data;
            this.writeType = writeType;
        }

        Request(RequestType type, BluetoothGattCharacteristic characteristic)
        {
            this.requestType = type;
            this.characteristic = characteristic;
            this.data = null;
            this.writeType = 0;
        }

        Request(RequestType type, BluetoothGattDescriptor descriptor, byte[] data)
        {
            this.requestType = type;
            this.descriptor = descriptor;
            this.data = data;
            this.writeType = 0;
        }

        Request(RequestType type, BluetoothGattDescriptor descriptor)
        {
            this.requestType= type;
            this.descriptor = descriptor;
            this.data = null;
            this.writeType = 0;
        }

        /**
         * A false return from the BluetoothGatt call means no GATT callback will follow, so
         * mProcessNextTask is posted here to move on to the next request. Otherwise the request
         * stays current until a GATT callback posts mProcessNextTask.
         */
        void start(final BluetoothGatt gatt)
        {
            switch (requestType) {
                case READ_CHARACTERISTIC:
                    if (!gatt.readCharacteristic(characteristic)) {
                        Log.v("Read Characteristic", "Characteristic is not valid: " + characteristic.getUuid().toString());
                        mHandler.post(mProcessNextTask);
                    } else {
                        Log.v("Read Characteristic", "Read succeeded for characteristic " + characteristic.getUuid().toString());
                    }
                    break;

                case READ_DESCRIPTOR:
                    if (!gatt.readDescriptor(descriptor)) {
                        Log.v("Read Descriptor", "Descriptor is not valid: " + descriptor.getUuid().toString());
                        mHandler.post(mProcessNextTask);
                    } else {
                        Log.v("Read Descriptor", "Read succeeded for Descriptor " + descriptor.getUuid().toString());
                    }
                    break;

                case WRITE_CHARACTERISTIC:
                    // The payload is set on the characteristic only now, just before the write,
                    // because writeCharacteristic sends the object's current value.
                    characteristic.setValue(data);
                    characteristic.setWriteType(writeType);
                    if (!gatt.writeCharacteristic(characteristic)) {
                        Log.v("WRITE CHAR:", "Write failed for characteristic " + characteristic.getUuid().toString());
                        mHandler.post(mProcessNextTask);
                    } else {
                        Log.v("WRITE CHAR:", "Write Succeeded for characteristic " + characteristic.getUuid().toString());
                    }
                    break;

                case WRITE_DESCRIPTOR:
                    // Setting the descriptor value here is also what isNotificationsAlreadyEnabled
                    // reads later.
                    descriptor.setValue(data);
                    if (!gatt.writeDescriptor(descriptor)) {
                        Log.v("WRITE DESC:", "Write failed for descriptor " + descriptor.getUuid().toString());
                        mHandler.post(mProcessNextTask);
                    } else {
                        Log.v("WRITE DESC:", "Write Succeeded for descriptor " + descriptor.getUuid().toString());
                    }
                    break;
            }
        }
    }

    /**
     * These overloads build the Request for each shape: descriptor read, descriptor write,
     * characteristic write and characteristic read.
     */
    private void add(RequestType type, BluetoothGattDescriptor descriptor)
    {
        add(new Request(type, descriptor));
    }

    private void add(RequestType type, BluetoothGattDescriptor descriptor, byte[] data)
    {
        add(new Request(type, descriptor, data));
    }

    private void add(RequestType type, BluetoothGattCharacteristic characteristic, byte[] data, int writeType)
    {
        add(new Request(type, characteristic, data, writeType));
    }

    private void add(RequestType type, BluetoothGattCharacteristic characteristic)
    {
        add(new Request(type, characteristic));
    }

    /**
     * Starts the request at once on the caller's thread when nothing is outstanding and queues it
     * otherwise. The lock keeps this check-and-start from interleaving with processNext, so at
     * most one request is in flight.
     */
    private void add(Request request)
    {
        synchronized(mQueue) {

            Log.d("Take Me Out", "Adding " + (request.requestType == RequestType.WRITE_CHARACTERISTIC ? "write" : "read ")
              + " request for characteristic: " +
              (request.characteristic != null ? request.characteristic.getUuid().toString() : "null"));

            if (mCurrentRequest == null) {
                mCurrentRequest = request;
                mCurrentRequest.start(mBluetoothGatt);
            } else {
                mQueue.add(request);
            }
        }
    }

    /**
     * Posted by each GATT completion callback and by Request.start when a call is refused; each
     * run advances the queue by one request.
     */
    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    /**
     * Takes the highest-priority request, with any write before any read. An empty queue leaves
     * mCurrentRequest null, so the next add starts its request immediately.
     */
    private void processNext()
    {
        synchronized(mQueue) {
            mCurrentRequest = mQueue.poll();

            if (mCurrentRequest != null) {
                mCurrentRequest.start(mBluetoothGatt);
            }
        }
    }
}
