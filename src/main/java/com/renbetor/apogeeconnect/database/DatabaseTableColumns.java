/*
 * Holds the SQLite table and column names as string constants, grouped by table in two nested
 * classes that each also inherit the _ID and _COUNT names from BaseColumns. The settings_log group
 * has one column for each SettingsLogEntry constructor argument, in the same order, so a row read
 * from that table lines up with that constructor. Several names, such as address, alias and
 * coefficients, are the same string in both tables.
 */
package com.renbetor.apogeeconnect.database;

import android.provider.BaseColumns;

public class DatabaseTableColumns {
    /**
     * Abstract with only static members, so it serves as a namespace for names and is never
     * instantiated.
     */
    public static abstract class SettingsLogColumns implements BaseColumns {
        public static final String TABLE_NAME = "settings_log";
        public static final String C_DEVICE_ADDRESS = "address";
        public static final String C_TIME_SAVED = "timestamp";
        public static final String C_ALIAS = "alias";
        /**
         * SettingsLogEntry receives this value as a String and falls back to 0.5 when it does not
         * parse as a double.
         */
        public static final String C_DARK_THRESHOLD = "dark_threshold";
        public static final String C_SENSOR_ID = "sensor_id";
        /**
         * SettingsLogEntry receives this flag and the other boolean columns as ints, reading any
         * value above zero as true.
         */
        public static final String C_LOGGING_ACTIVE = "logging";
        public static final String C_LOGGING_INTERVAL = "logging_interval";
        public static final String C_SAMPLING_INTERVAL = "sampling_interval";
        /**
         * SettingsLogEntry reads this as comma-separated text, filling up to six floats.
         */
        public static final String C_COEFFICIENTS = "coefficients";
        public static final String C_AUTO_DUMP = "auto_dump";
        public static final String C_NOTIFY_WHEN_FULL = "notify_when_full";
        public static final String C_WATER_CORRECTION = "water_correction";
        public static final String C_LIGHT_SOURCE_CORRECTION = "light_source_correction";
        public static final String C_AUTO_DUMP_DATASET_NAME = "auto_dump_dataset_name";
        public static final String C_ALPHA_VALUE = "alpha_value";
        public static final String C_SENSOR_SERIAL = "sensor_serial_number";
    }

    /**
     * Names for the microCache table; unlike settings_log it also has state and version columns
     * such as stop_when_full, firmware_version and sleepy_mode.
     */
    public static abstract class DeviceDbColumns implements BaseColumns {
        public static final String TABLE_NAME = "microCache";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_ALIAS = "alias";
        public static final String COLUMN_SENSOR_SERIAL = "sensor_serial_number";
        public static final String COLUMN_COEFFICIENTS = "coefficients";
        public static final String COLUMN_DARK_THRESHOLD = "dark_threshold";
        public static final String COLUMN_WATER_CORRECTION = "water_correction";
        public static final String COLUMN_LIGHT_SOURCE_CORRECTION = "light_source_correction";
        public static final String COLUMN_LOGGING_ACTIVE = "logging";
        public static final String COLUMN_NOTIFY_WHEN_FULL = "notify_when_full";
        public static final String COLUMN_AUTO_DUMP = "auto_dump";
        public static final String COLUMN_STOP_WHEN_FULL = "stop_when_full";
        public static final String COLUMN_START_DATE = "start_data";
        public static final String COLUMN_SENSOR_ID = "sensor_id";
        public static final String COLUMN_LOGGING_INTERVAL = "logging_interval";
        public static final String COLUMN_SAMPLING_INTERVAL = "sampling_interval";
        public static final String COLUMN_ALPHA_VALUE = "alpha_value";
        public static final String COLUMN_CLASSIC_MODE = "classic_mode";
        public static final String COLUMN_HARDWARE_VERSION = "hardware_version";
        public static final String COLUMN_FIRMWARE_VERSION = "firmware_version";
        public static final String COLUMN_SLEEPY_MODE = "sleepy_mode";
        public static final String COLUMN_DATASET_NAMES = "manual_log_files";
        public static final String COLUMN_ACTIVE_DATASET_NAME = "log_file";
        public static final String COLUMN_AUTO_DUMP_DATASET_NAME = "auto_dump_dataset_name";

        public static final String COLUMN_COLLECTION_RATE = "collection_rate";
        public static final String COLUMN_TIME_TILL_FULL = "time_till_full";
        /**
         * This is a separate column from sensor_serial_number above; the two names are distinct
         * strings.
         */
        public static final String COLUMN_SERIAL_NUMBER = "serial_number";
    }
}
