/*
 * Stores per-device settings for Bluetooth sensors in a SQLite database, keyed by device address,
 * and writes sensor readings as text lines to per-dataset files in the app's private files
 * directory. Every instance uses one helper and one open database, both held in static fields. The
 * microCache table holds one row per device, and settings_log keeps timestamped snapshots of past
 * settings. Dataset files are named by joining the device address and the dataset name, and those
 * names are also kept comma-joined in the device row so they can be listed and deleted with the
 * device. Readings from dataLogIndicationCallback or rewriteDataSet pass through a FIFO queue and
 * are written one at a time, each finished write posting the next through a Handler. Per-dataset
 * time zones and last-export times are kept in SharedPreferences, not in the database.
 */
package com.renbetor.apogeeconnect.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.device.Device;
import com.renbetor.apogeeconnect.device.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;

/**
 * Instances share the static helper and database, but each has its own write queue and Handler.
 * Only requests queued through the same instance are guaranteed to be written strictly one after
 * another.
 */
public class DatabaseHandler {

    /**
     * Used for the files directory, SharedPreferences and toasts. The shared helper keeps whatever
     * context the first instance passed, which may differ from this one.
     */
    private final Context mContext;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs. Each new value
     * needs a matching case in onUpgrade, and the CREATE statements below must already contain the
     * new columns for fresh installs.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "MicroCacheDbColumns.db";

    // Shared preferences keys
    private static final String DATASET_TIMEZONE_KEY = "dataset_timezone_key";
    /**
     * These keys are appended to address plus dataset name, so each dataset gets its own entries
     * in the single dataset_prefs file.
     */
    private static final String DATASET_LAST_EXPORTED_KEY = "dataset_exported_key";
    private static final String DATASET_PREFS = "dataset_prefs";

    /**
     * Opened once through the static mSQLiteHelper. onCreate builds the schema at the latest
     * version in one step, while onUpgrade moves older installs forward one version at a time.
     */
    public class SQLiteHelper extends SQLiteOpenHelper {

        SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are created in their current form, including every column the migrations
            // add, so a fresh install runs no migration at all.
            db.execSQL(SQL_CREATE_DEVICE_DB_COLUMN_ENTRIES);
            db.execSQL(SQL_CREATE_SETTINGS_LOG_DB_COLUMN_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DatabaseHandler", "Upgrading database from version " + oldVersion + " to " + newVersion);
            try {
                // using intended fall thru
                switch (oldVersion) {
                    // The cases fall through on purpose: starting at oldVersion, each step runs
                    // and the chain stops once newVersion is reached. For example, going from 4 to
                    // 7 runs 4→5, 5→6 and 6→7, then returns at the newVersion == 7 check.
                    case 1:
                        migrateDatabaseFrom1To2(db);
                        if (newVersion == 2) {
                            return;
                        }
                    case 2:
                        migrateDatabaseFrom2To3(db);
                        if (newVersion == 3) {
                            return;
                        }
                    case 3:
                        migrateDatabaseFrom3To4(db);
                        if (newVersion == 4) {
                            return;
                        }
                    case 4:
                        migrateDatabaseFrom4To5(db);
                        if (newVersion == 5) {
                            return;
                        }
                    case 5:
                        migrateDatabaseFrom5To6(db);
                        if (newVersion == 6) {
                            return;
                        }
                    case 6:
                        migrateDatabaseFrom6To7(db);
                        if (newVersion == 7) {
                            return;
                        }
                        // Reached when the chain has run through 6→7 without meeting newVersion.
                        // Control then falls to the error log below.
                        break;
                    // An oldVersion outside 1 to 6 runs no migration and is reported by the error
                    // log below.
                    default:
                        break;
                }
                Log.e("DATABASE HELPER", "No method to perform upgrade from version " + oldVersion + "to version " + newVersion);
            } catch (Exception e) {
                Log.e("DATABASE HELPER", e.getMessage());
            }
        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default downgrade handling, which throws.
         * Here a downgrade only logs and keeps the existing schema as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("DatabaseHandler", "Downgrading database from version " + oldVersion + " to " + newVersion);
        }

        // migrations
        private void migrateDatabaseFrom1To2(SQLiteDatabase db) {
            db.execSQL(ADD_WATER_CORRECTION_COLUMN_COMMAND);
            db.execSQL(ADD_LIGHT_SOURCE_CORRECTION_COLUMN_COMMAND);
        }

        private void migrateDatabaseFrom2To3(SQLiteDatabase db) {
            db.execSQL(ADD_AUTO_DUMP_DATASET_NAME_COLUMN_COMMAND);
        }

        private void migrateDatabaseFrom3To4(SQLiteDatabase db) {
            db.execSQL(ADD_FIRMWARE_VERSION_COLUMN_COMMAND);
            db.execSQL(ADD_HARDWARE_VERSION_COLUMN_COMMAND);
            db.execSQL(ADD_SERIAL_NUMBER_COLUMN_COMMAND);
        }

        private void migrateDatabaseFrom4To5(SQLiteDatabase db) {
            db.execSQL(ADD_COLLECTION_RATE_COLUMN_COMMAND);
        }

        private void migrateDatabaseFrom5To6(SQLiteDatabase db) {
            db.execSQL(ADD_ALPHA_VALUE_COLUMN_COMMAND);
            // settings_log first appears at version 6, so this step creates it instead of altering
            // it.
            db.execSQL(SQL_CREATE_SETTINGS_LOG_DB_COLUMN_ENTRIES);
        }

        private void migrateDatabaseFrom6To7(SQLiteDatabase db) {
            db.execSQL(ADD_SENSOR_SERIAL_COLUMN_COMMAND);
            // Both tables get the new column, because settings_log already exists from version 6
            // on.
            db.execSQL(ADD_SENSOR_SERIAL_COLUMN_TO_SETTINGS_LOG_COMMAND);
        }
    }


