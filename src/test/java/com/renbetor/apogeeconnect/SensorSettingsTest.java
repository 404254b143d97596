/*
 * Checks that the settings screen of a saved sensor, opened from a connected main-screen row,
 * shows the sensor's own details and writes each change back to the simulated sensor and, where it
 * keeps them, to the database. Each test builds a sensor of one model with sensor(), chaining more
 * simulated state, then reaches the settings screen through the main screen. Changes are made as a
 * user would: tapping views, typing into the dialogs they open and dragging seek bars through
 * their listener. The looper is advanced between steps so writes reach the sensor. The last tests
 * follow the screen into the settings history, the firmware update screen and the diagnostics
 * email chooser.
 */
package com.renbetor.apogeeconnect;

import static com.renbetor.apogeeconnect.SettingsScreenTest.openSettings;
import static com.renbetor.apogeeconnect.SettingsScreenTest.text;
import static com.renbetor.apogeeconnect.SettingsScreenTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.renbetor.apogeeconnect.device.DeviceUtils.SENSOR_ID;
import com.renbetor.apogeeconnect.device.DfuService;
import com.renbetor.apogeeconnect.host.SimulatedSensor;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The settings screen of a saved sensor in range, which the main screen has connected: what the
 * sensor receives.
 */
public class SensorSettingsTest extends PhoneTest
{
    /**
     * The one sensor address every test here saves and simulates.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    /** A saved sensor of the given model, in range. */
    private SimulatedSensor sensor(SENSOR_ID model)
    {
        // The sensor is saved under the alias "Bench" and simulated with that alias and the model
        // "AT-100". Callers chain further state onto the returned sensor and may override the
        // model.
        new DatabaseHandler(app).insertDevice(ADDRESS, "Bench");
        // The model enum's getValue is what the simulated sensor reports as its sensor id.
        return SimulatedSensor.inRange(ADDRESS).alias("Bench").model("AT-100").sensorId(model.getValue());
    }

    /** The main screen connects the sensor; then its row → Settings. */
    private SettingsActivity openSettingsConnected()
    {
        MainActivity main = startMain();
        // Six seconds for the main screen to connect the sensor, then one more once the settings
        // screen is up, before anything is read from it.
        idle(6000);
        SettingsActivity settings = openSettings(main, 0).get();
        idle(1000);
        return settings;
    }

    /** A drag of the seek bar by the user's finger, ending at the given position. */
    private static void drag(SeekBar bar, int progress)
    {
        // Calls the screen's own listener in the order a finger drag produces: start, change,
        // stop. The change is passed with fromUser true, so code that acts only on user changes
        // still runs. The progress is set first, so the bar holds the new value when the listener
        // reads it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /** Taps the view, types into the dialog it opens and presses OK. */
    private static void typeInDialog(SettingsActivity settings, int id, String text)
    {
        settings.findViewById(id).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** The user goes back from the screen, which then finishes. */
    private static void leave(ActivityController<SettingsActivity> screen)
    {
        // Back first, then pause, stop and destroy, as the phone would. The tests below rely on
        // leaving this way to record a settings-history entry.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle(100);
    }

    @Test
    public void detailsComeFromTheSensorWhenConnected() throws Exception
    {
        // Whole seconds, like the sensor's own clock. The sensor is set 20 seconds behind now.
        long now = System.currentTimeMillis() / 1000;
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110).model("SQ-110").serial("2042").hardware("6").firmware("8").battery(80)
                .startDate(1700000000).timeTillFull(1800000000).clock(now - 20);

        SettingsActivity settings = openSettingsConnected();

        assertTrue(text(settings, R.id.uCacheModelTextView).endsWith(" SQ-110"));
        assertEquals("Serial: 2042", text(settings, R.id.serialNumberTextView));
        assertEquals("Hardware: 6", text(settings, R.id.hardwareVersionTextView));
        assertEquals("Firmware: 8", text(settings, R.id.firmwareVersionTextView));
        assertEquals("Battery: 80%", text(settings, R.id.uCacheBatteryLevel));
        SimpleDateFormat date = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault());
        // The start date and the time the log fills are seconds; multiplying by 1000 gives the
        // milliseconds Date expects.
        assertEquals(date.format(new Date(1700000000 * 1000L)), text(settings, R.id.startDateTextView));
        assertEquals(date.format(new Date(1800000000 * 1000L)), text(settings, R.id.dataLogFullTextView));
        SimpleDateFormat clock = new SimpleDateFormat("M/dd/yyyy HH:mm:ss", Locale.getDefault());
        String shown = text(settings, R.id.sensorTimeTextView);
        assertTrue(shown, shown.startsWith("Sensor Time: "));
        // substring(13) drops the 13 characters of "Sensor Time: ". The shown time may lag the
        // simulated clock by up to one second.
        assertEquals(sensor.clock(), clock.parse(shown.substring(13)).getTime() / 1000, 1);
        assertEquals("Disconnect", text(settings, R.id.disconnectTextView));
    }

