/*
 * Gathers the Bluetooth LE constants, per-sensor lookup tables and small helpers that other
 * classes share. SENSOR_ID maps a sensor index to its name, images, value and chart configurations
 * and calibration capabilities by reading the same position in many parallel tables, and builds
 * filtered sensor lists from a firmware version and a device model. The static helpers check
 * connection-parameter combinations, trim time-keyed graph data, pack integers into byte arrays,
 * decode Base64 and show battery dialogs. Battery-warning state lives in two places, a static flag
 * for the urgent dialog and a shared-preferences boolean for the low dialog, and only a reading
 * from 71 to 100 clears both.
 */
package com.renbetor.apogeeconnect.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.configuration.LiveChartConfiguration;
import com.renbetor.apogeeconnect.configuration.LiveValueConfiguration;
import com.renbetor.apogeeconnect.configuration.LogChartConfiguration;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceUtils {
    public static final String TAG = "APOGEE_MICROCACHE";
    public static final String ACTION_DATA_RECEIVED = "ACTION_DATA_RECEIVED_";
    public static final String ACTION_SERVICE_DISCOVERY_COMPLETED = "ACTION_SERVICE_DISCOVERY_COMPLETED_";
    public static final String ACTION_DEVICE_CONNECTED = "ACTION_DEVICE_CONNECTED_";
    public static final String ACTION_DEVICE_DISCONNECTED = "ACTION_DEVICE_DISCONNECTED_";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    public static final String EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP";
    /**
     * showBatteryWarnings passes the _KEY constant as the shared-preferences file name and this
     * constant as the boolean's key inside that file, so both have to stay unchanged for a stored
     * flag to be read back.
     */
    public static final String BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES = "BATTERY_WARNING_PREF";
    public static final String BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES_KEY = "BATTERY_WARNING_PREF_KEY";
    public static final String LIVE_DATA_NOTIFICATION = "LIVE_DATA_NOTIFICATION_HASHSYPARTY";
    public static final String LOGGED_DATA_NOTIFICATION = "LOGGED_DATA_NOTIFICATION";
    public static final String BATTERY_LEVEL_NOTIFICATION = "BATTERY_LEVEL_NOTIFICATION";

    /**
     * Standard 16-bit attribute numbers placed into the Bluetooth base UUID; only the first group
     * differs between these entries.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME_CHARACTERISTIC = UUID.fromString("00002A00-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_SERVICE    = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_CHARACTERISTIC  = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_CHARACTERISTIC  = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_VERSION_CHARACTERISTIC        = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_VERSION_CHARACTERISTIC        = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * These UUIDs are built from two longs rather than parsed from text; all of them share the
     * same least significant long and differ only in the most significant one.
     */
    public static final UUID APOGEE_SERVICE					        = new UUID(-5485384341211823455L, -6485660213105752433L);
    public static final UUID LIVE_DATA_CHARACTERISTIC	            = new UUID(-5485384336916856159L, -6485660213105752433L);
    public static final UUID SENSOR_ID_CHARACTERISTIC               = new UUID(-5485384332621888863L, -6485660213105752433L);
    public static final UUID ALIAS_CHARACTERISTIC				    = new UUID(-5485384328326921567L, -6485660213105752433L);
    public static final UUID CURRENT_TIME_CHARACTERISTIC            = new UUID(-5485384302557117791L, -6485660213105752433L);
    public static final UUID START_DATE_CHARACTERISTIC              = new UUID(-5485384298262150495L, -6485660213105752433L);
    public static final UUID TIME_TILL_FULL_CHARACTERISTIC          = new UUID(-5485384293967183199L, -6485660213105752433L);
    public static final UUID LOGS_AVAILABLE_CHARACTERISTIC          = new UUID(-5485384289672215903L, -6485660213105752433L);
    public static final UUID LAST_TIMESTAMP_CHARACTERISTIC          = new UUID(-5485384285377248607L, -6485660213105752433L);
    public static final UUID LOGGING_SETTINGS_CHARACTERISTIC        = new UUID(-5485384276787314015L, -6485660213105752433L);
    public static final UUID LOGGING_INTERVALS_CHARACTERISTIC       = new UUID(-5485384268197379423L, -6485660213105752433L);
    public static final UUID DATA_LOG_TRANSFER_CHARACTERISTIC       = new UUID(-5485384263902412127L, -6485660213105752433L);
    public static final UUID COLLECTION_RATE_CHARACTERISTIC	        = new UUID(-5485384259607444831L, -6485660213105752433L);
    public static final UUID COEFFICIENTS_CHARACTERISTIC_1	        = new UUID(-5485383245995162975L, -6485660213105752433L);
    public static final UUID COEFFICIENTS_CHARACTERISTIC_2	        = new UUID(-5485383241700195679L, -6485660213105752433L);
    public static final UUID DARK_OFFSET_CALIBRATION_CHARACTERISTIC = new UUID(-5485383250290130271L, -6485660213105752433L);
    public static final UUID LIVE_AVERAGE_CHARACTERISTIC            = new UUID(-5485384324031954271L, -6485660213105752433L);

    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The low nibble of each code is read by getTypeLen as the byte length. Of the codes declared
     * here, setValue handles only 0x13, 0x23, 0x62 and 0x64. The others fall to its default branch
     * and write nothing.
     */
    public static final int FORMAT_UINT32_LITTLE_INDIAN = 0x61;
    public static final int FORMAT_UINT32_BIG_INDIAN = 0x64;
    public static final int FORMAT_UINT16_LITTLE_INDIAN = 0x60;
    public static final int FORMAT_UINT16_BIG_INDIAN = 0x62;
    /**
     * With 0x13, setValue writes three bytes, low byte first; 0x23 first turns a negative value
     * into its 24-bit two's complement form, so -1 is written as FF FF FF.
     */
    public static final int FORMAT_UINT24 = 0x13;
    public static final int FORMAT_SINT24 = 0x23;
    public static final int FORMAT_INT16_BIG_INDIAN = 0x64;
    public static final int FORMAT_INT16_LITTLE_INDIAN = 0x66;
    public static final int FORMAT_INT32_BIG_INDIAN = 0x65;
    public static final int FORMAT_INT32_LITTLE_INDIAN = 0x67;

    /**
     * removeOldDataForGraphs trims any map above this size back to exactly this many entries.
     */
    public static final int MAX_VISISBLE_GRAPH_ENTRIES = 300;

    public static final int MIN_LOGGING_INTERVAL = 1;
    public static final int MIN_SAMPLING_INTERVAL = 1;
    public static final int MAX_LOGGING_INTERVAL = 60;
    public static final int MAX_SAMPLING_INTERVAL = 3600;

    /**
     * Pattern letter k counts hours from 1 to 24, so a time five minutes after midnight prints as
     * 24:05:09 rather than 00:05:09. These formatters are single static instances shared by every
     * caller.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("kk:mm:ss", Locale.US);
    /**
     * Uses HH, hours 0 to 23, unlike TIME_FORMAT. The next two formatters use the same pattern but
     * are separate objects, so a time zone set on one leaves the others unchanged.
     */
    public static final SimpleDateFormat LOGGED_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat DATA_POINT_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
    public static final SimpleDateFormat LOGGED_TIME_FORMAT_WITH_TIMEZONE = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * Two-digit year (yy) and 1-to-24 hours (kk), the same hour style as TIME_FORMAT.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy kk:mm", Locale.US);
    /**
     * Evaluates to 276 bytes; the limit below is 23.
     */
    public static final int MAX_MTU_SIZE = 23 * 12;
    public static final int MAX_MTU_SIZE_PRE_LOLLIPOP = 23;

    /**
     * The constants are declared in index order from 0 to 38, so each constant's index equals its
     * position in values(), and getIDFromName depends on that. Every table in the enum is indexed
     * by this number and holds one entry per sensor, 39 in all, in the same order. A new sensor
     * therefore needs an entry appended at its new index in every table.
     */
    public enum SENSOR_ID {
        NO_SENSOR_CHOSEN(0), SP_110(1), SP_510(2), SP_610(3), SQ_110(4), SQ_120(5), SQ_500(6), SL_510(7), SL_610(8), SI_1XX(9),
        SU_200(10), SE_100(11), S2_111(12), S2_112(13), S2_121(14), S2_122(15), S2_131(16),S2_141(17), SQ_610(18), ST_XX0(19),
        SP_700(20), SQ_620(21), SQ_640(22), pairNDVI(23), pairPRI(24), fourChannel(25), dualDifferential(26), SQ_100X(27),
        SQ_31X(28), SM_500(29), SM_600(30), SM_RE1(31), SM_RE2(32), SM_RE3(33), SM_RE4(34), SO_SOIL(35), SO_200(36),
        SU_300(37), SF_110(38);

        private final int index;

        SENSOR_ID(int number) {
            index = number;
        }
        public int getValue() {
            return index;
        }

        /**
         * Linear, case-sensitive search of names; the position found is the sensor index. Three
         * entries share one name, so that name always resolves to the first of them, index 32.
         */
        public static int getValueFromName(String name) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return i;
                }
            }
            // An unknown name, or null, since String.equals(null) is false, falls back to 0
            // instead of a missing-value marker, so the result is always a valid index into the
            // tables.
            return NO_SENSOR_CHOSEN.getValue();
        }

        /**
         * Uses the index found above as an ordinal, so an unmatched name yields NO_SENSOR_CHOSEN
         * rather than null.
         */
        public static SENSOR_ID getIDFromName(String name) {
            return SENSOR_ID.values()[getValueFromName(name)];
        }

        /**
         * These one-line getters read the row at this constant's index. Each constant initializes
         * its own copy of every non-static table, so all copies hold the same values and any edit
         * has to be made in the table itself.
         */
        public String getName() {
            return names[index];
        }
        public int getImageID() {
            return imageIDs[index];
        }
        public int getSmallImageID() {
            return smallImageIDs[index];
        }
        public String getType() {return types[index];}
        public boolean getWaterCorrectionSupported() {return supportsWaterCorrection[index];}
        public boolean supportsDarknessThreshold() {return supportsDarknessThreshold[index];}
        public boolean supportsLightSourceCorrection() {return supportsLightSourceCorrection[index];}
        public double getLightSourceCorrectionFactor() {return lightSourceCorrectionFactor[index];}
        public int getLightSourceCorrectionResourceID() {return lightSourceCorrectionResourceID[index];}
        public boolean getCustomCalibrationRequirement() {return requiresCustomCalibration[index];}
        public int getNumCustomCoefficients() {return numberOfCustomCoefficients[index];}
        public int[] getMultiplierResourceIDs() {return multiplierLabelResourceID[index];}
        public int getSupportedInFirmwareVersion() {return supportedInFirmwareVersion[index];}
        public boolean getDarkOffsetCalibrationSupported() {return supportsDarkOffsetCalibration[index];}
        public boolean getAlphaValueSupported() {return supportsAlphaValue[index];}
        public Pattern getModelRegexPattern() {return associated_model_regex[index];}
        public LiveValueConfiguration getLiveValueConfiguration() {return liveValueConfiguration[index];}
        public LiveChartConfiguration[] getLiveChartConfiguration() {return liveChartConfigurations[index];}
        public LogChartConfiguration[] getLogChartConfiguration() {return logChartConfigurations[index];}

        /**
         * Walks this sensor's ascending serial thresholds and returns the factor paired with the
         * first threshold that is at least serialNumber; past the last threshold the last factor
         * is kept. For index 6, with factors {1.32, 1.25} and thresholds {2876, 999999}: serial
         * 1000 gives 1.32; serial 3000 fails the first test, moves to 1.25 and passes the second;
         * serial 1000000 reaches the last threshold and still gets 1.25. A single-entry row always
         * gives its one factor.
         */
        public double getWaterCorrection(int serialNumber) {
            double currentFactor = waterCorrection[this.index][0];
            // The loop has no condition; each pass ends in a return at the last threshold at the
            // latest, so i never runs past the thresholds row.
            for (int i = 0;  ; i++) {
                if (serialNumber <= waterCorrectionSerialJumps[this.index][i]) {
                    return currentFactor;
                }
                else if (i >= (waterCorrectionSerialJumps[this.index].length - 1)) {
                    return currentFactor;
                }
                // Reached only while i is below the last threshold position, so the factors row
                // has to be at least as long as the thresholds row at the same index.
                currentFactor = waterCorrection[this.index][i + 1];
            }
        }

        /**
         * Lists, in index order, the name of every sensor whose minimum firmware is at or below
         * firmwareVersion; the result is the same whichever constant it is called on. Once an
         * entry is skipped, positions in the result are no longer sensor indices. For firmware 4,
         * entries 18, 25 to 28 and 35 to 38 are left out, giving 30 names, and entry 19 lands at
         * position 18.
         */
        public String[] getNames(int firmwareVersion) {
            // The size is counted with the same firmware test as the fill loop, so j ends exactly
            // at the array length.
            String[] theNames = new String[getSizeOfArray(firmwareVersion, names)];
            for (int i = 0, j = 0; i < names.length; i++) {
                if (firmwareVersion >= supportedInFirmwareVersion[i]) {
                    theNames[j] = names[i];
                    j++;
                }
            }
            return theNames;
        }

        /**
         * Uses the same filter and order as getNames, so position k here holds the small image of
         * the k-th name returned there for the same firmware version.
         */
        public int[] getSmallImageIDs(int firmwareVersion) {
            int[] sImageIds = new int[getSizeOfArray(firmwareVersion, smallImageIDs)];
            for (int i = 0, j = 0; i < smallImageIDs.length; i++) {
                if (firmwareVersion >= supportedInFirmwareVersion[i]) {
                    sImageIds[j] = smallImageIDs[i];
                    j++;
                }
            }
            return sImageIds;
        }

        /**
         * The full-size counterpart, aligned by position with getNames and getSmallImageIDs for
         * the same firmware version.
         */
        public int[] getImageIDs(int firmwareVersion) {
            int[] gImageIds = new int[getSizeOfArray(firmwareVersion, imageIDs)];
            for (int i = 0, j= 0; i < imageIDs.length; i++) {
                if (firmwareVersion >= supportedInFirmwareVersion[i]) {
                    gImageIds[j] = imageIDs[i];
                    j++;
                }
            }
            return gImageIds;
        }

        /**
         * Keeps only entries that pass three tests at once: the firmware minimum, the
         * official-support flag, and a whole-string, case-insensitive match of model against that
         * entry's pattern. A model that matches no pattern yields an empty array. model must not
         * be null, because Pattern.matcher throws on null input. As with getNames, result
         * positions are not sensor indices; getValueFromName can map a chosen name back.
         */
        public String[] getLimitedNames(int firmwareVersion, String model) {
            String[] theNames = new String[getSizeOfLimitedArray(firmwareVersion, model, names)];
            for (int i = 0, j = 0; i < names.length; i++) {
                // The regex runs for every entry before the other two tests are checked.
                boolean modelSupportedForThisSensor = this.associated_model_regex[i].matcher(model).matches();
                if (firmwareVersion >= supportedInFirmwareVersion[i] && isOfficiallySupported[i] && modelSupportedForThisSensor) {
                    theNames[j] = names[i];
                    j++;
                }
            }
            return theNames;
        }

        /**
         * Uses the same three tests and order as getLimitedNames, which keeps this list aligned
         * with those names by position.
         */
        public int[] getLimitedSmallImageIDs(int firmwareVersion, String model) {
            int[] sImageIds = new int[getSizeOfLimitedArray(firmwareVersion, model, smallImageIDs)];
            for (int i = 0, j = 0; i < smallImageIDs.length; i++) {
                boolean modelSupportedForThisSensor = this.associated_model_regex[i].matcher(model).matches();
                if (firmwareVersion >= supportedInFirmwareVersion[i] && isOfficiallySupported[i] && modelSupportedForThisSensor) {
                    sImageIds[j] = smallImageIDs[i];
                    j++;
                }
            }
            return sImageIds;

        }

        /**
         * Full-size counterpart, aligned by position with getLimitedNames and
         * getLimitedSmallImageIDs.
         */
        public int[] getLimitedImageIDs(int firmwareVersion, String model) {
            int[] gImageIds = new int[getSizeOfLimitedArray(firmwareVersion, model, imageIDs)];
            for (int i = 0, j= 0; i < imageIDs.length; i++) {
                boolean modelSupportedForThisSensor = this.associated_model_regex[i].matcher(model).matches();
                if (firmwareVersion >= supportedInFirmwareVersion[i] && isOfficiallySupported[i] && modelSupportedForThisSensor) {
                    gImageIds[j] = imageIDs[i];
                    j++;
                }
            }
            return gImageIds;
        }

        /**
         * Only the array's length is used and its contents are ignored. The count comes from
         * supportedInFirmwareVersion, so the array may not be longer than that table.
         */
        private int getSizeOfArray(int firmwareVersion, int[] array) {
            int size = 0;
            for (int i = 0; i < array.length; i++) {
                if (firmwareVersion >= supportedInFirmwareVersion[i]) {
                    size++;
                }
            }
            return size;
        }


        /**
         * String overload of the same count, used to size getNames.
         */
        private int getSizeOfArray(int firmwareVersion, String[] array) {
            int size = 0;
            for (int i = 0; i < array.length; i++) {
                if (firmwareVersion >= supportedInFirmwareVersion[i]) {
                    size++;
                }
            }
            return size;
        }
        /**
         * Counts with exactly the predicate of the limited fill loops. If the two ever differ, a
         * fill loop either writes past the array end or leaves trailing zeros or nulls.
         */
        private int getSizeOfLimitedArray(int firmwareVersion, String model, int[] array) {
            int size = 0;
            for (int i = 0; i < array.length; i++) {
                boolean modelSupportedForThisSensor = this.associated_model_regex[i].matcher(model).matches();
                if (firmwareVersion >= supportedInFirmwareVersion[i] && isOfficiallySupported[i] && modelSupportedForThisSensor) {
                    size++;
                }
            }
            return size;
        }

        /**
         * String overload, used to size getLimitedNames.
         */
        private int getSizeOfLimitedArray(int firmwareVersion, String model, String[] array) {
            int size = 0;
            for (int i = 0; i < array.length; i++) {
                boolean modelSupportedForThisSensor = this.associated_model_regex[i].matcher(model).matches();
                if (firmwareVersion >= supportedInFirmwareVersion[i] && isOfficiallySupported[i] && modelSupportedForThisSensor) {
                    size++;
                }
            }
            return size;
        }

        // SENSOR_ID related data
        static String[] names = new String[]{"None", "SP-110", "SP-510", "SP-610", "SQ-110", "SQ-120", "SQ-500", "SL-510",
                "SL-610", "SI/SIL-1XX", "SU-200", "SE-100",  "S2-111", "S2-112", "S2-121", "S2-122",
                "S2-131", "S2-141", "SQ-610", "ST-100/110", "SP-700/710", "SQ-620", "SQ-640", "NDVI Pair",
                "PRI Pair", "4 Channel", "2 Channel", "SQ-100X", "SQ-31X", "SM-500", "SM-600", "SM-2Therm",
                "SM-HUH?", "SM-HUH?", "SM-HUH?", "SO-SOIL", "SO-200", "SU-300", "SF-110"
        };
        /**
         * names and these patterns are static, while the other tables are per-constant fields.
         * Java does not let enum constructors or instance field initializers read non-constant
         * static fields, so only methods running after class setup use these two. Entry 0's
         * pattern also accepts strings such as sm-410 or SM-620, because [456][12]0 allows three
         * digits followed by two.
         */
        static Pattern[] associated_model_regex = new Pattern[]{Pattern.compile("AT-100|SM-[456][12]0", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("SM-500", Pattern.CASE_INSENSITIVE), Pattern.compile("SM-600", Pattern.CASE_INSENSITIVE),
                Pattern.compile("SM-[56]00", Pattern.CASE_INSENSITIVE), Pattern.compile("SM-[56]00", Pattern.CASE_INSENSITIVE), Pattern.compile("SM-[56]00", Pattern.CASE_INSENSITIVE),
                Pattern.compile("SM-[56]00", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE),
                Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE), Pattern.compile("AT-100", Pattern.CASE_INSENSITIVE)
        };
        /**
         * Read only by the limited methods; getNames and its image counterparts ignore it. Entries
         * 23 to 25 and 31 to 36 are false, so they never appear in a limited list.
         */
        boolean isOfficiallySupported[] = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true,
                true, true, true, true, true, true, true, true, true, true, true, false,
                false, false, true, true, true, true, true, false, false, false, false, false, false, true, true};

        /**
         * Minimum firmware version for each entry, compared with >=. A value of 0 lists the entry
         * for any non-negative version; entries 37 and 38, at 8, need the highest version.
         */
        int supportedInFirmwareVersion[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x7, 0, 0x2, 0x2,
                0x2, 0x4, 0x4, 0x5, 0x5, 0x7, 0x7, 0, 0, 0, 0, 0, 0, 0x7, 0x7, 0x8, 0x8};

        String[] types = new String[]{"None", "Pyranometer", "Thermopile Pyranometer", "Thermopile Pyranometer (Downward)",
                "Quantum (Solar)", "Quantum (Electric)", "Quantum (Full Spectrum)", "Pyrgeometer" , "Pyrgeometer (Downward)" ,
                "IR Radiometer", "Ultraviolet", "Photometric", "NDVI", "NDVI (Downward)", "PRI", "PRI (Downward)",
                "Red/FarRed", "PAR/FAR", "ePAR", "Thermistor", "Albedometer", "Quantum (Extended Range)", "Quantum (Low Light)",
                "Up/Down NDVI Pair", "Up/Down PRI Pair", "4 Channel Measurements", "2 Channel Measurements", "Quantum", "Line Quantum", "Guardian", "Guardian",
                "Greenhouse", "Greenhouse", "Greenhouse", "Greenhouse", "Oxygen", "Oxygen", "UVB", "Frost Thermistor"
        };

        /**
         * Several entries reuse one drawable: entries 0 and 1 share one image, and entries 29 to
         * 34 all use the greenhouse image, so an image ID does not identify a sensor.
         */
        int[] imageIDs = new int[]{R.drawable.sp110, R.drawable.sp110, R.drawable.sp510, R.drawable.sp610, R.drawable.sq1x0, R.drawable.sq1x0,
                R.drawable.sq500, R.drawable.sl510, R.drawable.sl610, R.drawable.si1xx, R.drawable.su200, R.drawable.se100, R.drawable.s21x1,
                R.drawable.s21x2, R.drawable.s21x1, R.drawable.s21x2, R.drawable.s2131, R.drawable.s2141, R.drawable.sq6x0, R.drawable.stxx0,
                R.drawable.sp700, R.drawable.sq6x0, R.drawable.sq6x0, R.drawable.ndvipair, R.drawable.pripair,R.drawable.fourchannel,
                R.drawable.dual_sensor_generic,R.drawable.sq100x,R.drawable.sq311, R.drawable.greenhouse, R.drawable.greenhouse, R.drawable.greenhouse,
                R.drawable.greenhouse, R.drawable.greenhouse, R.drawable.greenhouse, R.drawable.so110, R.drawable.so110, R.drawable.su200,
                R.drawable.sf110
        };

        int[] smallImageIDs = new int[]{R.drawable.sp110small, R.drawable.sp110small, R.drawable.sp510small, R.drawable.sp610small, R.drawable.sq1x0small, R.drawable.sq1x0small,
                R.drawable.sq500small, R.drawable.sl510small, R.drawable.sl610small, R.drawable.si1xxsmall, R.drawable.su200small, R.drawable.se100small, R.drawable.s21x1small,
                R.drawable.s21x2small, R.drawable.s21x1small, R.drawable.s21x2small, R.drawable.s2131small, R.drawable.s2141small, R.drawable.sq6x0small, R.drawable.stxx0small,
                R.drawable.sp700small, R.drawable.sq6x0small, R.drawable.sq6x0small, R.drawable.ndvipairsmall, R.drawable.pripairsmall, R.drawable.fourchannelsmall,
                R.drawable.dual_sensor_generic_small, R.drawable.sq100xsmall, R.drawable.sq311small, R.drawable.greenhousesmall, R.drawable.greenhousesmall, R.drawable.greenhousesmall,
                R.drawable.greenhousesmall, R.drawable.greenhousesmall, R.drawable.greenhousesmall, R.drawable.so110small, R.drawable.so110small, R.drawable.su200small,
                R.drawable.sf110small
        };

        /**
         * Only entries 4, 5, 6, 17, 18 and 27 are true, and they are exactly the entries with a
         * factor other than 1.0 in waterCorrection.
         */
        boolean[] supportsWaterCorrection =  new boolean[] {false, false, false, false, true,  true,  true,  false, false, false, false, false, false, false, false, false,
                false, true,  true,  false, false, false, false, false, false, false, false, true, false, false, false, false,
                false, false, false, false, false, false, false};
        /**
         * getWaterCorrection reads each row together with the thresholds row at the same index, so
         * a row with two factors needs two thresholds.
         */
        double [][] waterCorrection = new double[][] {{1.0}, {1.0}, {1.0}, {1.0}, {1.08}, {1.08},
                {1.32, 1.25}, {1.0},  {1.0},  {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0},
                {1.0}, {1.25},  {1.25},  {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.18},
                {1.0}, {1.0},  {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}, {1.0}};

        /**
         * Inclusive upper serial bounds, ascending within each row. Every row ends at 999999;
         * serials above it still take the row's last factor.
         */
        int[][] waterCorrectionSerialJumps =
                new int[][] {{999999}, {999999}, {999999},{999999},  {999999}, {999999},
                        {2876, 999999}, {999999}, {999999},  {999999}, {999999}, {999999}, {999999},
                        {999999}, {999999}, {999999}, {999999}, {999999}, {999999}, {999999}, {999999},
                        {999999}, {999999}, {999999}, {999999}, {999999}, {999999}, {999999},
                        {999999}, {999999}, {999999}, {999999}, {999999}, {999999}, {999999}, {999999},
                        {999999}, {999999}, {999999}};

        // Number of coefficients required or allowed:
        boolean[] requiresCustomCalibration =  new boolean[] {false, false, true,  true,  false, false,
                false, true,  true,  true, false, false, true,  true,  true,  true,
                true, true, false, false, true, false, false, true, true, true, true,
                false, false, false, false, false, false, false, false, true, true, false, false};

        /**
         * Read by getNumCustomCoefficients; counts run from 0 up to 6, for entry 9.
         */
        int [] numberOfCustomCoefficients = new int[] {0, 1, 1, 1, 1, 1, 1, 2, 2, 6, 1, 1, 2, 2, 2, 2,
                2, 2, 1, 0, 2, 1, 1,  4, 4,  4,  4, 1, 1, 1, 1, 1, 1, 1, 1,  4, 4, 1, 0};

        /**
         * Label string IDs, one row per entry; entries 19 and 38 have empty rows.
         */
        int[][] multiplierLabelResourceID = new int[][] {{R.string.generic_mult}, {R.string.pyro_mult},                 //0-1
                {R.string.pyro_mult}, {R.string.pyro_mult}, {R.string.par_mult},      {R.string.par_mult},                 //2-5
                {R.string.par_mult},  {R.string.pyrg_coeff_1, R.string.pyrg_coeff_2},{R.string.pyrg_coeff_1, R.string.pyrg_coeff_2},//6-8
                { R.string.mc0_mult, R.string.mc1_mult, R.string.mc2_mult, R.string.bc0_mult, R.string.bc1_mult,
                        R.string.bc2_mult},                                                     // 9
                {R.string.uv_mult},   {R.string.photo_mult}, {R.string.red_mult, R.string.nir_mult},                   //10-12
                {R.string.red_mult, R.string.nir_mult},  {R.string.green_mult, R.string.yellow_mult}, {R.string.green_mult, R.string.yellow_mult}, //13-15
                {R.string.red_mult, R.string.far_mult},  {R.string.par_mult, R.string.far_mult}, {R.string.extended_par_mult}, //16-18
                new int[]{},                  {R.string.pyro_mult_up, R.string.pyro_mult_down},          //19-20
                {R.string.extended_par_mult},
                {R.string.extended_par_mult},
                {R.string.red_mult_up, R.string.nir_mult_up, R.string.red_mult_down, R.string.nir_mult_down},             //23
                {R.string.green_mult_up ,R.string.yellow_mult_up , R.string.green_mult_down, R.string.yellow_mult_down},  //24
                {R.string.channel_1_mult, R.string.channel_2_mult, R.string.channel_3_mult, R.string.channel_4_mult},      //25
                {R.string.channel_a_mult, R.string.channel_a_offset, R.string.channel_b_mult, R.string.channel_b_offset}, //26
                {R.string.par_mult},{R.string.par_mult},   {R.string.par_mult},  {R.string.par_mult},  {R.string.par_mult},//27-31
                {R.string.par_mult}, {R.string.par_mult}, {R.string.par_mult}, {R.string.extended_par_mult}, {R.string.extended_par_mult}, //32-36
                {R.string.uvb_mult}, new int[]{}};                                                      //37-38

        boolean[] supportsDarknessThreshold = new boolean[] { false, false, false, false, true,  true,  true,    //0-6
                false, false, false, false, false, false, false, false, false,   //7-15
                true,  true,  true,  false, false, true,  true,  false, false,   //16-24
                false, false, true,  true,  true,    true, true,  true,  true,   //25-33
                true,    false, false, false, false};                            //34-38

        boolean[] supportsDarkOffsetCalibration = new boolean[] {false, true, true,  true,  true,  true,  true,         //0-6
                false, false, false, true,  true,  true,    true, true,  true,   //7-15
                true,  true,  true,  false, true,  true,    true, true,  true,   //16-24
                true,  true,  true,  true,  true,  true,    true, true,  true,   //25-33
                true,    false, false, true, false};                             //34-38

        boolean[] supportsLightSourceCorrection = new boolean[] { false, false, false, false, true,  true,  false, //0-6
                false, false, false, false, false, false, false, false, false,   //7-15
                false, false, false, false, false, false, false, false, false,   //16-24
                false, false, false, false, false, false, false, false, false,   //25-33
                false, false, false, false, false};                              //34-38

        /**
         * Only entries 4 and 5 are flagged in supportsLightSourceCorrection, and their factors are
         * reciprocals, 1/1.12 ≈ 0.893 and 1.12, so applying one and then the other gives back the
         * original value. Every other entry is 1.0. These two entries are also the only ones with
         * their own description strings in lightSourceCorrectionResourceID.
         */
        double[] lightSourceCorrectionFactor = new double[] {1.0, 1.0, 1.0, 1.0, 1.0/1.12,  1.12,  1.0, //0-6
                1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,  //7-15
                1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,  //16-24
                1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,  //25-33
                1.0, 1.0, 1.0, 1.0, 1.0};                     //34-38

        /**
         * Only entry 13 is true.
         */
        boolean[] supportsAlphaValue = new boolean[] { false, false, false, false, false, false, false,         //0-6
                false, false, false, false, false, false, true,  false, false,          //7-15
                false, false, false, false, false, false, false, false, false,          //16-24
                false, false, false, false, false, false, false, false, false,          //25-33
                false, false, false, false, false};                                     //34-38

        int[] lightSourceCorrectionResourceID = new int[] {R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_110_to120,
                R.string.light_source_correction_description_120_to110,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable,
                R.string.light_source_correction_description_not_applicable};

        /**
         * Entries refer to shared configuration objects rather than copies; entries 4, 5, 6, 27
         * and 28 all reference quantumOutputs.
         */
        LiveValueConfiguration[] liveValueConfiguration = new LiveValueConfiguration[]{LiveValueConfiguration.defaultOutputs,                          //None, 0
                LiveValueConfiguration.pyranometerOutputs, LiveValueConfiguration.pyranometerOutputs, LiveValueConfiguration.pyranometerOutputs, //1-3
                LiveValueConfiguration.quantumOutputs, LiveValueConfiguration.quantumOutputs,   LiveValueConfiguration.quantumOutputs,   //4-6
                LiveValueConfiguration.pyrgeometerOutputs, LiveValueConfiguration.pyrgeometerOutputs,                                    //7-8
                LiveValueConfiguration.irrOutputs, LiveValueConfiguration.uvOutputs, LiveValueConfiguration.photometricOutputs,          //9-11
                LiveValueConfiguration.ndviOutputs, LiveValueConfiguration.ndviApproximationOutputs,                                     //12-13
                LiveValueConfiguration.priOutputs, LiveValueConfiguration.priDownOutputs,                                                //14-15
                LiveValueConfiguration.redFarRedOutputs, LiveValueConfiguration.parFarOutputs,                                           //16-17
                LiveValueConfiguration.extendedQuantumOutputs, LiveValueConfiguration.thermistorOutputs,
                LiveValueConfiguration.albedoOutputs, LiveValueConfiguration.extendedQuantumOutputs,   LiveValueConfiguration.lowLevelQuantumOutputs,
                LiveValueConfiguration.ndviPairOutputs, LiveValueConfiguration.priPairOutputs, LiveValueConfiguration.defaultOutputs,LiveValueConfiguration.twoGenericOutputs, //23-26
                LiveValueConfiguration.quantumOutputs, LiveValueConfiguration.quantumOutputs, LiveValueConfiguration.parGreenhouseOutputs,
                LiveValueConfiguration.eparGreenhouseOutputs, LiveValueConfiguration.dualTempGreenhouseOutputs,LiveValueConfiguration.parGreenhouseOutputs,
                LiveValueConfiguration.parGreenhouseOutputs,LiveValueConfiguration.parGreenhouseOutputs,LiveValueConfiguration.oxygenOutputs,
                LiveValueConfiguration.oxygenOutputs, LiveValueConfiguration.uvbOutputs, LiveValueConfiguration.thermistorOutputs}; //36-38

        /**
         * Each row's order is the order in which getLiveChartConfiguration returns the charts;
         * rows hold from one chart up to eight, for entry 31.
         */
        LiveChartConfiguration[][] liveChartConfigurations = new LiveChartConfiguration[][] {{LiveChartConfiguration.defaultLiveChart},    //0

                {LiveChartConfiguration.pyranometerLiveChart}, {LiveChartConfiguration.pyranometerLiveChart}, {LiveChartConfiguration.pyranometerLiveChart}, //1-3
                {LiveChartConfiguration.quantumLiveChart}, {LiveChartConfiguration.quantumLiveChart}, {LiveChartConfiguration.quantumLiveChart}, //4-6
                {LiveChartConfiguration.pyrgeometerLiveChart,LiveChartConfiguration.sensorBodyTemperatureLiveChart},
                {LiveChartConfiguration.pyrgeometerLiveChart,LiveChartConfiguration.sensorBodyTemperatureLiveChart},
                {LiveChartConfiguration.targetTemperatureLiveChart, LiveChartConfiguration.sensorBodyTemperatureLiveChart},
                {LiveChartConfiguration.uvEFDLiveChart,LiveChartConfiguration.uvPFDLiveChart},
                {LiveChartConfiguration.photometricLiveChart},
                {LiveChartConfiguration.ndviBothBands, LiveChartConfiguration.ndviRed, LiveChartConfiguration.ndviNIR},
                {LiveChartConfiguration.ndviBothBands, LiveChartConfiguration.ndviApproximateIndexChart, LiveChartConfiguration.ndviRed, LiveChartConfiguration.ndviNIR},
                {LiveChartConfiguration.priBothBands, LiveChartConfiguration.priGreen, LiveChartConfiguration.priYellow},
                {LiveChartConfiguration.priBothBands, LiveChartConfiguration.priGreen, LiveChartConfiguration.priYellow},
                {LiveChartConfiguration.redFarRedPFDChart,LiveChartConfiguration.redFarRedRatioChart,LiveChartConfiguration.redFarRedPercentageChart, LiveChartConfiguration.redFarRedSumChart},
                {LiveChartConfiguration.parFarPFDChart,LiveChartConfiguration.parFarPercentageChart, LiveChartConfiguration.parFarSumChart},
                {LiveChartConfiguration.extendedQuantumLiveChart},
                {LiveChartConfiguration.thermistorLiveChartCh0},
                {LiveChartConfiguration.dualPyranometerLiveChart,LiveChartConfiguration.albedoLiveChart},
                {LiveChartConfiguration.extendedQuantumLiveChart},
                {LiveChartConfiguration.extendedQuantumLiveChart},
                {LiveChartConfiguration.ndviIndexChart,LiveChartConfiguration.ndviReflectanceChart,LiveChartConfiguration.pairNdviRawChart},
                {LiveChartConfiguration.priIndexChart,LiveChartConfiguration.priReflectanceChart,LiveChartConfiguration.pairPriRawChart},
                {LiveChartConfiguration.defaultLiveChart,LiveChartConfiguration.justCh0Chart, LiveChartConfiguration.justCh1Chart,
                        LiveChartConfiguration.justCh2Chart, LiveChartConfiguration.justCh3Chart},//25
                {LiveChartConfiguration.dualLiveChart,LiveChartConfiguration.justCh0Chart, LiveChartConfiguration.justCh1Chart},//26
                {LiveChartConfiguration.quantumLiveChart},//27
                {LiveChartConfiguration.quantumLiveChart}, //28
                {LiveChartConfiguration.quantumLiveChart, LiveChartConfiguration.thermistorLiveChartCh1, LiveChartConfiguration.humidityLiveChartCh2,
                        LiveChartConfiguration.co2LiveChartCh3, LiveChartConfiguration.pressureLiveChartCh4,
                        LiveChartConfiguration.vaporPressureDeficitLiveChartTCh1HCh2,LiveChartConfiguration.dewPointLiveChartTCh1HCh2},//29
                {LiveChartConfiguration.extendedQuantumLiveChart, LiveChartConfiguration.thermistorLiveChartCh1, LiveChartConfiguration.humidityLiveChartCh2,
                        LiveChartConfiguration.co2LiveChartCh3, LiveChartConfiguration.pressureLiveChartCh4,
                        LiveChartConfiguration.vaporPressureDeficitLiveChartTCh1HCh2,LiveChartConfiguration.dewPointLiveChartTCh1HCh2},//30
                {LiveChartConfiguration.quantumLiveChart, LiveChartConfiguration.thermistorLiveChartYellow, LiveChartConfiguration.thermistorLiveChartEE894,//31
                        LiveChartConfiguration.humidityLiveChartCh2, LiveChartConfiguration.co2LiveChartCh3, LiveChartConfiguration.pressureLiveChartCh4,
                        LiveChartConfiguration.vaporPressureDeficitLiveChartTCh1HCh2, LiveChartConfiguration.dewPointLiveChartTCh1HCh2},
                {LiveChartConfiguration.quantumLiveChart, LiveChartConfiguration.thermistorLiveChartCh1, LiveChartConfiguration.humidityLiveChartCh2,
                        LiveChartConfiguration.co2LiveChartCh3, LiveChartConfiguration.pressureLiveChartCh4,LiveChartConfiguration.vaporPressureDeficitLiveChartTCh1HCh2,
                        LiveChartConfiguration.dewPointLiveChartTCh1HCh2},//32
                {LiveChartConfiguration.quantumLiveChart, LiveChartConfiguration.thermistorLiveChartCh1, LiveChartConfiguration.humidityLiveChartCh2,
                        LiveChartConfiguration.co2LiveChartCh3, LiveChartConfiguration.pressureLiveChartCh4, LiveChartConfiguration.vaporPressureDeficitLiveChartTCh1HCh2,
                        LiveChartConfiguration.dewPointLiveChartTCh1HCh2},//33
                {LiveChartConfiguration.quantumLiveChart, LiveChartConfiguration.thermistorLiveChartCh1, LiveChartConfiguration.humidityLiveChartCh2,
                        LiveChartConfiguration.co2LiveChartCh3, LiveChartConfiguration.pressureLiveChartCh4, LiveChartConfiguration.vaporPressureDeficitLiveChartTCh1HCh2,
                        LiveChartConfiguration.dewPointLiveChartTCh1HCh2},//34
                {LiveChartConfiguration.oxygenLiveChart},
                {LiveChartConfiguration.oxygenLiveChart},
                {LiveChartConfiguration.uvbIndexLiveChart, LiveChartConfiguration.uvbEFDLiveChart, LiveChartConfiguration.uvbPFDLiveChart},
                {LiveChartConfiguration.thermistorLiveChartCh0} // SF_110
        };

        /**
         * Same shape for logged data. Entry 17 has six charts, including daily light integrals for
         * both channel 0 and channel 1.
         */
        LogChartConfiguration[][] logChartConfigurations = new LogChartConfiguration[][] {{LogChartConfiguration.defaultLogChart},
                {LogChartConfiguration.pyranometerChartCh0, LogChartConfiguration.totalEnergyChart},
                {LogChartConfiguration.pyranometerChartCh0, LogChartConfiguration.totalEnergyChart},
                {LogChartConfiguration.pyranometerChartCh0, LogChartConfiguration.totalEnergyChart},

                {LogChartConfiguration.dailyLightIntegralOfCh0,LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0},
                {LogChartConfiguration.dailyLightIntegralOfCh0,LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0},
                {LogChartConfiguration.dailyLightIntegralOfCh0,LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0},
                {LogChartConfiguration.pyrgeometerChart, LogChartConfiguration.pyrgeometerTotalChart, LogChartConfiguration.sensorBodyTemperatureChart},
                {LogChartConfiguration.pyrgeometerChart, LogChartConfiguration.pyrgeometerTotalChart, LogChartConfiguration.sensorBodyTemperatureChart},
                {LogChartConfiguration.targetTemperatureChart, LogChartConfiguration.sensorBodyTemperatureChart},
                {LogChartConfiguration.uvEFDLogChart, LogChartConfiguration.uvPFDLogChart},
                {LogChartConfiguration.photometricLogChart},
                {LogChartConfiguration.ndviBothBands, LogChartConfiguration.ndviRed,  LogChartConfiguration.ndviNIR},
                {LogChartConfiguration.ndviBothBands, LogChartConfiguration.ndviApproximateIndex, LogChartConfiguration.ndviRed,  LogChartConfiguration.ndviNIR},
                {LogChartConfiguration.priBothBands, LogChartConfiguration.priGreen, LogChartConfiguration.priYellow},
                {LogChartConfiguration.priBothBands, LogChartConfiguration.priGreen, LogChartConfiguration.priYellow},
                {LogChartConfiguration.redFarRedPFD, LogChartConfiguration.redFarRedRatio,LogChartConfiguration.redFarRedPercentage,  LogChartConfiguration.redFarRedSum},
                {LogChartConfiguration.parFarPFD, LogChartConfiguration.parFarPercentage, LogChartConfiguration.dailyLightIntegralOfCh0,
                        LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.parFarSum, LogChartConfiguration.dailyLightIntegralOfCh1},
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.extendedQuantumChartCh0},
                {LogChartConfiguration.thermistorCh0},
                {LogChartConfiguration.pyranometerChartCh0And1,LogChartConfiguration.albedoChart, LogChartConfiguration.totalEnergyChart},
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0,LogChartConfiguration.extendedQuantumChartCh0},
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0,LogChartConfiguration.extendedQuantumChartCh0},
                {LogChartConfiguration.ndviIndex, LogChartConfiguration.ndviReflectance, LogChartConfiguration.ndviPairRaw},
                {LogChartConfiguration.priIndex, LogChartConfiguration.priReflectance, LogChartConfiguration.priPairRaw},
                {LogChartConfiguration.defaultLogChart,LogChartConfiguration.justCh0Chart, LogChartConfiguration.justCh1Chart,
                        LogChartConfiguration.justCh2Chart, LogChartConfiguration.justCh3Chart},//25
                {LogChartConfiguration.dualChannelLogChart,LogChartConfiguration.justCh0Chart, LogChartConfiguration.justCh1Chart},//26
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0},//27
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0}, //28
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0,
                        LogChartConfiguration.thermistorCh1, LogChartConfiguration.humidityCh2,
                        LogChartConfiguration.co2Ch3, LogChartConfiguration.pressureCh4,
                        LogChartConfiguration.vaporPressureDeficitTCh1HCh2, LogChartConfiguration.dewPointTCh1HCh2  }, //29

                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0,
                        LogChartConfiguration.extendedQuantumChartCh0, LogChartConfiguration.thermistorCh1, LogChartConfiguration.humidityCh2,
                        LogChartConfiguration.dewPointTCh1HCh2, LogChartConfiguration.vaporPressureDeficitTCh1HCh2, LogChartConfiguration.co2Ch3,
                        LogChartConfiguration.pressureCh4},//30

                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0,
                        LogChartConfiguration.thermistorYellow, LogChartConfiguration.thermistorEE894, LogChartConfiguration.humidityCh2,
                        LogChartConfiguration.co2Ch3, LogChartConfiguration.pressureCh4,
                        LogChartConfiguration.vaporPressureDeficitTCh1HCh2, LogChartConfiguration.dewPointTCh1HCh2},//31

                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0,
                        LogChartConfiguration.thermistorCh1, LogChartConfiguration.humidityCh2, LogChartConfiguration.co2Ch3,
                        LogChartConfiguration.pressureCh4, LogChartConfiguration.vaporPressureDeficitTCh1HCh2,
                        LogChartConfiguration.dewPointTCh1HCh2},//32
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0,
                        LogChartConfiguration.thermistorCh1, LogChartConfiguration.humidityCh2, LogChartConfiguration.co2Ch3,
                        LogChartConfiguration.pressureCh4, LogChartConfiguration.vaporPressureDeficitTCh1HCh2,
                        LogChartConfiguration.dewPointTCh1HCh2},//33
                {LogChartConfiguration.dailyLightIntegralOfCh0, LogChartConfiguration.photoperiodOfCh0, LogChartConfiguration.quantumChartCh0,
                        LogChartConfiguration.thermistorCh1, LogChartConfiguration.humidityCh2, LogChartConfiguration.co2Ch3,
                        LogChartConfiguration.pressureCh4, LogChartConfiguration.vaporPressureDeficitTCh1HCh2,
                        LogChartConfiguration.dewPointTCh1HCh2},//34
                {LogChartConfiguration.oxygenCh0},
                {LogChartConfiguration.oxygenCh0},
                {LogChartConfiguration.uvbIndexLogChart, LogChartConfiguration.uvbEFDLogChart, LogChartConfiguration.uvbPFDLogChart},
                {LogChartConfiguration.thermistorCh0} // SF_110
        };
    }

    public String[] removeUnsupportedNames(String[] namesToScreen, int firmwareVersion) {
        String[] screenedNames = {};

        return screenedNames;
    }

    /**
     * All three validators are rearrangements of 4 * supervisionTimeout > (slaveLatency + 1) *
     * maxConnectionInterval. With latency 0, interval 40 and timeout 100: 0 < 400 / 40 - 1 = 9, so
     * the check passes. At exact equality, such as latency 0, interval 40 and timeout 10, all
     * three return false.
     */
    public static boolean validateSlaveLatency(int slaveLatency, int maxConnectionInterval, int supervisionTimeout) {
        return slaveLatency < ((double) (4 * supervisionTimeout) / maxConnectionInterval - 1);
    }

    /**
     * The same inequality solved for the timeout; with the example above, 100 > (0 + 1) * 40 / 4 =
     * 10.
     */
    public static boolean validateSupervisionTimeout(int slaveLatency, int maxConnectionInterval, int supervisionTimeout) {
        return supervisionTimeout > ((double) (slaveLatency + 1) * maxConnectionInterval / 4);
    }

    /**
     * With the same example, 40 < 400 / (0 + 1) = 400.
     */
    public static boolean validateMaxConnectionInterval(int slaveLatency, int maxConnectionInterval, int supervisionTimeout) {
        // Same inequality solved for the interval, in double like the other two.
        return maxConnectionInterval < ((double) (4 * supervisionTimeout) / (slaveLatency + 1));
    }

    /**
     * Static, so it lasts only as long as the process and is shared by every caller; it limits the
     * urgent dialog to once while the level reads 1.
     */
    private static boolean batteryLevelWarningShown = false;


    /**
     * Drops the earliest keys in the map's iteration order until exactly
     * MAX_VISISBLE_GRAPH_ENTRIES remain; for a LinkedHashMap in its default insertion order, those
     * are the oldest entries added. With 305 entries the first five keys go, and with 300 or fewer
     * nothing changes.
     */
    @SuppressWarnings("unchecked")
    public static void removeOldDataForGraphs(final LinkedHashMap dataSet) {
        if (dataSet.size() > MAX_VISISBLE_GRAPH_ENTRIES) {
            Iterator<Long> keys = dataSet.keySet().iterator();
            while (keys.hasNext()) {
                keys.next();
                // Removing through the iterator keeps it valid for the next step
                keys.remove();
                // Checked after each removal so the loop stops at the limit instead of emptying
                // the map.
                if (dataSet.size() == MAX_VISISBLE_GRAPH_ENTRIES) {
                    break;
                }
            }
        }
    }

    // Unsigned conversions:
    private static int unsignedToSigned(int unsigned, int size) {
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }
        return unsigned;
    }
    /**
     * Returns the size-bit two's complement pattern of a negative i as a non-negative int, and
     * passes non-negative i through unchanged. With size 8, -1 gives 128 + (-1 & 127) = 255
     * (0xFF), and -128 gives 128 + 0 = 128 (0x80). Subtraction binds tighter than the shift, so 1
     * << size-1 means 1 << (size-1).
     */
    private static int intToSignedBits(int i, int size) {
        if (i < 0) {
            i = (1 << size-1) + (i & ((1 << size-1) - 1));
        }
        return i;
    }
    private static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
    private static int unsignedBytesToInt(byte b0, byte b1) {
        return (unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8));
    }
    @SuppressWarnings("PointlessArithmeticExpression")
    private static byte[] byteBufferToArray(ByteBuffer byteBuffer) {
        int pos = byteBuffer.position();
        byte[] bytes = new byte[pos];
        ((Buffer) byteBuffer).rewind();
        byteBuffer.get(bytes, 0, pos);
        return bytes;
    }

    private static int getTypeLen(int bluetoothFormat) {
        return bluetoothFormat & 0xF;
    }
    /**
     * Writes value into b at offset in the layout named by bluetoothFormat, and returns the offset
     * just past the written bytes so calls can be chained. For example, setValue(b, 0, 0x0102,
     * 0x62) stores 01 02 and returns 2; a following setValue(b, 2, -2, 0x23) stores FE FF FF and
     * returns 5.
     */
    public static int setValue(byte[] b, int offset, int value, int bluetoothFormat) {
        int p = offset;
        int end = offset + getTypeLen(bluetoothFormat);
        // A buffer too short for the full width is left untouched and offset is returned, the same
        // result the default branch gives for a format it does not list.
        if (end > b.length)
            return offset;
        switch (bluetoothFormat) {
            // Each signed case converts value and then falls through (there is no break) into the
            // matching unsigned case, which writes the bytes low byte first.
            case 0x21:
                value = intToSignedBits(value, 8);
            case 0x11:
                b[p] = (byte) (value & 0xFF);
                break;
            case 0x22:
                value = intToSignedBits(value, 16);
            case 0x12:
                b[p++] = (byte) (value & 0xFF);
                b[p] = (byte) ((value >> 8) & 0xFF);
                break;
            case 0x23:
                value = intToSignedBits(value, 24);
            case 0x13:
                b[p++] = (byte) (value & 0xFF);
                b[p++] = (byte) ((value >> 8) & 0xFF);
                b[p] = (byte) ((value >> 16) & 0xFF);
                break;
            case 0x24:
                value = intToSignedBits(value, 32);
            case 0x14:
                b[p++] = (byte) (value & 0xFF);
                b[p++] = (byte) ((value >> 8) & 0xFF);
                b[p++] = (byte) ((value >> 16) & 0xFF);
                b[p] = (byte) ((value >> 24) & 0xFF);
                break;
            // 0x62 and 0x64 write the high byte first; 0x62 uses only the low 16 bits of value.
            case 0x62:
                b[p++] = (byte) ((value >> 8) & 0xFF);
                b[p] = (byte) (value & 0xFF);
                break;
            case 0x64:
                b[p++] = (byte) ((value >> 24) & 0xFF);
                b[p++] = (byte) ((value >> 16) & 0xFF);
                b[p++] = (byte) ((value >> 8) & 0xFF);
                b[p] = (byte) (value & 0xFF);
                break;
            default:
                return offset;
        }
        return end;
    }
    
    public static void showToast(Activity activity, String toast) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context c, String toast) {
        Toast.makeText(c, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Android Base64 with DEFAULT flags; it throws IllegalArgumentException on malformed padding
     * rather than returning null.
     */
    public static byte[] base64Decode(String base64EncodedString) {
        return Base64.decode(base64EncodedString, Base64.DEFAULT);
    }

    /**
     * Picks a band from battery. Level 0 shows the urgent dialog on every call. Level 1 shows it
     * once and sets the static flag. Below 20, the low dialog appears only while the stored flag
     * is false, and showing it sets the flag. From 71 to 100 both flags are cleared, while 20 to
     * 70 and values above 100 change nothing. Trace: 80 clears, 15 shows the low dialog, 12 and
     * then 1 show nothing and the urgent dialog respectively, and a second 1 shows nothing.
     */
    public static void showBatteryWarnings(final Context c, int battery, String batteryText) {
        // With the static flag already set, a reading of 1 does not stop here; it falls to the
        // next branch and is treated like any low reading.
        if (battery == 0 || (battery == 1 && !batteryLevelWarningShown) ) {
            batteryLevelWarningShown = true;
            // c has to be able to host a dialog, such as an Activity; a dialog built from a
            // non-visual context fails when shown.
            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(R.string.battery_warning_title);
            builder.setMessage(c.getResources().getString(R.string.battery_warning_urgent, batteryText));
            // The listener does nothing; AlertDialog dismisses itself after a button click.
            builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //NO-OP
                }
            });
            builder.create().show();

        } else if (battery < 20){

           final SharedPreferences sharedPreferences = c.getSharedPreferences(BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES_KEY, Context.MODE_PRIVATE);
            // A missing value reads as true, so the low dialog stays hidden until a reading from
            // 71 to 100 has stored false at least once.
            boolean batteryWarningShown = sharedPreferences.getBoolean(BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES, true);

            if (!batteryWarningShown) {
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                builder.setTitle(R.string.battery_warning_title);
                builder.setMessage(c.getResources().getString(R.string.battery_warning_low, batteryText));
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //NO-OP
                    }
                });
                builder.create().show();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES, true);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next call in the same process already sees true.
                editor.apply();
            }
        }
        else if (battery > 70 && battery < 101) {
            // Clears both the stored low-warning flag and the static urgent flag, so each dialog
            // can appear again after the next drop.
            SharedPreferences sharedPreferences = c.getSharedPreferences(DeviceUtils.BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(BATTERY_WARNING_MESSAGE_SHOWN_PREFERENCES, false);
            editor.apply();
            batteryLevelWarningShown = false;
        }
    }

    public static boolean checkIfVersionIsLollipopOrAbove() {
        return true;
    }
}