    /**
     * Static, so every DatabaseHandler shares one helper and one writable database, both created
     * by the first constructor call.
     */
    private static SQLiteHelper mSQLiteHelper;
    private static SQLiteDatabase sqLiteDatabase;

    /**
     * The type fragments start with a space because they are concatenated straight after column
     * names.
     */
    private final static String INTEGER_TYPE = " INTEGER";
    private final static String TEXT_TYPE = " TEXT";
    private final static String DOUBLE_TYPE = " REAL";
    /**
     * SQLite has no boolean type, so flags are stored as integers 0 or 1.
     */
    private final static String BOOLEAN_TYPE = " INTEGER";
    private final static String NOT_NULL = " NOT NULL";
    private final static String UNIQUE = " UNIQUE";
    private final static String COMMA = ",";

    // Sql command strings
    private static final String ADD_LIGHT_SOURCE_CORRECTION_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN light_source_correction " + BOOLEAN_TYPE + ";";
    private static final String ADD_WATER_CORRECTION_COLUMN_COMMAND =
            "ALTER TABLE microCache" +
                    " ADD COLUMN water_correction " + BOOLEAN_TYPE + ";";
    private static final String ADD_AUTO_DUMP_DATASET_NAME_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN auto_dump_dataset_name " + TEXT_TYPE + ";";
    private static final String ADD_FIRMWARE_VERSION_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN firmware_version " + TEXT_TYPE + ";";
    private static final String ADD_HARDWARE_VERSION_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN hardware_version " + TEXT_TYPE + ";";
    private static final String ADD_SERIAL_NUMBER_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN serial_number " + TEXT_TYPE + ";";
    private static final String ADD_COLLECTION_RATE_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN collection_rate " + INTEGER_TYPE + ";";
    private static final String ADD_ALPHA_VALUE_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN alpha_value " + DOUBLE_TYPE + ";";
    private static final String ADD_SENSOR_SERIAL_COLUMN_COMMAND =
            " ALTER TABLE microCache" +
                    " ADD COLUMN sensor_serial_number " + INTEGER_TYPE + ";";
    private static final String ADD_SENSOR_SERIAL_COLUMN_TO_SETTINGS_LOG_COMMAND =
            " ALTER TABLE settings_log" +
                    " ADD COLUMN sensor_serial_number " + INTEGER_TYPE + ";";

    /**
     * address is NOT NULL and UNIQUE, so microCache holds at most one row per device. Every
     * per-address getter below therefore reads at most one row.
     */
    private static final String SQL_CREATE_DEVICE_DB_COLUMN_ENTRIES =
            "CREATE TABLE microCache (" +
                    "_id INTEGER PRIMARY KEY" + COMMA +
                    "address" + TEXT_TYPE + NOT_NULL + UNIQUE + COMMA +
                    "alias" + TEXT_TYPE + COMMA +
                    "dark_threshold" + TEXT_TYPE + COMMA +
                    "sensor_id" + INTEGER_TYPE + COMMA +
                    "start_data" + INTEGER_TYPE + COMMA +
                    "time_till_full" + INTEGER_TYPE + COMMA +
                    "logging" + TEXT_TYPE + COMMA +
                    "sleepy_mode" + INTEGER_TYPE + COMMA +
                    "stop_when_full" + INTEGER_TYPE + COMMA +
                    "log_file" + TEXT_TYPE + COMMA +
                    "logging_interval" + INTEGER_TYPE + COMMA +
                    "sampling_interval" + INTEGER_TYPE + COMMA +
                    "coefficients" + TEXT_TYPE + COMMA +
                    "auto_dump" + INTEGER_TYPE + COMMA +
                    "classic_mode" + INTEGER_TYPE + COMMA +
                    "notify_when_full" + INTEGER_TYPE + COMMA +
                    "manual_log_files" + TEXT_TYPE + COMMA +
                    "water_correction" + INTEGER_TYPE + COMMA +
                    "light_source_correction" + INTEGER_TYPE + COMMA +
                    "auto_dump_dataset_name" + TEXT_TYPE + COMMA +
                    "firmware_version" + TEXT_TYPE + COMMA +
                    "hardware_version" + TEXT_TYPE + COMMA +
                    "serial_number" + TEXT_TYPE + COMMA +
                    "collection_rate" + INTEGER_TYPE + COMMA +
                    "alpha_value" + DOUBLE_TYPE + COMMA +
                    "sensor_serial_number" + INTEGER_TYPE +
                    ")";

    /**
     * Unlike microCache, address is not unique here: each row is one snapshot of a device's
     * settings at a given timestamp.
     */
    private static final String SQL_CREATE_SETTINGS_LOG_DB_COLUMN_ENTRIES =
            "CREATE TABLE settings_log (" +
                    "_id INTEGER PRIMARY KEY" + COMMA +
                    "address" + TEXT_TYPE + NOT_NULL + COMMA +
                    "timestamp" + INTEGER_TYPE + COMMA +
                    "alias" + TEXT_TYPE + COMMA +
                    "dark_threshold" + TEXT_TYPE + COMMA +
                    "sensor_id" + INTEGER_TYPE + COMMA +
                    "logging" + TEXT_TYPE + COMMA +
                    "logging_interval" + INTEGER_TYPE + COMMA +
                    "sampling_interval" + INTEGER_TYPE + COMMA +
                    "coefficients" + TEXT_TYPE + COMMA +
                    "auto_dump" + INTEGER_TYPE + COMMA +
                    "notify_when_full" + INTEGER_TYPE + COMMA +
                    "water_correction" + INTEGER_TYPE + COMMA +
                    "light_source_correction" + INTEGER_TYPE + COMMA +
                    "auto_dump_dataset_name" + TEXT_TYPE + COMMA +
                    "alpha_value" + DOUBLE_TYPE + COMMA +
                    "sensor_serial_number" + INTEGER_TYPE +
                    ")";