    @Test
    public void renamingAndChoosingTheModelReachTheSensor()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110);
        SettingsActivity settings = openSettingsConnected();

        // type is assumed to fill the field as a user does. Half a second then lets the rename
        // reach both the sensor and the database.
        type(settings, R.id.nameEditText, "Roof");
        idle(500);
        assertEquals("Roof", sensor.alias());
        assertEquals("Roof", new DatabaseHandler(app).getAlias(ADDRESS));

        settings.findViewById(R.id.sensorModelButton).performClick();
        idle(100);
        // The model chooser is a dialog fragment whose view is the grid of models. Every cell is
        // built through the adapter and the one labelled SQ-120 is clicked.
        DialogFragment chooser = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("CHOOSE_MODEL_FRAGMENT");
        GridView grid = (GridView) chooser.getView();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (((TextView) cell.findViewById(R.id.modelText)).getText().toString().equals("SQ-120")) {
                cell.performClick();
            }
        }
        idle(500);
        assertEquals(SENSOR_ID.SQ_120.getValue(), sensor.sensorId());
        assertEquals(SENSOR_ID.SQ_120, new DatabaseHandler(app).getSensorID(ADDRESS));
        assertEquals("SQ-120", text(settings, R.id.sensorModelButton));
    }

    @Test
    public void aWriteThePhoneRefusesHoldsUpNoLaterOne()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110);
        SettingsActivity settings = openSettingsConnected();
        // The last BluetoothGatt made for this address is taken as the one the app is using. Its
        // shadow decides what each characteristic write returns.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        ShadowBluetoothGatt stack = shadowOf(gatts.get(gatts.size() - 1));

        // The clock write is refused as busy. Once writes succeed again, a later rename must still
        // arrive, so the refused write must not block the ones after it.
        stack.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        settings.findViewById(R.id.matchCurrentTimeButton).performClick();
        idle(500);
        stack.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        type(settings, R.id.nameEditText, "Roof");
        idle(500);
        assertEquals("Roof", sensor.alias());
    }

    @Test
    public void loggingAndItsIntervalsAreSavedToTheSensor()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110).logging(false).intervals(1, 60);
        SettingsActivity settings = openSettingsConnected();

        // Logging is switched on, then the logging bar is dragged to 21, which should show "5
        // Minute(s)" and send 300 seconds, and 30 is typed for sampling.
        settings.findViewById(R.id.loggingEnabledSwitch).performClick();
        drag(settings.findViewById(R.id.loggingIntervalSeekBar), 21);
        typeInDialog(settings, R.id.samplingIntervalTextView, "30");
        assertEquals("5 Minute(s)", text(settings, R.id.loggingIntervalTextView));
        settings.findViewById(R.id.saveLoggingSettings).performClick();
        idle(4000);
        assertTrue(sensor.logging());
        assertEquals(300, sensor.loggingInterval());
        assertEquals(30, sensor.samplingInterval());
        assertEquals("Logging Settings Updated.", ShadowToast.getTextOfLatestToast());

        typeInDialog(settings, R.id.loggingIntervalTextView, "120");
        // This time the logging interval is typed as 120 and the sampling bar is dragged to 14,
        // which should show "1 Minute(s)" and send 60. Both values must also reach the database.
        drag(settings.findViewById(R.id.samplingIntervalSeekBar), 14);
        assertEquals("1 Minute(s)", text(settings, R.id.samplingIntervalTextView));
        settings.findViewById(R.id.saveLoggingSettings).performClick();
        idle(4000);
        assertEquals(120, sensor.loggingInterval());
        assertEquals(60, sensor.samplingInterval());
        assertEquals(120, new DatabaseHandler(app).getLoggingInterval(ADDRESS));
        assertEquals(60, new DatabaseHandler(app).getSamplingInterval(ADDRESS));
    }

    @Test
    public void aLoggingIntervalOfZeroIsNeitherTakenNorSaved()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110).logging(false).intervals(1, 0);
        SettingsActivity settings = openSettingsConnected();

        // A typed 0 must not be taken. After saving, the sensor is expected to hold 60 seconds for
        // logging and 1 for sampling.
        typeInDialog(settings, R.id.loggingIntervalTextView, "0");
        settings.findViewById(R.id.loggingEnabledSwitch).performClick();
        settings.findViewById(R.id.saveLoggingSettings).performClick();
        idle(4000);
        assertEquals(60, sensor.loggingInterval());
        assertEquals(1, sensor.samplingInterval());
    }

    @Test
    public void theSensorsClockIsMatchedToThePhone()
    {
        long now = System.currentTimeMillis() / 1000;
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110).clock(now - 20);
        SettingsActivity settings = openSettingsConnected();
        // The screen's read must not move the clock: it should still be 20 seconds behind, give or
        // take one second.
        assertEquals(System.currentTimeMillis() / 1000 - 20, sensor.clock(), 1);

        settings.findViewById(R.id.matchCurrentTimeButton).performClick();
        idle(500);
        // The button sets the sensor's clock to the phone's current time, again within one second.
        assertEquals(System.currentTimeMillis() / 1000, sensor.clock(), 1);
    }

    @Test
    public void customCoefficientsAreSavedToTheSensorAndTheDatabase()
    {
        // Coefficients above 10000 and below 0.1 are shown in scientific notation and must be
        // saved as they are.
        SimulatedSensor sensor = sensor(SENSOR_ID.SI_1XX).coefficients(1.5f, 0.0002f, 0, 0, 0, 12345.6f);
        SettingsActivity settings = openSettingsConnected();
        // The 12345.6 shown as "1.2346e+04" reads back as 12346, which is why that value comes
        // back rounded while 0.0002, shown as "2.0000e-04", comes back unchanged.
        assertEquals("1.2346e+04", text(settings, R.id.bc2EditText));
        assertEquals("2.0000e-04", text(settings, R.id.mc1EditText));

        type(settings, R.id.mc0EditText, "2.5");
        settings.findViewById(R.id.saveCoefficientSettings).performClick();
        idle(500);

        // The first coefficient is the typed 2.5. The rest are read back from their fields, so the
        // sixth arrives as 12346.
        assertArrayEquals(new float[]{2.5f, 0.0002f, 0, 0, 0, 12346f}, sensor.coefficients(), 0);
        assertArrayEquals(new Float[]{2.5f, 0.0002f, 0f, 0f, 0f, 12346f}, new DatabaseHandler(app).getCoefficients(ADDRESS));
        assertEquals("Calibration Settings Updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkOffsetCalibrationIsSwitchedOnAndRun()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110).darkOffset(0);
        SettingsActivity settings = openSettingsConnected();
        // The calibrate button stays disabled until dark-offset correction is on, and switching it
        // on writes 1 to the sensor.
        assertFalse(settings.findViewById(R.id.calibrate_dark_offset_button).isEnabled());

        settings.findViewById(R.id.enable_dark_offset_switch).performClick();
        idle(500);
        assertEquals(1, sensor.darkOffset());
        assertTrue(settings.findViewById(R.id.calibrate_dark_offset_button).isEnabled());

        settings.findViewById(R.id.calibrate_dark_offset_button).performClick();
        idle(100);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message view is kept before the click because the same dialog goes on showing, with
        // its text and button changing in place.
        TextView message = dialog.findViewById(R.id.calibrate_dialog_textview);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        // Confirming writes the single byte 3 to the calibration characteristic and disables the
        // button while calibration runs.
        assertArrayEquals(new byte[]{3}, sensor.written(DeviceUtils.DARK_OFFSET_CALIBRATION_CHARACTERISTIC));
        assertEquals(settings.getString(R.string.calibrate_dark_offset_calibrating_message), message.getText().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // After 2.5 more seconds the dialog reports completion and its button turns into Close,
        // which dismisses it.
        idle(2500);
        assertEquals(settings.getString(R.string.calibrate_dark_offset_calibration_complete_message), message.getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void liveAveragingAndGatewayModeReachTheSensor()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110).liveAverage(4).collectionRate(0);
        MainActivity main = startMain();
        idle(6000);
        // Gateway mode shows only once the About screen's hidden model-list toggle is on.
        shadowOf(main).clickMenuItem(R.id.about);
        AboutActivity about = follow(main, AboutActivity.class);
        // Ten taps on the version text open the dialog that asks for the phrase.
        for (int i = 0; i < 10; i++) {
            about.findViewById(R.id.versionText).performClick();
        }
        Dialog toggle = ShadowAlertDialog.getLatestDialog();
        ((EditText) toggle.findViewById(R.id.secretMenuPassphraseEditText)).setText("show me the sensors");
        ((androidx.appcompat.app.AlertDialog) toggle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The settings screen is opened only once the toggle is on, so it shows the gateway-mode
        // section.
        SettingsActivity settings = openSettings(main, 0).get();
        idle(1000);

        // Dragging to 6 should show "3.00 seconds" and, once the looper moves on 1.5 seconds,
        // leave 12 on the sensor in place of the 4 it started with.
        drag(settings.findViewById(R.id.liveDataAverageSizeSeekBar), 6);
        assertEquals("3.00 seconds", text(settings, R.id.liveDataAverageSizeNumTextView));
        idle(1500);
        assertEquals(12, sensor.liveAverage());

        assertEquals(View.VISIBLE, settings.findViewById(R.id.gatewayModeConstraintLayout).getVisibility());
        // The sensor starts with a collection rate of 0, and turning gateway mode on writes 1.
        settings.findViewById(R.id.gatewayModeSwitch).performClick();
        idle(500);
        assertEquals(1, sensor.collectionRate());
    }

    @Test
    public void disconnectingAndConnectingAgainWithTheConnectingDialog()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110);
        SettingsActivity settings = openSettingsConnected();

        settings.findViewById(R.id.disconnectConnectButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertFalse(sensor.isConnected());
        assertEquals("Connect", text(settings, R.id.disconnectTextView));

        settings.findViewById(R.id.disconnectConnectButton).performClick();
        idle(10);
        // Connecting shows a dialog fragment tagged ATTEMPTING_CONNECTION_DIALOG, which must be
        // gone once the sensor has connected within five seconds.
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("ATTEMPTING_CONNECTION_DIALOG"));
        idle(5000);
        assertTrue(sensor.isConnected());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("ATTEMPTING_CONNECTION_DIALOG"));
        assertEquals("Disconnect", text(settings, R.id.disconnectTextView));
    }

    @Test
    public void leavingAfterAChangeRecordsItAndTheHistoryShowsAndRestoresIt()
    {
        SimulatedSensor sensor = sensor(SENSOR_ID.SQ_110);
        MainActivity main = startMain();
        idle(6000);
        // The first and third visits change nothing and the middle one renames the sensor to Roof.
        // The three visits are expected to leave two history entries.
        leave(openSettings(main, 0));
        ActivityController<SettingsActivity> renamed = openSettings(main, 0);
        type(renamed.get(), R.id.nameEditText, "Roof");
        idle(500);
        leave(renamed);
        leave(openSettings(main, 0));
        assertEquals(2, new DatabaseHandler(app).getSettingsLogEntries(ADDRESS).size());

        SettingsActivity settings = openSettings(main, 0).get();
        settings.findViewById(R.id.viewSettingsLogButton).performClick();
        SettingsLogListActivity history = follow(settings, SettingsLogListActivity.class);
        ListView list = history.findViewById(R.id.settingsLogListView);
        assertEquals(2, list.getAdapter().getCount());
        // The newest entry comes first and holds the rename to Roof.
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Settings: Roof, SQ-110, Logging Active, logging interval: 60s"));

        // Item 1, the older entry, is described with the alias Bench. Its positive button restores
        // that alias on the sensor.
        shadowOf(list).performItemClick(1);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(entry).getMessage().toString().startsWith("Sensor Name Bench\nSensor Type SQ-110\n"));
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals("Bench", sensor.alias());

        // Restoring needs the sensor: out of range, the app says so.
        sensor.outOfRange();
        idle(1000);
        shadowOf(list).performItemClick(0);
        // With the sensor out of range, trying to restore the Roof entry brings up a "Device Not
        // Connected" dialog, and the saved alias stays Bench.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Device Not Connected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Bench", new DatabaseHandler(app).getAlias(ADDRESS));
    }

    @Test
    public void firmwareUpdateHandsTheSensorsPackageToTheDfuService()
    {
        sensor(SENSOR_ID.SQ_110).hardware("5").firmware("3");
        SettingsActivity settings = openSettingsConnected();

        // Firmware 3 on hardware 5 is out of date: the app offers the update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The sensor reports firmware 3, the screen offers 4, and 8 is shown as the current
        // version. The package expected below is the one named for hardware 5 and firmware 4.
        FirmwareUpdateActivity update = follow(settings, FirmwareUpdateActivity.class);
        assertEquals("Current firmware version: 8", text(update, R.id.firmwareCurrentVersionTextView));
        assertEquals("Device firmware version: 3", text(update, R.id.firmwareDeviceVersionTextView));
        assertEquals("Update firmware version: 4", text(update, R.id.firmwareUpdateVersionTextView));
        assertEquals("Bench", text(update, R.id.firmwareUpdateTargetTextView));

        update.findViewById(R.id.startFirmwareUpdate).performClick();
        // The DFU start is taken as the last service started in the app.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent dfu = started.get(started.size() - 1);
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(R.raw.ucache_app_sd_bl_update_hw5_fw4_bl2_s140_nrf52_7_0_1, dfu.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));

        // The simulated sensor is no DFU target, so the service's progress is sent here as it sends it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
        idle(10);
        assertEquals("Updating firmware: 42%", text(update, R.id.firmwareUpdateStatusTextView));

        List<Integer> actions = new ArrayList<>();
        // Registered only after the progress broadcast, so the list holds nothing but what the
        // abort button sends. The test expects exactly one ACTION_ABORT.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));
        update.findViewById(R.id.abortFirmwareUpdate).performClick();
        idle(10);
        assertEquals(Collections.singletonList(DfuBaseService.ACTION_ABORT), actions);
    }

    @Test
    public void reportDiagnosticsSendsAnEmailWithTheSensorsDetails()
    {
        sensor(SENSOR_ID.SQ_110).serial("2042").liveAverage(4).record(1700000000, 5).record(1700000060, 6);
        SettingsActivity settings = openSettingsConnected();

        settings.findViewById(R.id.reportDiagnosticsButton).performClick();

        // The email goes out wrapped in a chooser, so the ACTION_SEND intent is taken from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("support@sensor-vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Diagnostic information for \u00b5Cache, Serial: 2042", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("\nSerial: 2042\nHardware: 5\nFirmware: 8\nBattery: 100%\n"));
        assertTrue(body, body.contains("\nSensor Alias: Bench\nLive Data Control: 4\nSensor Time: "));
        // The two records given to the sensor above appear as the entry count, and its
        // live-average setting of 4 as Live Data Control.
        assertTrue(body, body.contains("\nNumber of Entries Available: 2\n"));
    }
}
