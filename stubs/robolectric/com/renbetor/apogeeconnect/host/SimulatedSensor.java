// Stand-in for one of the maker's Bluetooth LE sensors (a device, not rebuilt): it advertises, serves
// the GATT table the app reads, keeps what the app writes and answers as a sensor would, on
// Robolectric's Bluetooth shadows. Its readings and log records are the values a run gives it.
package com.renbetor.apogeeconnect.host;

import static com.renbetor.apogeeconnect.device.DeviceUtils.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedSensor
{
    public static final int MANUFACTURER_ID = 0x0644;
    private static final Map<String, SimulatedSensor> IN_RANGE = new ConcurrentHashMap<>();

    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String advertisedName = "SENSOR";
    private String manufacturer = "Sensor Maker";
    private String model = "AT-100";
    private String serial = "1000";
    private String hardware = "5";
    private String firmware = "8";
    private int sensorId = 6;
    private String alias = "";
    private int battery = 100;
    private long clockOffset;
    private boolean logging = true;
    private int samplingInterval = 1;
    private int loggingInterval = 60;
    private long startDate = now();
    private long timeTillFull = now() + 30L * 24 * 3600;
    private int liveAverage = 4;
    private int collectionRate;
    private int darkOffset;
    private final float[] coefficients = new float[6];
    private long lastTimestamp;
    private long[] live = {0};
    private final List<long[]> records = new ArrayList<>();
    private final Map<UUID, byte[]> written = new HashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt gatt;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();

    private final Runnable advertising = new Runnable() {
        @Override
        public void run()
        {
            advertise();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable liveNotifications = new Runnable() {
        @Override
        public void run()
        {
            notifyLive();
            handler.postDelayed(this, 1000);
        }
    };

    private SimulatedSensor(String address)
    {
        this.address = address;
    }

    /** A sensor at this address comes into range and advertises once a second while it is not connected. */
    public static SimulatedSensor inRange(String address)
    {
        SimulatedSensor sensor = new SimulatedSensor(address);
        IN_RANGE.put(address, sensor);
        sensor.handler.post(sensor.advertising);
        return sensor;
    }

    static SimulatedSensor at(String address)
    {
        return IN_RANGE.get(address);
    }

    /** Forgets every sensor: a new run starts with none in range. */
    public static void reset()
    {
        IN_RANGE.clear();
    }

    /** The sensor leaves range: it stops advertising and its connection drops. */
    public synchronized void outOfRange()
    {
        IN_RANGE.remove(address);
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            BluetoothGatt lost = gatt;
            dropped(lost);
            shadowOf(lost).notifyDisconnection(address);
        }
    }

    // What a run gives the sensor.

    public SimulatedSensor advertisedName(String name) { advertisedName = name; return this; }
    public SimulatedSensor model(String value) { model = value; return this; }
    public SimulatedSensor serial(String value) { serial = value; return this; }
    public SimulatedSensor hardware(String value) { hardware = value; return this; }
    public SimulatedSensor firmware(String value) { firmware = value; return this; }
    public SimulatedSensor sensorId(int value) { sensorId = value; return this; }
    public SimulatedSensor alias(String value) { alias = value; return this; }
    public SimulatedSensor clock(long epochSeconds) { clockOffset = epochSeconds - now(); return this; }
    public SimulatedSensor logging(boolean on) { logging = on; return this; }
    public SimulatedSensor intervals(int sampling, int logging) { samplingInterval = sampling; loggingInterval = logging; return this; }
    public SimulatedSensor startDate(long epochSeconds) { startDate = epochSeconds; return this; }
    public SimulatedSensor timeTillFull(long epochSeconds) { timeTillFull = epochSeconds; return this; }
    public SimulatedSensor liveAverage(int quarterSeconds) { liveAverage = quarterSeconds; return this; }
    public SimulatedSensor collectionRate(int value) { collectionRate = value; return this; }
    public SimulatedSensor darkOffset(int value) { darkOffset = value; return this; }
    public SimulatedSensor lastTimestamp(long epochSeconds) { lastTimestamp = epochSeconds; return this; }

    public SimulatedSensor coefficients(float... values)
    {
        System.arraycopy(values, 0, coefficients, 0, values.length);
        return this;
    }

    /** Stores a log record: its time and one count per channel. */
    public synchronized SimulatedSensor record(long epochSeconds, int... counts)
    {
        long[] record = new long[counts.length + 1];
        record[0] = epochSeconds;
        for (int i = 0; i < counts.length; i++) {
            record[i + 1] = counts[i];
        }
        records.add(record);
        return this;
    }

    /** The live reading, counts per channel; sent each second while live notifications are on. */
    public synchronized SimulatedSensor live(int... counts)
    {
        live = new long[counts.length];
        for (int i = 0; i < counts.length; i++) {
            live[i] = counts[i];
        }
        return this;
    }

    /** The battery level; notified at once while battery notifications are on. */
    public synchronized SimulatedSensor battery(int level)
    {
        battery = level;
        send(BATTERY_SERVICE_CHARACTERISTIC, new byte[]{(byte) level});
        return this;
    }

    // What the sensor keeps, for a run to read back.

    public synchronized boolean isConnected() { return gatt != null; }
    public synchronized String advertisedName() { return advertisedName; }
    public synchronized String alias() { return alias; }
    public synchronized int sensorId() { return sensorId; }
    public synchronized long clock() { return now() + clockOffset; }
    public synchronized boolean logging() { return logging; }
    public synchronized int samplingInterval() { return samplingInterval; }
    public synchronized int loggingInterval() { return loggingInterval; }
    public synchronized int liveAverage() { return liveAverage; }
    public synchronized int collectionRate() { return collectionRate; }
    public synchronized int darkOffset() { return darkOffset; }
    public synchronized long lastTimestamp() { return lastTimestamp; }
    public synchronized float[] coefficients() { return coefficients.clone(); }
    public synchronized boolean notifying(UUID characteristic) { return subscribed.contains(characteristic); }

    /** The last bytes the app wrote to a characteristic, or null. */
    public synchronized byte[] written(UUID characteristic)
    {
        return written.get(characteristic);
    }

    // The radio side.

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    private synchronized void advertise()
    {
        if (gatt != null) {
            return;
        }
        byte[] name = advertisedName.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer advert = ByteBuffer.allocate(3 + 4 + name.length).order(ByteOrder.LITTLE_ENDIAN);
        advert.put(new byte[]{2, 0x01, 0x06});
        advert.put((byte) (3 + name.length)).put((byte) 0xFF).putShort((short) MANUFACTURER_ID).put(name);
        // Every scan result reports a fixed signal strength of -60, unlike a phone, which reports
        // the strength it measured. The timestamp comes from System.nanoTime, while Android stamps
        // scan results with time since boot.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(advert.array()), -60, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The app asked to connect: the sensor answers shortly after, with its GATT table. */
    synchronized void connectRequested(final BluetoothGatt requested)
    {
        // The sensor always answers after a fixed 50 ms.
        handler.postDelayed(() -> connect(requested), 50);
    }

    private synchronized void connect(BluetoothGatt requested)
    {
        if (gatt != null || !IN_RANGE.containsKey(address)) {
            return;
        }
        gatt = requested;
        characteristics.clear();
        subscribed.clear();
        ShadowBluetoothGatt shadow = shadowOf(requested);
        shadow.addDiscoverableService(service(BATTERY_SERVICE, BATTERY_SERVICE_CHARACTERISTIC));
        shadow.addDiscoverableService(service(GENERIC_ACCESS_SERVICE, NAME_CHARACTERISTIC));
        shadow.addDiscoverableService(service(DEVICE_INFORMATION_SERVICE, MANUFACTURER_NAME_CHARACTERISTIC,
                MODEL_CHARACTERISTIC, SERIAL_CHARACTERISTIC, FIRMWARE_VERSION_CHARACTERISTIC, HARDWARE_VERSION_CHARACTERISTIC));
        shadow.addDiscoverableService(service(APOGEE_SERVICE, LIVE_DATA_CHARACTERISTIC, SENSOR_ID_CHARACTERISTIC,
                ALIAS_CHARACTERISTIC, CURRENT_TIME_CHARACTERISTIC, START_DATE_CHARACTERISTIC, TIME_TILL_FULL_CHARACTERISTIC,
                LOGS_AVAILABLE_CHARACTERISTIC, LAST_TIMESTAMP_CHARACTERISTIC, LOGGING_SETTINGS_CHARACTERISTIC,
                LOGGING_INTERVALS_CHARACTERISTIC, DATA_LOG_TRANSFER_CHARACTERISTIC, COLLECTION_RATE_CHARACTERISTIC,
                COEFFICIENTS_CHARACTERISTIC_1, COEFFICIENTS_CHARACTERISTIC_2, DARK_OFFSET_CALIBRATION_CHARACTERISTIC,
                LIVE_AVERAGE_CHARACTERISTIC));
        for (UUID uuid : new UUID[]{BATTERY_SERVICE_CHARACTERISTIC, LIVE_DATA_CHARACTERISTIC,
                DATA_LOG_TRANSFER_CHARACTERISTIC, DARK_OFFSET_CALIBRATION_CHARACTERISTIC}) {
            shadow.allowCharacteristicNotification(characteristics.get(uuid));
        }
        shadow.notifyConnection(address);
        handler.post(liveNotifications);
    }

    private BluetoothGattService service(UUID uuid, UUID... characteristicUuids)
    {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.setValue(value(characteristicUuid));
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(new byte[]{0, 0});
            characteristic.addDescriptor(cccd);
            service.addCharacteristic(characteristic);
            characteristics.put(characteristicUuid, characteristic);
        }
        return service;
    }

    /** The connection ended, by the app or out of range. */
    synchronized void dropped(BluetoothGatt ended)
    {
        if (ended != gatt) {
            return;
        }
        gatt = null;
        subscribed.clear();
        handler.removeCallbacks(liveNotifications);
    }

    /** What a read of the characteristic answers now. */
    synchronized byte[] value(UUID uuid)
    {
        if (uuid.equals(BATTERY_SERVICE_CHARACTERISTIC)) return new byte[]{(byte) battery};
        if (uuid.equals(NAME_CHARACTERISTIC)) return advertisedName.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(MANUFACTURER_NAME_CHARACTERISTIC)) return manufacturer.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(MODEL_CHARACTERISTIC)) return model.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(SERIAL_CHARACTERISTIC)) return serial.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(FIRMWARE_VERSION_CHARACTERISTIC)) return firmware.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(HARDWARE_VERSION_CHARACTERISTIC)) return hardware.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(LIVE_DATA_CHARACTERISTIC)) return ints(live);
        if (uuid.equals(SENSOR_ID_CHARACTERISTIC)) return new byte[]{(byte) sensorId};
        if (uuid.equals(ALIAS_CHARACTERISTIC)) return alias.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(LIVE_AVERAGE_CHARACTERISTIC)) return new byte[]{(byte) liveAverage};
        if (uuid.equals(CURRENT_TIME_CHARACTERISTIC)) return ints(clock());
        if (uuid.equals(START_DATE_CHARACTERISTIC)) return ints(startDate);
        if (uuid.equals(TIME_TILL_FULL_CHARACTERISTIC)) return ints(timeTillFull);
        if (uuid.equals(LOGS_AVAILABLE_CHARACTERISTIC)) return logsAvailable();
        if (uuid.equals(LAST_TIMESTAMP_CHARACTERISTIC)) return ints(lastTimestamp);
        if (uuid.equals(LOGGING_SETTINGS_CHARACTERISTIC)) return new byte[]{(byte) (logging ? 1 : 0)};
        if (uuid.equals(LOGGING_INTERVALS_CHARACTERISTIC)) return ints(samplingInterval, loggingInterval, startDate);
        if (uuid.equals(DATA_LOG_TRANSFER_CHARACTERISTIC)) return ints(0);
        if (uuid.equals(COLLECTION_RATE_CHARACTERISTIC)) return new byte[]{(byte) collectionRate};
        if (uuid.equals(DARK_OFFSET_CALIBRATION_CHARACTERISTIC)) return new byte[]{(byte) darkOffset};
        if (uuid.equals(COEFFICIENTS_CHARACTERISTIC_1)) return floats(0);
        if (uuid.equals(COEFFICIENTS_CHARACTERISTIC_2)) return floats(3);
        return new byte[]{0};
    }

    /** Records after the last transferred time, the newest record's time, and all records. */
    private byte[] logsAvailable()
    {
        long count = 0;
        long last = 0;
        for (long[] record : records) {
            if (record[0] > lastTimestamp) {
                count++;
            }
            last = Math.max(last, record[0]);
        }
        return ints(count, last, records.size());
    }

    /** The app wrote a characteristic: the sensor keeps the value and acts on it. */
    synchronized void written(UUID uuid, byte[] bytes)
    {
        written.put(uuid, bytes.clone());
        ByteBuffer value = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (uuid.equals(SENSOR_ID_CHARACTERISTIC)) sensorId = bytes[0] & 0xFF;
        else if (uuid.equals(ALIAS_CHARACTERISTIC)) alias = new String(bytes, StandardCharsets.UTF_8);
        else if (uuid.equals(LIVE_AVERAGE_CHARACTERISTIC)) liveAverage = bytes[0] & 0xFF;
        else if (uuid.equals(CURRENT_TIME_CHARACTERISTIC)) clockOffset = (value.getInt(0) & 0xFFFFFFFFL) - now();
        else if (uuid.equals(LAST_TIMESTAMP_CHARACTERISTIC)) lastTimestamp = value.getInt(0) & 0xFFFFFFFFL;
        else if (uuid.equals(COLLECTION_RATE_CHARACTERISTIC)) collectionRate = bytes[0] & 0xFF;
        else if (uuid.equals(COEFFICIENTS_CHARACTERISTIC_1)) value.asFloatBuffer().get(coefficients, 0, 3);
        else if (uuid.equals(COEFFICIENTS_CHARACTERISTIC_2)) value.asFloatBuffer().get(coefficients, 3, 3);
        else if (uuid.equals(LOGGING_INTERVALS_CHARACTERISTIC)) {
            samplingInterval = value.getInt(0);
            loggingInterval = value.getInt(4);
        } else if (uuid.equals(LOGGING_SETTINGS_CHARACTERISTIC)) {
            boolean on = (bytes[0] & 1) == 1;
            if (on && !logging) {
                startDate = clock();
            }
            logging = on;
        } else if (uuid.equals(DARK_OFFSET_CALIBRATION_CHARACTERISTIC)) {
            if (bytes[0] == 3) {
                // Calibration takes a moment, then the sensor reports it done.
                handler.postDelayed(() -> send(DARK_OFFSET_CALIBRATION_CHARACTERISTIC, new byte[]{1}), 2000);
            } else {
                darkOffset = bytes[0];
            }
        }
    }

    /** The app wrote a notification switch (CCCD). */
    synchronized void subscribed(UUID uuid, byte[] bytes)
    {
        if (bytes.length > 0 && bytes[0] != 0) {
            subscribed.add(uuid);
            if (uuid.equals(DATA_LOG_TRANSFER_CHARACTERISTIC)) {
                handler.post(this::streamLog);
            }
        } else {
            subscribed.remove(uuid);
        }
    }

    /** Sends the stored records after the last transferred time, then the end marker. */
    private synchronized void streamLog()
    {
        List<long[]> sorted = new ArrayList<>(records);
        sorted.sort((a, b) -> Long.compare(a[0], b[0]));
        for (long[] record : sorted) {
            if (record[0] > lastTimestamp) {
                send(DATA_LOG_TRANSFER_CHARACTERISTIC, ints(record));
            }
        }
        send(DATA_LOG_TRANSFER_CHARACTERISTIC, ints(0xFFFFFFFFL));
    }

    private synchronized void notifyLive()
    {
        send(LIVE_DATA_CHARACTERISTIC, ints(live));
    }

    /** A notification, delivered as the phone's stack does: only when switched on at both ends. */
    private synchronized void send(UUID uuid, byte[] bytes)
    {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (gatt == null || !subscribed.contains(uuid) || !ShadowSensorGatt.registered(gatt, characteristic)) {
            return;
        }
        characteristic.setValue(bytes);
        // The callback runs on the calling thread, here the main looper, while Android delivers
        // GATT callbacks on a Bluetooth binder thread unless the app gave a handler.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
    }

    private static byte[] ints(long... values)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (long value : values) {
            buffer.putInt((int) value);
        }
        return buffer.array();
    }

    private byte[] floats(int from)
    {
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = from; i < from + 3; i++) {
            buffer.putFloat(coefficients[i]);
        }
        return buffer.array();
    }
}