    /**
     * Projection order matters because readers index the cursor by position. For example,
     * getSavedDevice reads index 1 as the address and index 2 as the alias.
     */
    private static final String[] MICROCACHE_DEVICES = {
            "_id",
            "address",
            "alias",
            "dark_threshold",
            "sensor_id",
            "start_data",
            "time_till_full",
            "logging",
            "sleepy_mode",
            "stop_when_full",
            "log_file",
            "logging_interval",
            "sampling_interval",
            "coefficients",
            "auto_dump",
            "classic_mode",
            "notify_when_full",
            "manual_log_files",
            "water_correction",
            "light_source_correction",
            "auto_dump_dataset_name",
            "firmware_version",
            "hardware_version",
            "serial_number",
            "collection_rate",
            "alpha_value",
            "sensor_serial_number",
    };

    /**
     * These positions line up with the cursor indexes that getSettingsLogEntries passes to the
     * SettingsLogEntry constructor, from address at 1 to sensor_serial_number at 16.
     */
    private static final String[] SETTINGS_LOG_ENTRY = {
            "_id",
            "address",
            "timestamp",
            "alias",
            "dark_threshold",
            "sensor_id",
            "logging",
            "logging_interval",
            "sampling_interval",
            "coefficients",
            "auto_dump",
            "notify_when_full",
            "water_correction",
            "light_source_correction",
            "auto_dump_dataset_name",
            "alpha_value",
            "sensor_serial_number",
    };

    /**
     * Only the first construction opens the database, using that call's context; later instances
     * reuse it. getWritableDatabase may create or upgrade the schema, so that first call does the
     * work on the calling thread.
     */
    public DatabaseHandler(Context context) {

        if (mSQLiteHelper == null) {
            mSQLiteHelper = new SQLiteHelper(context);
            sqLiteDatabase = mSQLiteHelper.getWritableDatabase();
        }

        mQueue = new LinkedList<>();
        // A no-argument Handler binds to the Looper of the constructing thread. Every write after
        // the first queued one runs on that thread, so construction needs a thread that has a
        // Looper.
        mHandler = new Handler();
        mContext = context;
    }

