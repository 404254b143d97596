/*
 * Drives the main screen against simulated sensors in range and checks what connects, what each
 * row shows, and how long-press options, finishing, screen-off and low battery act on the sensors.
 * Each test saves sensors through DatabaseHandler, puts SimulatedSensor instances in range, starts
 * the main screen, then advances the main looper by fixed amounts so scanning and connecting
 * settle before it asserts. Rows come from mainRow, which lays the list out again on every call.
 * The private helpers read the nested live-value lists, press buttons of the latest dialog and
 * drain the queue of started services.
 */
package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.device.LogCollectorService;
import com.renbetor.apogeeconnect.host.SimulatedSensor;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SensorConnectionTest extends PhoneTest
{
    /**
     * Two saved sensors differ only in their last byte. A always goes in first, so where both are
     * saved, the tests expect A in row 0 and B in row 1.
     */
    private static final String A = "C4:7F:51:00:00:01";
    private static final String B = "C4:7F:51:00:00:02";

    private static String text(View row, int id)
    {
        // The view with the given id must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The text a row's live-values list shows at the given position. */
    private static String liveValue(View row, int position)
    {
        RecyclerView list = row.findViewById(R.id.liveReadingRecyclerView);
        // Binds a fresh holder straight from the adapter, so the value at a position can be read
        // whether or not the nested list has laid out a child for it. View type 0 is passed for
        // every position.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.measurementTextView)).getText().toString();
    }

    private static void clickDialogButton(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the work posted by the click run before the caller goes on.
        idle(100);
    }

    @Test
    public void savedSensorInRangeIsConnectedAndItsRowFollowsIt()
    {
        new DatabaseHandler(app).insertDevice(A, "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange(A).serial("2042").alias("Bench").logging(true)
                .record(1_700_000_000L, 100).record(1_700_000_060L, 200).live(12345);
        MainActivity main = startMain();
        // Six seconds of looper time for the main screen to find and connect the saved sensor.
        // Every test here waits this long before its first check.
        idle(6000);

        assertTrue(sensor.isConnected());
        View row = mainRow(main, 0);
        assertEquals("Bench", text(row, R.id.sensorAlias));
        assertEquals(com.renbetor.apogeeconnect.device.DeviceUtils.SENSOR_ID.SQ_500.getType(), text(row, R.id.sensorTypeTextView));
        assertEquals(main.getString(R.string.show_connected_text), text(row, R.id.connectedLabel));
        assertEquals(main.getString(R.string.show_logging_text), text(row, R.id.loggingLabel));
        // The two records given to the sensor above show up as the uncollected count.
        assertEquals("Uncollected Logs: 2", text(row, R.id.currentUpdateTextView));
        // Position 0 of the live list shows the raw live value; the test expects 12345 to read as
        // "1.2" and, below, 20000 as "2.0".
        assertEquals("1.2", liveValue(row, 0));

        sensor.live(20000);
        idle(2000);
        assertEquals("2.0", liveValue(mainRow(main, 0), 0));

        // The serial read from the sensor shows once the list is rebuilt, when the screen shows again.
        leaveMain();
        backToMain();
        assertEquals(main.getString(R.string.serial_table_cell, "2042"), text(mainRow(main, 0), R.id.serialNumberLabel));
    }

    @Test
    public void theServiceRunsWhereReceiversMustSayWhetherTheyAreExported()
    {
        // Android 14 refuses a receiver registered without an export flag by an app targeting 34.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The property is JVM-wide. It is set before the main screen starts so the receivers
        // registered then are checked, and it is cleared in finally so later tests run without the
        // check.
        try {
            new DatabaseHandler(app).insertDevice(A, "Bench");
            SimulatedSensor sensor = SimulatedSensor.inRange(A);
            startMain();
            idle(6000);
            assertTrue(sensor.isConnected());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void eachRowShowsItsOwnSensorsValuesAndLogRequests()
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(A, "Left");
        db.insertDevice(B, "Right");
        db.setAlphaValue(A, 1.0);
        db.setAlphaValue(B, 2.0);
        db.updateAutoDump(A, true);
        db.updateAutoDump(B, true);
        // Two NDVI sensors whose index depends on each sensor's own alpha: 1 gives 0.67, 2 gives 0.82.
        SimulatedSensor.inRange(A).sensorId(13).live(1000, 5000).record(1_700_000_000L, 1, 2);
        SimulatedSensor.inRange(B).sensorId(13).live(1000, 5000).record(1_700_000_000L, 1, 2);
        MainActivity main = startMain();
        idle(6000);

        // Position 2 of each row's live list is where the NDVI index is expected.
        assertEquals("0.67", liveValue(mainRow(main, 0), 2));
        assertEquals("0.82", liveValue(mainRow(main, 1), 2));
        // Both sensors have auto-dump on and a record each, so a collection is requested for each.
        // The request is made again when the screen shows again, as the second check expects.
        assertEquals(Set.of(A, B), logRequests(main));

        leaveMain();
        backToMain();
        assertEquals(Set.of(A, B), logRequests(main));
    }

    /** The sensors that the log collector was asked to collect from since the last call. */
    private static Set<String> logRequests(MainActivity main)
    {
        // getNextStartedService pops each intent it returns, so the loop empties the queue. A
        // later call sees only services started after this one. Other services are skipped, and
        // the Set merges repeated requests for one sensor.
        Set<String> addresses = new HashSet<>();
        for (Intent started; (started = shadowOf(main).getNextStartedService()) != null; ) {
            if (LogCollectorService.class.getName().equals(started.getComponent().getClassName())) {
                addresses.add(((BluetoothDevice) started.getParcelableExtra("EXTRA_DEVICE")).getAddress());
            }
        }
        return addresses;
    }

    @Test
    public void sensorOptionsDisconnectConnectAndRefresh()
    {
        new DatabaseHandler(app).insertDevice(A, "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange(A);
        MainActivity main = startMain();
        idle(6000);

        // A long press opens the sensor's options dialog; its positive button disconnects a
        // connected sensor and connects a disconnected one.
        mainRow(main, 0).performLongClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idle(3000);
        assertFalse("stays disconnected while the scan runs", sensor.isConnected());

        mainRow(main, 0).performLongClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        assertTrue(sensor.isConnected());

        mainRow(main, 0).performLongClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The sensor is disconnected again, then the refresh menu item is expected to reconnect it
        // within two seconds.
        shadowOf(main).clickMenuItem(R.id.refresh_sensors);
        idle(2000);
        assertTrue(sensor.isConnected());
    }

    @Test
    public void sensorOptionsActOnTheChosenSensorWhileTheScanConnectsAnother()
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(A, "Left");
        db.insertDevice(B, "Right");
        SimulatedSensor left = SimulatedSensor.inRange(A);
        MainActivity main = startMain();
        idle(6000);

        mainRow(main, 0).performLongClick();
        // B comes into range while A's options dialog is open, and the scan has three seconds to
        // connect it. The positive button must still act on A, the sensor whose row was pressed.
        SimulatedSensor right = SimulatedSensor.inRange(B);
        idle(3000);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        assertFalse(left.isConnected());
        assertTrue(right.isConnected());
    }

    @Test
    public void forgetRemovesTheSensorAndItsDatasets() throws Exception
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(A, "Bench");
        db.updateActiveDatasetName(A, "june");
        // The dataset file is named by the address followed by the active dataset name. Forgetting
        // the sensor must delete it.
        File dataset = new File(app.getFilesDir(), A + "june");
        assertTrue(dataset.createNewFile());
        SimulatedSensor.inRange(A);
        MainActivity main = startMain();
        idle(6000);

        mainRow(main, 0).performLongClick();
        // The negative button in the options dialog, then the negative button of the dialog it
        // opens. Together they forget the sensor.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(db.getSavedDevices().isEmpty());
        assertFalse(dataset.exists());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.sensorRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void lowBatteryShowsTheWarning()
    {
        new DatabaseHandler(app).insertDevice(A, "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange(A).alias("Bench").battery(90);
        startMain();
        idle(6000);

        sensor.battery(15);
        idle(100);
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertEquals(app.getString(R.string.battery_warning_low, "Bench"), shadowOf(warning).getMessage().toString());
    }

    @Test
    public void finishingWithSensorsConnectedLeavesANotificationThatDisconnects() throws Exception
    {
        new DatabaseHandler(app).insertDevice(A, "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange(A);
        MainActivity main = startMain();
        idle(6000);

        main.finish();
        // The screen finishes and stops but is not destroyed, so the sensor stays connected. The
        // notification is found by the sensor's address as its tag and by id 502.
        mainScreen.pause().stop();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification stillConnected = shadowOf(notifications).getNotification(A, 502);
        assertNotNull(stillConnected);

        // The notification's first action disconnects the sensor and removes the notification.
        stillConnected.actions[0].actionIntent.send();
        idle(3000);
        assertFalse(sensor.isConnected());
        assertNull(shadowOf(notifications).getNotification(A, 502));
    }

    @Test
    public void closingTheMainScreenDisconnectsItsSensors()
    {
        new DatabaseHandler(app).insertDevice(A, "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange(A);
        MainActivity main = startMain();
        idle(6000);

        main.finish();
        // Unlike the test above, the screen is destroyed here, and that alone must disconnect the
        // sensor.
        mainScreen.pause().stop().destroy();
        idle(3000);
        assertFalse(sensor.isConnected());
    }

    @Test
    public void screenOffDisconnectsConnectedSensors()
    {
        new DatabaseHandler(app).insertDevice(A, "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange(A);
        startMain();
        idle(6000);

        leaveMain();
        // The screen-off broadcast is sent while another screen covers the main screen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertFalse(sensor.isConnected());

        backToMain();
        idle(3000);
        assertTrue(sensor.isConnected());

        // A sensor that has just connected, before its services are discovered, goes down too.
        leaveMain();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        backToMain();
        while (!sensor.isConnected()) idle(10);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertFalse(sensor.isConnected());
    }
}
