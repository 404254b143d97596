/*
 * Checks the settings screen for a sensor that is saved but not connected. Each test stores one or
 * two sensors through DatabaseHandler, walks from the main list to the sensor screen and into
 * SettingsActivity as a user would, then reads the screen's fields or acts on them. It then checks
 * the result in the database, in the alarms Robolectric records for the application's
 * AlarmManager, or in the next activity started. openSettings needs a started MainActivity whose
 * list has a row at the index it is given.
 */
package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.device.DeviceUtils.SENSOR_ID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The settings screen with the sensor not connected: what it shows and keeps from the database.
 */
public class SettingsScreenTest extends PhoneTest
{
    /**
     * The key every DatabaseHandler call below stores the first sensor under; the second sensor's
     * rows use another address so both can sit in the list.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /**
     * Stores a complete sensor record: coefficients 1.5 then five zeros, serial 1234, hardware 6,
     * firmware 8, which are the values detailsComeFromTheDatabaseWhenNotConnected reads back as
     * "Serial: 1234", "Hardware: 6" and "Firmware: 8". It returns the handler so a test can add
     * fields or read back what the screen stored.
     */
    private DatabaseHandler saveSensor(String address, String alias, SENSOR_ID model)
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(address, alias);
        db.updateSensorID(address, model);
        db.updateCoefficients(address, new Float[]{1.5f, 0f, 0f, 0f, 0f, 0f});
        db.updateSerialNumber(address, "1234");
        db.updateHardwareVersion(address, "6");
        db.updateFirmwareVersion(address, "8");
        return db;
    }

    /** Main list row → sensor screen → Settings. */
    static ActivityController<SettingsActivity> openSettings(MainActivity main, int row)
    {
        // The settings screen is started with the intent the sensor screen itself fires, so
        // whatever that screen puts in the intent reaches SettingsActivity as it would in the app.
        ViewDatasetActivity sensor = openSensorScreen(main, row);
        sensor.findViewById(R.id.settingsButton).performClick();
        Intent next = shadowOf(sensor).getNextStartedActivity();
        // Fails here, rather than later on a missing view, if the settings button starts some
        // other screen.
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, next).setup();
        idle(100);
        return settings;
    }

    static String text(android.app.Activity activity, int id)
    {
        // Every id passed here must belong to a TextView or a subclass such as a button or
        // EditText, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(android.app.Activity activity, int id, String text)
    {
        EditText field = activity.findViewById(id);
        field.setText(text);
        // The Done action is sent after the text is set, as a keyboard would send it; the
        // stored-value checks in appSideOptionsAreStored are made right after this call.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void detailsComeFromTheDatabaseWhenNotConnected()
    {
        DatabaseHandler db = saveSensor(ADDRESS, "Bench PAR", SENSOR_ID.SQ_110);
        db.updateLoggingActive(ADDRESS, true);
        // Dates are stored in seconds since the epoch; the checks below multiply by 1000L, because
        // 1700000000 * 1000 in int arithmetic would overflow.
        db.updateStartDate(ADDRESS, 1700000000);
        db.updateTimeTillFull(ADDRESS, 1800000000);

        SettingsActivity settings = openSettings(startMain(), 0).get();

        assertEquals("Bench PAR", text(settings, R.id.nameEditText));
        assertEquals(SENSOR_ID.SQ_110.getName(), text(settings, R.id.sensorModelButton));
        assertEquals("Serial: 1234", text(settings, R.id.serialNumberTextView));
        assertEquals("Hardware: 6", text(settings, R.id.hardwareVersionTextView));
        assertEquals("Firmware: 8", text(settings, R.id.firmwareVersionTextView));
        // With no connection there is no battery reading, so the level reads Unknown rather than a
        // number.
        assertEquals("Battery: Unknown", text(settings, R.id.uCacheBatteryLevel));
        SimpleDateFormat date = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault());
        assertEquals(date.format(new Date(1700000000 * 1000L)), text(settings, R.id.startDateTextView));
        assertEquals(date.format(new Date(1800000000 * 1000L)), text(settings, R.id.dataLogFullTextView));
        // The connection button offers to connect, which is only true while the sensor is not
        // connected.
        assertEquals("Connect", text(settings, R.id.disconnectTextView));
    }

    @Test
    public void aSensorWhoseCoefficientsWereNeverReadShowsZeros()
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(ADDRESS, "Bench IR");
        db.updateSensorID(ADDRESS, SENSOR_ID.SI_1XX);

        SettingsActivity settings = openSettings(startMain(), 0).get();

        // A sensor saved with no coefficients still shows every field, formatted to three decimals
        // as 0.000.
        assertEquals("0.000", text(settings, R.id.mc0EditText));
        assertEquals("0.000", text(settings, R.id.bc2EditText));
    }

    @Test
    public void appSideOptionsAreStored()
    {
        DatabaseHandler db = saveSensor(ADDRESS, "Bench PAR", SENSOR_ID.SQ_110);
        // The second sensor is expected at row 1 of the main list, behind the first at row 0, so
        // the test relies on rows keeping the order the sensors were saved in.
        saveSensor("AA:BB:CC:DD:EE:02", "Pair", SENSOR_ID.S2_112);
        MainActivity main = startMain();

        SettingsActivity settings = openSettings(main, 0).get();
        type(settings, R.id.darkThresholdEditText, "0.8");
        settings.findViewById(R.id.waterCorrectionSwitch).performClick();
        type(settings, R.id.waterCorrectionSerialEditText, "2900");
        settings.findViewById(R.id.lightSourceCorrectionSwitch).performClick();
        assertEquals("0.8", db.getDarkThreshold(ADDRESS));
        assertTrue(db.getWaterCorrection(ADDRESS));
        // The serial typed as text is read back as the number 2900.
        assertEquals(2900, db.getSensorSerialNumber(ADDRESS));
        assertTrue(db.getLightSourceCorrection(ADDRESS));

        // Only the S2-112 takes an alpha value.
        settings = openSettings(main, 1).get();
        type(settings, R.id.alphaValueEditText, "1.5");
        // A delta of 0 asks for an exact match, which holds because 1.5 is exactly representable
        // as a float and a double.
        assertEquals(1.5, db.getAlphaValue("AA:BB:CC:DD:EE:02"), 0);
    }

    @Test
    public void notifyWhenFullSetsThreeAlarmsWhoseNotificationOpensTheApp()
    {
        DatabaseHandler db = saveSensor(ADDRESS, "Bench PAR", SENSOR_ID.SQ_110);
        // The log is full 30 days from now: 30 * 86400 = 2,592,000 seconds past the current epoch
        // second.
        long full = System.currentTimeMillis() / 1000 + 30 * 86400;
        db.updateTimeTillFull(ADDRESS, (int) full);
        SettingsActivity settings = openSettings(startMain(), 0).get();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        settings.findViewById(R.id.notifySwitch).performClick();
        assertTrue(db.getNotifyWhenFull(ADDRESS));
        // One alarm per warning before the log is full; switching off must remove all three.
        assertEquals(3, alarms.getScheduledAlarms().size());
        settings.findViewById(R.id.notifySwitch).performClick();
        assertFalse(db.getNotifyWhenFull(ADDRESS));
        assertEquals(0, alarms.getScheduledAlarms().size());

        settings.findViewById(R.id.notifySwitch).performClick();
        java.util.List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The warnings fall one week, one day and one hour before full, in that order. For the
        // last one the trigger is (full - 3600) * 1000 ms, since the alarm manager works in
        // milliseconds.
        long[] before = {604800, 86400, 3600};
        for (int i = 0; i < 3; i++) {
            assertEquals((full - before[i]) * 1000, scheduled.get(i).triggerAtTime);
        }
        // (Robolectric keeps the one Intent the three alarms are built from, not a copy of it per
        // alarm, so only the last alarm's text can be told apart here.)
        alarms.fireAlarm(scheduled.get(2));
        idle(10);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The posted notification is looked up by the id the app posts it under.
        Notification shown = shadowOf(notifications).getNotification(504);
        // Firing the one-hour alarm must produce a title naming the hour left.
        assertEquals("Datalog almost full\n\t1 hour left", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // On Android 8 and later a notification posted to a channel that was never created is not
        // shown, so the channel must exist.
        assertNotNull("posted on a channel that does not exist", notifications.getNotificationChannel(shown.getChannelId()));
        // Tapping the notification must open the main list.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void notifyWhenFullKeepsEachSensorsOwnAlarms()
    {
        long full = System.currentTimeMillis() / 1000 + 30 * 86400;
        // Two sensors with the same alias and model, told apart only by address and serial, 7301
        // and 7302.
        for (String[] sensor : new String[][]{{ADDRESS, "7301"}, {"AA:BB:CC:DD:EE:02", "7302"}}) {
            DatabaseHandler db = saveSensor(sensor[0], "Bought together", SENSOR_ID.SQ_110);
            db.updateSerialNumber(sensor[0], sensor[1]);
            db.updateTimeTillFull(sensor[0], (int) full);
        }
        MainActivity main = startMain();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        openSettings(main, 0).get().findViewById(R.id.notifySwitch).performClick();
        SettingsActivity second = openSettings(main, 1).get();
        second.findViewById(R.id.notifySwitch).performClick();
        // Three alarms per sensor, 2 * 3 = 6, so the second sensor's alarms must not replace the
        // first's.
        assertEquals(6, alarms.getScheduledAlarms().size());
        second.findViewById(R.id.notifySwitch).performClick();
        // Switching the second sensor off leaves the first sensor's three alarms in place.
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test
    public void forgetRemovesTheSensorAndReturnsToTheMainList()
    {
        DatabaseHandler db = saveSensor(ADDRESS, "Bench PAR", SENSOR_ID.SQ_110);
        SettingsActivity settings = openSettings(startMain(), 0).get();

        // Forgetting asks for confirmation first; the dialog's positive button is what removes the
        // sensor.
        settings.findViewById(R.id.forgetButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);

        assertFalse(db.isExist(ADDRESS));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main list is reached with CLEAR_TOP, so the sensor and settings screens above it are
        // closed rather than left on the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
