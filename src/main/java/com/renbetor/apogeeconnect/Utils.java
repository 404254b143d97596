/*
 * Holds constants and static helpers shared by an Android Bluetooth app: request codes, intent
 * extra keys and notification ids used across screens, API-level checks, SharedPreferences flags
 * for one-time sequences, and helpers that parse or adjust device addresses. A group of byte
 * helpers converts between ints and byte layouts, and setValue takes the byte length of each
 * format from its low four bits. The size helpers give byte counts in SI or binary units, and
 * createDataArray builds CSV-style rows through convertDataPointToString. The mutable state is the
 * license_set flag and the shared date formats, and convertDataPointToString sets the time zone of
 * one of those formats on every call.
 */
package com.renbetor.apogeeconnect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.device.Device;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.scichart.charting.visuals.SciChartSurface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
    public static final String TAG = "MICRO_CACHE";
    /**
     * isAppInitialisedBefore reads the INITIAL_CONFIG_STATE key from the preferences file named by
     * this constant, and treats an absent key as false.
     */
    private static final String PREFS_INITIAL_SETUP = "INITIAL_SETUP";
    private static final String INITIAL_CONFIG_STATE = "INITIAL_CONFIG_STATE";
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;
    public static final int REQUEST_FINE_LOCATION_PERMISSIONS = 99;

    public static final String DEVICE_GROUP_ID = "DEVICE_GROUP_ID";

    public static final String CHOOSE_MODEL_FRAGMENT = "CHOOSE_MODEL_FRAGMENT";
    public static final String SETUP_FRAGMENT = "SETUP_FRAGMENT";
    public static final String ATTEMPTING_CONNECTION_DIALOG = "ATTEMPTING_CONNECTION_DIALOG";
    public static final String CURRENT_DEVICE = "CURRENT_DEVICE";

    public static final String NORDIC_FW = "NORDIC_FW";


    //static  values for  activity result requests
    public static final int SELECT_FILE_REQ = 1;
    public static final int SELECT_INIT_FILE_REQ = 2;
    public static final int REQUEST_ENABLE_BT = 1020;
    public static final int REQUEST_EXPORT_DATA = 1021;
    public static final int ADD_NEW_SENSORS = 1024;
    public static final int ADVANCED_DATASET_OPTIONS_ACTIVITY = 1025;
    public static final int COLLECT_LOGS_ACTIVITY = 1026;
    public static final int SETTINGS_ACTIVITY = 1027;

    //Intent activity sources
    public static final int METER_ACTIVITY_TYPE = 700;
    public static final int EXPANDED_CHART_ACTIVITY_TYPE = 701;
    public static final int DATA_TABLE_ACTIVITY_TYPE = 702;
    public static final int HELD_IN_DATASET_UTILS_TYPE = 703;

    //Send File Key Identifiers
    public static final String DATA_FILE_STREAM = "file_stream";
    public static final String DATA_INIT_FILE_STREAM = "init_file_stream";
    public static final String DATA_FILE_TYPE = "file_type";
    public static final String DATA_FILE_TYPE_TMP = "file_type_tmp";
    public static final String DATA_FILE_PATH = "file_path";
    public static final String DATA_INIT_FILE_PATH= "init_file_path";
    public static final String DATA_STATUS = "status";

    public static final int  NAVIGATION_CONTROLLER_OPENED = 1023;

    public static final int DISCONNECT_REQ = 501;
    public static final int FULL_SENSOR_NOTIFICATION_ID = 504;
    public static final String DFU_RECONNECTING = "DFU_RECONNECTING";
    public static final String DFU_BUTTON_STATE = "DFU_BUTTON_STATE";

    //Updating Info keys
    public static final String EXTRA_DATA_LIST = "EXTRA_DATA_LIST";

    public static final String
            EXTRA_DATA_FILE_HEADER_NAMES = "EXTRA_DATA_FILE_HEADER_NAMES",
            EXTRA_DATA_FILE_HEADER_UNITS = "EXTRA_DATA_FILE_HEADER_UNITS",
            EXTRA_DATA_FILE_NAME = "EXTRA_DATA_FILE_NAME";

    public static final String
            EXTRA_DATA_UPLOAD_FW_ALPHA = "fw_alpha",
            EXTRA_DATA_BOOTLOADER_ALPHA = "bootloader_alpha",
            EXTRA_DATA_INIT_DFU_ALPHA = "init_dfu_alpha",
            EXTRA_DATA_DFU_COMPLETED_ALPHA = "dfu_completed_alpha";

    public static final String
            ACTION_DISCONNECT = "ACTION_DISCONNECT";

    /**
     * These custom format codes follow the convention of the BluetoothGattCharacteristic formats
     * that getTypeLen reads, where the low nibble is the byte length. So 0x62 and 0x64 are 2 and 4
     * bytes and write the high byte first, and 0x13 and 0x23 are both 3 bytes.
     */
    private static final int FORMAT_UINT16_BIG_INDIAN = 0x62;
    private static final int FORMAT_UINT32_BIG_INDIAN = 0x64;
    private static final int FORMAT_UINT24 = 0x13;
    private static final int FORMAT_SINT24 = 0x23;

    public static final String
            EXTRA_DATA_FILE_SIZE = "EXTRA_DATA_FILE_SIZE";

    // Notification Constants
    public static final String NOTIFICATION_CHANNEL_ID = "MICRO_CACHE";
    public static final int NOTIFICATION_ID = 502;
    public static final int OPEN_ACTIVITY_REQ = 503;
    public static final int WEEK_LEFT_NOTIFICATION_ID = 505;
    public static final int DAY_LEFT_NOTIFICATION_ID = 505;
    public static final int HOUR_LEFT_NOTIFICATION_ID = 505;

    /**
     * Produces times such as 14:05:09:042, with a colon rather than a dot before the three-digit
     * milliseconds.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);

    public static final String
            EXTRA_LOG_START_TIMESTAMP = "extra_log_start_timestamp",
            EXTRA_LOG_END_TIMESTAMP = "extra_log_end_timestamp";

    public static final String
            EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME",
            EXTRA_SUBTITLE = "EXTRA_SUBTITLE",
            EXTRA_DEVICE = "EXTRA_DEVICE",
            EXTRA_CALLER_TYPE = "EXTRA_CALLER_TYPE";

    public static boolean checkIfVersionIsMarshmallowOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns true from API 31 (S) upward.
     */
    public static boolean checkIfVersionIsSnowConeOrAbove(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true;
        // This repeats the check above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean checkIfVersionIsOreoOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
    /**
     * Tests N (API 24), Android 7.0.
     */
    public static boolean checkIfVersionIsNougatOrAbove(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
    /**
     * Returns true on every API level without reading the SDK version.
     */
    public static boolean checkIfVersionIsAboveJellyBean(){
        return true;
    }
    public static boolean checkIfVersionIsAboveLollipop(){
        // The comparison is strict, so API 21 itself gives false and API 22 onward gives true.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * The result stays false until some caller stores true under INITIAL_CONFIG_STATE in the
     * INITIAL_SETUP preferences file.
     */
    public static boolean isAppInitialisedBefore(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_INITIAL_SETUP, Context.MODE_PRIVATE);
        return prefs.getBoolean(INITIAL_CONFIG_STATE, false);
    }

    /**
     * Each tag names its own preferences file and is also the boolean key inside that file, so
     * different sequences never share a file. A tag that was never saved reads false.
     */
    public  static boolean checkIfSequenceIsCompleted(Context context, String tag){
        // Get from the SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        return prefs.getBoolean(tag, false);
    }

    /**
     * Stores true with a synchronous commit and returns whether the write reached storage. Nothing
     * here sets the flag back to false.
     */
    public  static boolean saveSequenceCompletion(Context context, String tag){

        // Get from the SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        // Save the completion flag to SharedPreferences
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(tag, true);
        return editor.commit();
    }

    /**
     * Drops the first three bytes, decodes the rest as UTF-8 and returns the text before the first
     * space in upper case. For example, three header bytes followed by "c1:d2 x" give "C1:D2". An
     * empty remainder returns null directly. Null input, input shorter than three bytes, or a
     * remainder with no space makes an exception, which is caught and turned into null.
     */
    public static String readAddressPayload(byte[] data){
        byte[] payload;
        String addressString;
        try {
            payload = new byte[data.length - 3];
            System.arraycopy(data, 3, payload, 0, data.length - 3);
            addressString = new String(payload, StandardCharsets.UTF_8);
            if(TextUtils.isEmpty(addressString)) return null;
            else return addressString.substring(0,addressString.indexOf(" ")).toUpperCase(Locale.US);
        } catch (Exception ex){
            return null;
        }
    }

    /**
     * Matches by exact string equality, so the letter case must be the same as the adapter's form.
     * An empty list gives false.
     */
    public static boolean isConnected(String address, List<BluetoothDevice> connectedDevices ){
        for (BluetoothDevice connectedDevice : connectedDevices) {
            if (address.equals(connectedDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same scan, keyed on the address stored in the Device.
     */
    public static boolean isConnected(Device device, List<BluetoothDevice> connectedDevices ){
        for (BluetoothDevice connectedDevice : connectedDevices) {
            if (device.getDeviceAddress().equals(connectedDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null device never matches, so the method returns false instead of throwing.
     */
    public static boolean isConnected(BluetoothDevice device, List<BluetoothDevice> connectedDevices ){
        for (BluetoothDevice connectedDevice : connectedDevices) {
            if(device != null && device.getAddress().equals(connectedDevice.getAddress())){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the system reports no adapter, or when getRemoteDevice rejects the address
     * string, which it does for a malformed address.
     */
    public static BluetoothDevice getBluetoothDevice(Context context, String deviceAddress) {
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter;
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            try {
                return mBluetoothAdapter.getRemoteDevice(deviceAddress);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Adds one to the last two hex digits only, and wraps within that byte with no carry into the
     * rest. For example, "AA:BB:0f" becomes "AA:BB:10" and "AA:BB:FF" becomes "AA:BB:00". The
     * final two characters must be hex, or parseInt throws.
     */
    public static String incrementAddress (String address){
        String macAddress =address.substring(0,address.length() -2);
        String macLower = address.substring(address.length() -2);
        int intMacLower = Integer.parseInt(macLower,16);
        intMacLower +=1;
        return macAddress+ String.format(Locale.US,"%02X", intMacLower & 0xFF);

    }
    /**
     * Works like incrementAddress in the other direction: "AA:BB:00" becomes "AA:BB:FF", because
     * -1 & 0xFF is 255.
     */
    public static String decrementAddress (String address){
        String macAddress =address.substring(0,address.length() -2);
        String macLower = address.substring(address.length() -2);
        int intMacLower = Integer.parseInt(macLower,16);
        intMacLower -=1;
        return macAddress+ String.format(Locale.US,"%02X", intMacLower & 0xFF);

    }

    /**
     * exp is the whole-number logarithm of bytes in the chosen base, and it picks the prefix
     * letter. For example, 1536 gives exp 1 and "1.5 KiB" in binary, or "1.5 kB" with si true.
     * Values below the unit are printed as plain bytes.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Returns only the unit suffix, with a leading space, that humanReadableByteCount would print.
     * For example, 1536 in binary gives " KiB".
     */
    public static String getUnits(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.US, " %sB", pre);
    }

    /**
     * Returns the unrounded number that humanReadableByteCount prints, so together with getUnits
     * it splits that string. For example, 1536 in binary gives 1.5.
     */
    public static double getDataSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return ((double) bytes);
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return bytes / Math.pow(unit, exp);
    }

    public static void showToast(Activity activity, String message){
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    // Copies the bytes written so far (up to the current position) into a new array
    private static byte[] byteBufferToArray(ByteBuffer buffer) {
        int length = buffer.position();
        byte[] bytes = new byte[length];
        ((Buffer) buffer).rewind();
        // Because of the rewind, the copy starts at index zero, and afterwards the position is
        // back at the original length.
        buffer.get(bytes, 0, length);
        return bytes;
    }

    /**
     * Reads exactly two bytes as a little-endian signed 16-bit value: {0x34, 0x12} gives 4660 and
     * {0xFF, 0xFF} gives -1. Null or any other length returns 0, which looks the same as a real
     * zero reading.
     */
    public static int getValue(byte[] value) {
        if (value != null && value.length == 2){
            int rawValue = unsignedBytesToInt(value[0], value[1]);
            return unsignedToSigned(rawValue, 16);
        }
        return 0;
    }

    /**
     * The first byte is the low byte.
     */
    private static int unsignedBytesToInt(byte b0, byte b1) {
        return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8));
    }
    private static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
    /**
     * The shift binds after the subtraction, so 1 << size - 1 is the sign bit. When that bit is
     * set, the result is -(signBit - lowBits). For example, 0xFFFE at size 16 gives -(32768 -
     * 32766) = -2.
     */
    private static int unsignedToSigned(int unsigned, int size) {
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }
        return unsigned;
    }

    /**
     * Resolves each string resource id in order into an array of the same length. An unknown id
     * makes getString throw.
     */
    public static String[] res_arr_to_str_arr(Context context, int[] resourceArray){
        String[] stringArray = new String[resourceArray.length];
        for(int i = 0; i < resourceArray.length; i++){
            stringArray[i] = context.getResources().getString(resourceArray[i]);
        }
        return stringArray;
    }

    /**
     * Set once per process so the chart license key is applied only once. It stays false if
     * applying the key threw, so a later call tries again.
     */
    private static boolean license_set = false;

    /**
     * Only exceptions thrown by the SciChart call are caught and logged. Reading the key resource
     * happens before the try.
     */
    public static void setLicense(Context context) {
        final String LICENCE_KEY = context.getResources().getString(R.string.sci_chart_licence_key);
        try {
            if (!license_set) {
                SciChartSurface.setRuntimeLicenseKey(LICENCE_KEY);
                license_set = true;
            }
        } catch (Exception e) {
            Log.e("SCI Chart Error", e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Returns a new array in reverse order, so {1, 2, 3} becomes {3, 2, 1}. The input array is
     * left unchanged, and null stays null.
     */
    public static byte[] invertEndianness(byte[] data){
        if(data == null) return null;
        byte[] reversed = new byte[data.length];
        for(int i=0; i< data.length; i++){
            reversed[i] = data[data.length - i -1];
        }
        return reversed;
    }

    // Writes value at offset in the given format; returns the offset after the written bytes,
    // or the unchanged offset if the value doesn't fit or the format is unknown
    public static int setValue(byte[] byteArray, int offset, int value, int format){
        // The length comes from the low nibble of the format, so the bounds check runs before any
        // byte is written, and an array that is too short is left untouched.
        int newOffset = offset + getTypeLen(format);

        if(newOffset > byteArray.length){
            return offset;
        }

        // The standard formats write the low byte first, and 0x62 and 0x64 write the high byte
        // first. For example, 0x1234 as FORMAT_UINT16 gives {0x34, 0x12}, and as 0x62 it gives
        // {0x12, 0x34}.
        switch (format) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
                byteArray[offset] = (byte) (value & 0xFF);
                break;
            case BluetoothGattCharacteristic.FORMAT_UINT16:
                byteArray[offset++] = (byte) (value & 0xFF);
                byteArray[offset] = (byte) ((value >> 8) & 0xFF);
                break;
            case FORMAT_UINT24:
                byteArray[offset++] = (byte) (value & 0xFF);
                byteArray[offset++] = (byte) ((value >> 8) & 0xFF);
                byteArray[offset] = (byte) ((value >> 16) & 0xFF);
                break;
            case BluetoothGattCharacteristic.FORMAT_UINT32:
                byteArray[offset++] = (byte) (value & 0xFF);
                byteArray[offset++] = (byte) ((value >> 8) & 0xFF);
                byteArray[offset++] = (byte) ((value >> 16) & 0xFF);
                byteArray[offset] = (byte) ((value >> 24) & 0xFF);
                break;
            case FORMAT_UINT16_BIG_INDIAN:
                byteArray[offset++] = (byte) ((value >> 8) & 0xFF);
                byteArray[offset] = (byte) (value & 0xFF);
                break;
            case FORMAT_UINT32_BIG_INDIAN:
                byteArray[offset++] = (byte) ((value >> 24) & 0xFF);
                byteArray[offset++] = (byte) ((value >> 16) & 0xFF);
                byteArray[offset++] = (byte) ((value >> 8) & 0xFF);
                byteArray[offset] = (byte) (value & 0xFF);
                break;
            case BluetoothGattCharacteristic.FORMAT_SINT8:
                // Negative values are first mapped to their two's-complement bits. For 8 bits, -1
                // gives 128 + 127 = 255, which is written as 0xFF.
                value = intToSignedBits(value, 8);
                byteArray[offset] = (byte) (value & 0xFF);
                break;
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                value = intToSignedBits(value, 16);
                byteArray[offset++] = (byte) (value & 0xFF);
                byteArray[offset] = (byte) ((value >> 8) & 0xFF);
                break;
            case FORMAT_SINT24:
                value = intToSignedBits(value, 24);
                byteArray[offset++] = (byte) (value & 0xFF);
                byteArray[offset++] = (byte) ((value >> 8) & 0xFF);
                byteArray[offset] = (byte) ((value >> 16) & 0xFF);
                break;
            case BluetoothGattCharacteristic.FORMAT_SINT32:
                value = intToSignedBits(value, 32);
                byteArray[offset++] = (byte) (value & 0xFF);
                byteArray[offset++] = (byte) ((value >> 8) & 0xFF);
                byteArray[offset++] = (byte) ((value >> 16) & 0xFF);
                byteArray[offset] = (byte) ((value >> 24) & 0xFF);
                break;
            default:
                // A format that isn't listed, but whose low nibble still fits, writes nothing and
                // returns the original offset.
                return offset;
        }
        return newOffset;
    }
    /**
     * Keeps the low size-1 bits of a negative value and sets bit size-1. For example, -2 at 16
     * bits gives 32768 + 32766 = 65534 (0xFFFE).
     */
    private static int intToSignedBits(int i, int size) {
        if (i < 0) {
            i = (1 << size - 1) + (i & ((1 << size - 1) - 1));
        }
        return i;
    }

    /**
     * For example, FORMAT_UINT32 (0x14) gives 4 and 0x62 gives 2.
     */
    private static int getTypeLen(int formatType) {
        return formatType & 0xF;
    }

    /**
     * Builds one header line and then one line per data point. The header lists the first
     * numSensors sensors as "name (unit)", so both arrays need at least numSensors entries. The
     * width of each row follows that point's measurements, not numSensors. When the default locale
     * uses a comma as the decimal mark, fields are separated by semicolons so numbers stay intact,
     * and convertDataPointToString makes the same choice.
     */
    public static ArrayList<String> createDataArray(List<DatasetUtils.LogDataPoint> dataPoints, TimeZone timeZone, int numSensors, String[] sensorNames, String[] sensorUnits) {
        // The extra slot holds the header line.
        ArrayList<String> toReturn = new ArrayList<>(dataPoints.size() + 1);

        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();

        StringBuilder headerString = new StringBuilder("Time (mm/dd/yyyy hh:mm:ss)");
        char comma = ',';
        if (decimalSeparator == comma) comma = ';';

        for (int i = 0; i < numSensors; i++) {
            headerString.append(comma).append(" ");
            headerString.append(sensorNames[i]);
            headerString.append(" ("); headerString.append(sensorUnits[i]); headerString.append(")");
        }
        toReturn.add(headerString.toString());

        for(int i = 0; i < dataPoints.size(); i++){
            toReturn.add(convertDataPointToString(dataPoints.get(i), timeZone));
        }

        return toReturn;
    }

    /**
     * Sets the time zone on the shared DeviceUtils format before formatting, so the zone stays in
     * effect for later users of that format. Each measurement is cast to float and printed with
     * four decimals in the default locale. For example, 21.5 gives " 21.5000", or " 21,5000" after
     * a ';' in a comma-decimal locale.
     */
    public static String convertDataPointToString(DatasetUtils.LogDataPoint data, TimeZone timeZone) {
        StringBuilder dataString = new StringBuilder();
        DeviceUtils.DATA_POINT_TIME_FORMAT.setTimeZone(timeZone);

        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        char comma = ',';
        if (decimalSeparator == comma)
            comma = ';';

        dataString.append(DeviceUtils.DATA_POINT_TIME_FORMAT.format(data.timestamp));
        for (int i = 0; i < data.measurements.length; i++) {
            dataString.append(comma);
            dataString.append(String.format(Locale.getDefault(), " %.4f", (float) data.measurements[i]));
        }

        return dataString.toString();


    }
}