    /**
     * Holds the requests to write data to the log files, so they are written one at a time.
     */
    private final Queue<DataLogRequest> mQueue;
    private final Handler mHandler;
    /**
     * Posted after each write so that the next request starts later, in its own message on the
     * handler's thread, rather than inside the write that just finished.
     */
    private Runnable mProcessNextTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing, and that result is ignored.
     * Inserting an address that already exists therefore leaves the existing row unchanged. All
     * other columns of a new row start null.
     */
    public void insertDevice(String address, String alias) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("alias", alias);
        sqLiteDatabase.insert("microCache", null, values);
    }

    /**
     * Matches the address exactly and reports whether any row was found. The cursor is closed on
     * both branches.
     */
    public boolean isExist(String address) {
        Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"address"},
                "address=?",
                new String[]{address}, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Returns the first matching row built from address and alias only, or null when the address
     * has no row.
     */
    public Device getSavedDevice(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                MICROCACHE_DEVICES,
                "address=?",
                new String[]{address}, null, null, null)) {
            while (cursor.moveToNext()) {
                return new Device(cursor.getString(1), cursor.getString(2));
            }
        }
        return null;
    }

    /**
     * Returns every stored device in query order, again with only address and alias filled. The
     * list is empty when no devices are saved.
     */
    public ArrayList<Device> getSavedDevices() {
        ArrayList<Device> savedDevices = new ArrayList<>();
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                MICROCACHE_DEVICES, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Device savedDevice = new Device(cursor.getString(1), cursor.getString(2));
                savedDevices.add(savedDevice);
            }
        }
        return savedDevices;
    }

    /**
     * Reads the device's history newest first, then trims it to 50 entries in both the returned
     * list and the table. Calling this therefore also prunes old rows.
     */
    public ArrayList<SettingsLogEntry> getSettingsLogEntries(String address) {
        ArrayList<SettingsLogEntry> settingsEntries = new ArrayList<>();
        try (Cursor cursor = sqLiteDatabase.query("settings_log",
                SETTINGS_LOG_ENTRY,
                "address=?",
                new String[]{address}, null, null,
                "timestamp DESC")) {
            while (cursor.moveToNext()) {
                SettingsLogEntry log = new SettingsLogEntry(cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getInt(6),
                        cursor.getInt(7),
                        cursor.getInt(8),
                        cursor.getString(9),
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getInt(13),
                        cursor.getString(14),
                        cursor.getDouble(15),
                        cursor.getInt(16));
                settingsEntries.add(log);
            }
        }

        // the entries should be ordered by date
        // keep the newest 50 and delete the rest
        int LIMIT_SETTING_ENTRIES_TO = 50;
        // Trimming removes from the end of the list, which holds the oldest entry because of
        // timestamp DESC. For example, 53 entries lose the last 3. The delete matches on address
        // and timestamp, so it removes every row of that device sharing the oldest timestamp.
        while (settingsEntries.size() > LIMIT_SETTING_ENTRIES_TO) {
            int lastItemIndex = settingsEntries.size() - 1;
            String lastItemTimestamp = String.valueOf(settingsEntries.get(lastItemIndex).timestamp_saved);
            sqLiteDatabase.delete("settings_log", "address=? AND timestamp=?", new String[]{
                    address, lastItemTimestamp
            });
            settingsEntries.remove(lastItemIndex);
        }
        return settingsEntries;
    }

    /**
     * Flags are stored as 1 or 0, and coefficients in floatArrayToString form, the same encodings
     * microCache uses. The 50-entry limit is applied only on the next getSettingsLogEntries call,
     * not here.
     */
    public void addSettingsLogEntry(SettingsLogEntry entry) {
        ContentValues values = new ContentValues();
        values.put("address", entry.device_address);
        values.put("timestamp", entry.timestamp_saved);
        values.put("alias", entry.alias);
        values.put("dark_threshold", String.valueOf(entry.dark_threshold));
        values.put("sensor_id", entry.sensor_id.getValue());
        values.put("logging", entry.logging_active ? 1 : 0);
        values.put("logging_interval", entry.logging_interval);
        values.put("sampling_interval", entry.sample_interval);
        values.put("coefficients", floatArrayToString(entry.coefficients));
        values.put("auto_dump", entry.auto_dump ? 1 : 0);
        values.put("notify_when_full", entry.notify_when_full ? 1 : 0);
        values.put("water_correction", entry.water_correction ? 1 : 0);
        values.put("light_source_correction", entry.light_source_correction ? 1 : 0);
        values.put("auto_dump_dataset_name", entry.auto_dump_dataset_name);
        values.put("alpha_value", entry.alpha_value);
        values.put("sensor_serial_number", entry.sensor_serial);
        sqLiteDatabase.insert("settings_log", null, values);
    }

    /**
     * The stored integer is used as a position in SENSOR_ID.values(). NO_SENSOR_CHOSEN is returned
     * when the address has no row.
     */
    public DeviceUtils.SENSOR_ID getSensorID(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"sensor_id"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                return DeviceUtils.SENSOR_ID.values()[cursor.getInt(0)];
            }
        }
        return DeviceUtils.SENSOR_ID.NO_SENSOR_CHOSEN;
    }

    /**
     * update only changes an existing row; for an unknown address it affects no rows and nothing
     * is stored. The same holds for every update and set method in this class.
     */
    public void updateSensorID(String address, DeviceUtils.SENSOR_ID apogeeSensorID) {
        ContentValues values = new ContentValues();
        values.put("sensor_id", apogeeSensorID.getValue());
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Returns an empty string when the address has no row.
     */
    public String getAlias(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"alias"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    public void updateAlias(String address, String alias) {
        ContentValues values = new ContentValues();
        values.put("alias", alias);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Falls back to "0.5" both when the address has no row and when the column holds null because
     * it was never set.
     */
    public String getDarkThreshold(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"dark_threshold"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String threshold = cursor.getString(0);
                if (threshold == null) {
                    return "0.5";
                } else {
                    return threshold;
                }
            }
        }
        return "0.5";
    }

    /**
     * Stored as text exactly as passed, and getDarkThreshold returns it unchanged.
     */
    public void updateDarkThreshold(String address, String darkThreshold) {
        ContentValues values = new ContentValues();
        values.put("dark_threshold", darkThreshold);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});

    }

    /**
     * The result is a six-slot array that is zero-filled before the query runs.
     */
    public Float[] getCoefficients(String address) {
        Float[] coefficients = new Float[6];
        coefficients[0] = 0.0f;
        coefficients[1] = 0.0f;
        coefficients[2] = 0.0f;
        coefficients[3] = 0.0f;
        coefficients[4] = 0.0f;
        coefficients[5] = 0.0f;
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"coefficients"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Coefficients are stored comma-joined by floatArrayToString. Empty pieces are
                // skipped, values fill from index 0, and unfilled slots stay 0; for example,
                // "1.0,2.5" gives [1.0, 2.5, 0, 0, 0, 0]. At most six non-empty values fit. A device
                // whose coefficients were never stored keeps the six zeros.
                if (cursor.isNull(0)) return coefficients;
                String[] coeff_temp = (cursor.getString(0)).split(COMMA);
                int i = 0;
                for (String temp : coeff_temp) {
                    if (!temp.equals("")) {
                        // Float.parseFloat throws NumberFormatException on a malformed piece, and
                        // the exception is not caught in this method.
                        coefficients[i] = Float.parseFloat(temp);
                        i++;
                    }
                }
                return coefficients;
            }
        }
        return coefficients;
    }

    /**
     * Stores the array as comma-joined text, which getCoefficients reads back into six slots.
     */
    public void updateCoefficients(String address, Float[] coefficients) {
        ContentValues values = new ContentValues();
        String coeffString = floatArrayToString(coefficients);
        values.put("coefficients", coeffString);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Joins the values with commas and no spaces using Float.toString. For example, {1.0f, 2.5f}
     * gives "1.0,2.5", and an empty array gives an empty string. Both the microCache and
     * settings_log coefficient columns use this format.
     */
    public String floatArrayToString(Float[] coefficients) {

        StringBuilder stringBuilder = new StringBuilder();
        boolean first = true;
        for (Float value : coefficients) {
            stringBuilder.append(first ? "" : COMMA);
            stringBuilder.append(Float.toString(value));
            first = false;
        }
        return stringBuilder.toString();
    }

    /**
     * A stored value above 0 means true, and an address with no row gives false. getAutoDump,
     * getNotifyWhenFull, getWaterCorrection and getLightSourceCorrection follow the same rule.
     */
    public boolean getLoggingActive(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"logging"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                return (cursor.getInt(0) > 0);
            }
        }
        return false;
    }

    public void updateLoggingActive(String address, boolean logging_active) {
        ContentValues values = new ContentValues();
        values.put("logging", (logging_active) ? 1 : 0);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    public boolean getAutoDump(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"auto_dump"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                return (cursor.getInt(0) > 0);
            }
        }
        return false;
    }

    public void updateAutoDump(String address, boolean auto_dump) {
        ContentValues values = new ContentValues();
        values.put("auto_dump", auto_dump ? 1 : 0);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    public boolean getNotifyWhenFull(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"notify_when_full"},
                "address=?",
                new String[]{address}, null, null, null, null)) {
            while (cursor.moveToNext()) {
                return (cursor.getInt(0) > 0);
            }
        }
        return false;
    }

    public void updateNotifyWhenFull(String address, boolean notify_when_full) {
        ContentValues values = new ContentValues();
        values.put("notify_when_full", notify_when_full ? 1 : 0);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Returns -1 when the address has no row.
     */
    public int getLoggingInterval(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"logging_interval"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return -1;
    }

    public void updateLoggingInterval(String address, int logging_interval) {
        ContentValues values = new ContentValues();
        values.put("logging_interval", logging_interval);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Returns -1 when the address has no row, as getLoggingInterval does.
     */
    public int getSamplingInterval(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"sampling_interval"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return -1;
    }

    public void updateSamplingInterval(String address, int sampling_interval) {
        ContentValues values = new ContentValues();
        values.put("sampling_interval", sampling_interval);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Reads the start_data column and returns 0 when the address has no row.
     */
    public int getStartDate(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"start_data"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    public void updateStartDate(String address, int start_date) {
        ContentValues values = new ContentValues();
        values.put("start_data", start_date);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Returns 0 when the address has no row.
     */
    public int getTimeTillFull(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"time_till_full"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    public void updateTimeTillFull(String address, int time_till_full) {
        ContentValues values = new ContentValues();
        values.put("time_till_full", time_till_full);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    public boolean getWaterCorrection(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"water_correction"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return (cursor.getInt(0) > 0);
            }
        }
        return false;
    }

    public void updateWaterCorrection(String address, boolean use_water_correction) {
        ContentValues values = new ContentValues();
        values.put("water_correction", use_water_correction ? 1 : 0);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    public boolean getLightSourceCorrection(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"light_source_correction"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return (cursor.getInt(0) > 0);
            }
        }
        return false;
    }

    public void updateLightSourceCorrection(String address, boolean use_light_correction) {
        ContentValues values = new ContentValues();
        values.put("light_source_correction", use_light_correction ? 1 : 0);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Returns 0 when the address has no row. updateCollectionRate never stores a negative rate.
     */
    public int getCollectionRate(String address) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"collection_rate"},
                "address=?",
                new String[]{address},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    public void updateCollectionRate(String address, int collection_rate) {
        // Negative rates are clamped to 0 before storing; for example, -5 is saved as 0.
        if (collection_rate < 0) {
            collection_rate = 0;
        }
        ContentValues values = new ContentValues();
        values.put("collection_rate", collection_rate);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    /**
     * Appends a request and, if it is now the only one, starts it at once on the caller's thread;
     * otherwise it waits for processNext. This method and processNext are both synchronized, so
     * the size check and the start cannot interleave with a removal.
     */
    private synchronized void add(DataLogRequest r) {
        mQueue.add(r);
        if (mQueue.size() == 1) {
            // The head of the queue is the request being written, or the one just written. It
            // stays there until processNext removes it after its write has posted.
            mQueue.peek().start();
        }
    }


    /**
     * Processes the next item in the queue.  This is posted after each request has been written.
     */
    private synchronized void processNext() {

        // Guards against a posted task arriving after the queue has already been emptied.
        if (mQueue.isEmpty()) {
            return;
        }

        // Removes the request that just finished, then starts the next one, which keeps exactly
        // one write in progress at a time.
        mQueue.remove();
        if (!mQueue.isEmpty()) {
            mQueue.peek().start();
        }
    }

    /**
     * Takes the request to write data to the file and writes it.
     *
     * @param deviceAddress the MAC address of the device
     * @param filename         the log file to be written to
     * @param stringToWrite    the line to put into the file
     */
    private void addDataPointToLog(String deviceAddress,
                                   String filename,
                                   String stringToWrite) {
        // Creates the file on first write and only then records its name in the device row, so
        // each dataset name is registered once per file creation. Each call opens, appends to and
        // closes the file.
        try {
            // The file name is the address and dataset name joined with no separator. Every method
            // that reads or deletes dataset files uses the same scheme.
            String name = deviceAddress + filename;
            File file = new File(mContext.getFilesDir(), name);
            if (!file.exists()) {
                if (file.createNewFile()) {
                    assureDatasetNameIsInTable(deviceAddress, filename);
                } else {
                    // If the file cannot be created, the line is dropped and a toast is shown. The
                    // queue still advances, because the caller posts the next task regardless.
                    Toast.makeText(mContext, "Unable to create new file", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Opened in append mode so that each request adds one line at the end of the file.
            FileWriter textOut = new FileWriter(file, true);
            textOut.append(stringToWrite);
            textOut.close();

        } catch (IOException e) {
            // IO failures are only printed: the line is lost and the queue continues.
            e.printStackTrace();
        }
    }

    /**
     * Compares each comma-separated piece exactly, so "set1" is not found in "set10,set2".
     */
    private boolean csvDoesContain(String csv, String comparator) {
        String[] splitString = csv.split(COMMA);
        for (String value : splitString) {
            if (value.equals(comparator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds filename to the device's comma-joined manual_log_files list if it is not already there.
     * For example, "a,b" plus "c" becomes "a,b,c", and a null list becomes just "c". When the
     * address has no row, the update changes nothing.
     */
    private void assureDatasetNameIsInTable(String deviceAddress, String filename) {
        // read from the database first
        String fileNames = null;
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"manual_log_files"},
                "address=?",
                new String[]{deviceAddress}, null, null, null, null)) {
            if (cursor.moveToNext()) {
                fileNames = cursor.getString(0);
            }
        }
        if (fileNames != null) {
            if (!csvDoesContain(fileNames, filename)) {
                fileNames = fileNames + String.format(Locale.getDefault(), ",%s", filename);
            }
        } else {
            fileNames = filename;
        }
        ContentValues values = new ContentValues();
        values.put("manual_log_files", fileNames);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});
    }

    /**
     * Takes the raw data given by the sensor and queues it to be written in the log file
     *
     * @param filename     the file to write the data to
     * @param timestamp    the time the data was recorded from the RTC
     * @param loggedData   the actual data recorded
     * @param bluetoothDevice the bluetooth device this data came from (needed to get the correct
     *                     address to match with the correct log file
     */
    public void dataLogIndicationCallback(String filename,
                                          int timestamp,
                                          double[] loggedData,
                                          BluetoothDevice bluetoothDevice) {

        // The timestamp is in seconds; handleRawData converts it to milliseconds when formatting.
        // If the queue was empty, the line is written before this method returns.
        DataLogRequest dataLogRequest = new DataLogRequest(filename,
                timestamp,
                loggedData,
                bluetoothDevice);
        add(dataLogRequest);
    }

    /**
     * Takes the a String formatted basically the same as the lines found in the log file, and
     * converts it into a LogDataPoint so that it can be read by other classes in a standardized way.
     * The expected format is "MM/dd/yyyy HH:mm:ss, value[, value...]" with the time in GMT.
     *
     * @param line the line from the log file as a String
     * @return the LogDataPoint representation of the String
     */
    private DatasetUtils.LogDataPoint convertLineToDataPoint(String line) {
        try {
            // Every piece after the first is parsed with Double.parseDouble, which ignores
            // surrounding whitespace, so the ", value" pieces written by DataLogRequest parse
            // cleanly. A line holding only a time gives an empty measurements array.
            String[] splitLine = line.split(COMMA);
            DatasetUtils.LogDataPoint dataPoint = new DatasetUtils.LogDataPoint();
            // A new formatter is built on each call and set to GMT, the same zone the writers
            // format times in.
            SimpleDateFormat readingTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            readingTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            dataPoint.timestamp = readingTimeFormat.parse(splitLine[0]);
            double[] tempDataPoints = new double[splitLine.length - 1];
            for (int i = 1; i < splitLine.length; i++) {
                tempDataPoints[i - 1] = Double.parseDouble(splitLine[i]);
            }
            dataPoint.measurements = tempDataPoints.clone();
            return dataPoint;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("DATABASE HANDLER", "Error extracting values from the line: " + line);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("DATABASE HANDLER", "Error extracting date from the line: " + line);
        }
        return new DatasetUtils.LogDataPoint();
    }

    /**
     * Gets every DataPoint from the given dataset file and turns it into a List of LogDataPoints.
     * Uses a function that reads line by line, and convert each line to a LogDataPoint.
     *
     * @param deviceAddress the device to get the data from
     * @param datasetName      the dataset file to read data from
     * @return the List of LogDataPoints that holds all the data in the dataset
     */
    public List<DatasetUtils.LogDataPoint> getDataFromLog(String deviceAddress, String datasetName) {
        // Reads the whole file into memory, one LogDataPoint per line. A missing file or an IO
        // error gives an empty list, and an error partway through discards whatever had been read.
        try {
            File file = new File(mContext.getFilesDir(), deviceAddress + datasetName);
            if (!file.exists()) {
                return new ArrayList<>();
            }
            FileInputStream fIs = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fIs));
            String tempLine = br.readLine();
            List<DatasetUtils.LogDataPoint> dataPoints = new ArrayList<>();
            while (tempLine != null) {
                dataPoints.add(convertLineToDataPoint(tempLine));
                tempLine = br.readLine();
            }
            br.close();
            return dataPoints;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Deletes the data file(s) associated with the given dataset name
     * @param deviceAddress the device that this dataset is associated with
     * @param datasetName the dataset name to be deleted
     */
    public void removeDataset(String deviceAddress, String datasetName) {
        // remove the name from the table
        // read from the database first
        String fileNames = null;
        // Only the stored list of names is read here; the rest of the device row is left as it is.
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"manual_log_files"},
                "address=?",
                new String[]{deviceAddress}, null, null, null, null)) {
            if (cursor.moveToNext()) {
                fileNames = cursor.getString(0);
            }
        }
        if (fileNames != null) {
            // With several names, the list is rebuilt without datasetName and with a trailing
            // comma; for example, removing "b" from "a,b,c" gives "a,c,". With a single name, the
            // text is replaced, so "a" becomes an empty string.
            if (fileNames.contains(COMMA)) {
                String[] splitStrings = fileNames.split(COMMA);
                StringBuilder newFileNames = new StringBuilder();
                for (String name : splitStrings) {
                    if (!name.equals(datasetName)) {
                        newFileNames.append(name).append(COMMA);
                    }
                }
                fileNames = newFileNames.toString();
            } else {
                fileNames = fileNames.replace(datasetName, "");
            }
        } else {
            // there are no files in the database
            return;
        }
        // fix the beginning of the string
        fileNames = fileNames.replace(",,", ",");

        // Strips any leading commas. A trailing comma may remain, which getDatasetNames tolerates
        // because String.split drops trailing empty pieces.
        while (fileNames.startsWith(COMMA)) {
            fileNames = fileNames.replaceFirst(COMMA, "");
        }
        ContentValues values = new ContentValues();
        values.put("manual_log_files", fileNames);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});

        // and then delete the file, if it exists
        try {
            // Reached only when the row held a list of names; otherwise the method has already
            // returned and no file is deleted.
            File file = new File(mContext.getFilesDir(), deviceAddress + datasetName);
            if (file.exists()) {
                if (file.delete()) {
                    Log.v("DB_HANDLER", "File Deleted: " + datasetName);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the stored list and skips empty pieces, so ",a,,b," gives [a, b]. An unknown address
     * or a null column gives an empty list.
     */
    public List<String> getDatasetNames(String deviceAddress) {
        List<String> datasetNames = new ArrayList<>();
        String fileNames = null;
        // Read the stored dataset names
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"manual_log_files"},
                "address=?",
                new String[]{deviceAddress}, null, null, null, null)) {

            if (cursor.moveToNext()) {
                fileNames = cursor.getString(0);
            }
        }

        if (fileNames != null) {
            String[] files = fileNames.split(COMMA);
            for (String tempString : files) {
                if (!tempString.equals("") && !tempString.equals(",")) {
                    datasetNames.add(tempString);
                }
            }
        }
        return datasetNames;
    }

    /**
     * Returns an empty string when the address has no row.
     */
    public String getActiveDatasetName(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"log_file"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    /**
     * Sets the active dataset name in the saved state of the device. If the name does not exist in
     * the database then adds it as a manually downloaded dataset.
     */
    public void updateActiveDatasetName(String deviceAddress, String datasetName) {
        // A null name is ignored, so it never reaches the log_file column or the list of names.
        if (datasetName == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("log_file", datasetName);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});
        // Registers the name so that getDatasetNames lists it even before any file for it exists.
        assureDatasetNameIsInTable(deviceAddress, datasetName);
    }

    public String getAutodumpDatasetName(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"auto_dump_dataset_name"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    public void updateAutodumpDatasetName(String address, String datasetName) {
        // A null name is ignored, as in updateActiveDatasetName.
        if (datasetName == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("auto_dump_dataset_name", datasetName);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
        // Registers the auto-dump dataset name the same way, so it appears in getDatasetNames.
        assureDatasetNameIsInTable(address, datasetName);
    }

    /**
     * Deletes the files of every registered dataset before deleting the row, because the list of
     * names is read from that row and would be lost afterwards.
     */
    public void removeDevice(String address) {
        // for all the files delete the file
        List<String> datasetNames = getDatasetNames(address);
        for (String dataset : datasetNames) {
            try {
                File file = new File(mContext.getFilesDir(), address + dataset);
                if (file.exists()) {
                    if (file.delete()) {
                        Log.v("DB_HANDLER", "File Deleted: " + dataset);
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // delete the entry in the database
        sqLiteDatabase.delete("microCache",
                "address=?",
                new String[]{address});
        Log.v("DB_HANDLER", "Sensor removed");
    }

    public void setTimeZone(String address, String datasetName, TimeZone timeZone) {
        SharedPreferences settings = mContext.getSharedPreferences(DATASET_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Log.d("TESTER", "Storing Timezone Name: " + timeZone.getDisplayName() + " Timezone ID: " + timeZone.getID());
        // The zone is stored by its ID under a key built from the address, the dataset name and
        // the suffix.
        editor.putString(address + datasetName + DATASET_TIMEZONE_KEY, timeZone.getID());
        editor.apply();
    }

    public TimeZone getTimeZone(String address, String datasetName) {
        SharedPreferences settings = mContext.getSharedPreferences(DATASET_PREFS, Context.MODE_PRIVATE);
        // A dataset with no stored zone reads as GMT+00:00.
        String timezoneID = settings.getString(address + datasetName + DATASET_TIMEZONE_KEY, "GMT+00:00");
        return TimeZone.getTimeZone(timezoneID);
    }

    public void setAlphaValue(String deviceAddress, double alpha) {
        ContentValues values = new ContentValues();
        values.put("alpha_value", alpha);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});
    }

    public double getAlphaValue(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"alpha_value"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getDouble(0);
            }
        }
        // Returns 1.35 when the address has no row.
        return 1.35;
    }

    public void setSensorSerialNumber(String address, int serial) {
        ContentValues values = new ContentValues();
        values.put("sensor_serial_number", serial);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{address});
    }

    public int getSensorSerialNumber(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"sensor_serial_number"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        }
        // Returns 1000 when the address has no row.
        return 1000;
    }

    /**
     * Sets the time that this dataset was last exported
     * @param deviceAddress the device address of the dataset
     * @param datasetName the name of the dataset
     * @param time the time to be saved as the last exported date
     */
    public void setLastExported(String deviceAddress, String datasetName, long time) {
        SharedPreferences settings = mContext.getSharedPreferences(DATASET_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(deviceAddress + datasetName + DATASET_LAST_EXPORTED_KEY, time);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // getLastExported sees the new value immediately.
        editor.apply();
    }

    /**
     * Gets the last time this dataset was exported, or 0 if it never was
     * @param deviceAddress address of the device that holds the dataset
     * @param datasetName name of the dataset
     * @return the last time this dataset was exported
     */
    public long getLastExported(String deviceAddress, String datasetName) {
        SharedPreferences settings = mContext.getSharedPreferences(DATASET_PREFS, Context.MODE_PRIVATE);
        // Returns 0 for a dataset that has no stored export time.
        return settings.getLong(deviceAddress + datasetName + DATASET_LAST_EXPORTED_KEY, 0);
    }


    /**
     * Rewrites a dataset file with the provided data points
     *
     * @param dataToRewrite - the dataset in LogDataPoint form
     * @param datasetName      - the name of the dataset
     * @param bluetoothDevice  - the device which holds the dataset
     * @return whether or not the rewrite was successful
     */
    public boolean rewriteDataSet(List<DatasetUtils.LogDataPoint> dataToRewrite,
                                  String datasetName,
                                  BluetoothDevice bluetoothDevice) {
        // Clears the name from the table and deletes the file first. The queued writes then
        // recreate the file from empty, and the first of them registers the name again.
        removeDataset(bluetoothDevice.getAddress(), datasetName);

        // Points are queued in list order, and the queue writes them in that same order.
        for (DatasetUtils.LogDataPoint dataPoint : dataToRewrite) {

            DataLogRequest dataLogRequest = new DataLogRequest(bluetoothDevice,
                    datasetName,
                    dataPoint);
            add(dataLogRequest);
        }
        Log.d("Database Handler", "Rewrote dataset");
        // Returns true once the requests are queued; later writes may still be pending on the
        // handler.
        return true;
    }


    /**
     * Walks backwards one byte at a time from the end, skips a trailing \n and a \r just before
     * it, and stops at the previous line break. For "A\nBC\n" (5 bytes) it skips index 4, collects
     * C then B, stops at index 1 and reverses to "BC". An empty file gives an empty string.
     */
    private String getLastLineInFile(File file) {
        RandomAccessFile fileHandler = null;
        try {
            fileHandler = new RandomAccessFile(file, "r");
            long fileLength = fileHandler.length() - 1;
            StringBuilder sb = new StringBuilder();

            // read backwards, skipping a trailing line break, until the previous line break
            for (long filePointer = fileLength; filePointer != -1; filePointer--) {
                fileHandler.seek(filePointer);
                int readByte = fileHandler.readByte();

                if (readByte == 0xA) {
                    if (filePointer == fileLength) {
                        continue;
                    }
                    break;
                } else if (readByte == 0xD) {
                    if (filePointer == fileLength - 1) {
                        continue;
                    }
                    break;
                }
                // Each byte is cast to a char on its own, so only single-byte characters come back
                // as they were written.
                sb.append((char) readByte);
            }
            return sb.reverse().toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // On IO errors null is returned, after the finally block has closed the file.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fileHandler != null) {
                try {
                    fileHandler.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the time of the last line, or the current time when the file is missing or anything
     * fails. A null last line makes convertLineToDataPoint throw, and that exception is caught
     * here.
     */
    public Date getLastTimeInDataset(String deviceAddress, String datasetName) {
        try {
            File file = new File(mContext.getFilesDir(), deviceAddress + datasetName);
            if (!file.exists()) {
                return new Date(System.currentTimeMillis());
            }
            return convertLineToDataPoint(getLastLineInFile(file)).timestamp;
        } catch (Exception e) {
            e.printStackTrace();
            return new Date(System.currentTimeMillis());
        }
    }

    /**
     * Returns an empty string when the address has no row. getHardwareVersion and getSerialNumber
     * follow the same pattern.
     */
    public String getFirmwareVersion(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"firmware_version"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    public void updateFirmwareVersion(String deviceAddress, String firmwareVersion) {
        ContentValues values = new ContentValues();
        values.put("firmware_version", firmwareVersion);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});
    }

    public String getHardwareVersion(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"hardware_version"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    public void updateHardwareVersion(String deviceAddress, String hardwareVersion) {
        ContentValues values = new ContentValues();
        values.put("hardware_version", hardwareVersion);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});
    }

    public String getSerialNumber(String deviceAddress) {
        try (Cursor cursor = sqLiteDatabase.query("microCache",
                new String[]{"serial_number"},
                "address=?",
                new String[]{deviceAddress},
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        }
        return "";
    }

    public void updateSerialNumber(String deviceAddress, String serialNumber) {
        ContentValues values = new ContentValues();
        values.put("serial_number", serialNumber);
        sqLiteDatabase.update("microCache",
                values,
                "address=?",
                new String[]{deviceAddress});
    }

    /**
     * Convenience class that holds all data that needs to be used to write to the log file.
     * Necessary for usage of the queue in DatabaseHandler
     */
    private final class DataLogRequest {
        String filename;
        double[] loggedData;
        int timestamp;
        BluetoothDevice device;
        /**
         * Chooses which payload is used: raw requests fill timestamp and loggedData, while
         * rewrites fill dataPoint. The fields the other constructor would set keep their defaults.
         */
        boolean isRewrite;
        DatasetUtils.LogDataPoint dataPoint;


        /**
         * Constructor for a completely new entry that just came from the sensor
         *
         * @param filename     the file to write the data to
         * @param timestamp    the time the data was recorded
         * @param loggedData   the data from the bytes
         * @param bluetoothDevice the bluetooth device (used for the MAC address for the filename)
         */
        DataLogRequest(String filename,
                       int timestamp,
                       double[] loggedData,
                       BluetoothDevice bluetoothDevice) {
            this.filename = filename;
            this.device = bluetoothDevice;
            this.timestamp = timestamp;
            this.loggedData = loggedData;
            this.isRewrite = false;
        }

        /**
         * Constructor for a rewrite of a file
         *
         * @param bluetoothDevice the bluetooth device (still used for the MAC address in the file name)
         * @param filename the file to write the data to
         * @param dataPoint   the LogDataPoint that will be written to the end of the file
         */
        DataLogRequest(BluetoothDevice bluetoothDevice,
                       String filename,
                       DatasetUtils.LogDataPoint dataPoint) {
            this.device = bluetoothDevice;
            this.filename = filename;
            isRewrite = true;
            this.dataPoint = dataPoint;
        }

        /**
         * Writes synchronously and then posts processNext, so the queue head stays in place until
         * its write is done.
         */
        void start() {
            if (isRewrite) {
                handleRewrite();
            } else {
                handleRawData();
            }
        }

        void handleRewrite() {
            StringBuilder stringBuilder = new StringBuilder();
            // LOGGED_TIME_FORMAT is a shared static formatter, so its zone is set to GMT before
            // each use. Written times are then in GMT, the zone convertLineToDataPoint parses them
            // in.
            DeviceUtils.LOGGED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
            stringBuilder.append(DeviceUtils.LOGGED_TIME_FORMAT.format(dataPoint.timestamp));

            for (double measurement : dataPoint.measurements) {
                // Each value is cast to float and written with four decimals after ", ", so
                // 3.14159 becomes ", 3.1416". Locale.US keeps the decimal point a dot, so commas
                // only ever separate fields.
                stringBuilder.append(String.format(Locale.US, ", %.4f", (float) measurement));
            }
            // Each request ends with a newline, so the file holds one reading per line.
            stringBuilder.append("\n");
            addDataPointToLog(device.getAddress(),
                    filename,
                    stringBuilder.toString());
            // Posting instead of calling processNext directly lets this write return before the
            // next request starts.
            mHandler.post(mProcessNextTask);
        }

        void handleRawData() {
            StringBuilder stringBuilder = new StringBuilder();
            DeviceUtils.LOGGED_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The seconds value is widened to long before multiplying by 1000, because a value
            // such as 1,700,000,000 seconds would overflow an int once converted to milliseconds.
            stringBuilder.append(DeviceUtils.LOGGED_TIME_FORMAT.format(new Date((long) timestamp * 1000)));
            for (double measurement : loggedData) {
                stringBuilder.append(String.format(Locale.US, ", %.4f", (float) measurement));
            }
            stringBuilder.append("\n");
            addDataPointToLog(device.getAddress(),
                    filename,
                    stringBuilder.toString());

            // As in handleRewrite, the next queued request is started through the Handler once
            // this line has been appended.
            mHandler.post(mProcessNextTask);
        }
    }

}
