/*
 * Drives the add-sensor flow against a simulated sensor under Robolectric. The menu opens the
 * search screen; the list of found sensors is laid out and its row tapped; and the setup screen
 * then takes a model, an alias and a coefficient. Each helper builds on the one before it, so a
 * test first puts a sensor in range and then searches. The tests check what ends up in the sensor
 * and in DatabaseHandler, the toasts shown when setup is refused, retries after a connection
 * drops, and that the search goes on after the screen is left or Bluetooth is switched back on.
 */
package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.host.SimulatedSensor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AddSensorTest extends PhoneTest
{
    /**
     * One address shared by every test; each test makes its own simulated sensor at it.
     */
    private static final String ADDRESS = "C4:7F:51:00:00:07";

    /** Menu Add: the search screen, over the main screen. */
    private SearchingActivity search()
    {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.add);
        SearchingActivity search = follow(main, SearchingActivity.class);
        leaveMain();
        return search;
    }

    /** What the search lists after a while. */
    private static RecyclerView found(SearchingActivity search)
    {
        // 1500 ms of idle time lets the scan report the advertising sensor before the list is
        // read.
        idle(1500);
        RecyclerView found = search.findViewById(R.id.searchingListView);
        // Measuring and laying out the RecyclerView at 1080 by 1920 makes it create child views,
        // so getChildAt(0) returns a row.
        found.measure(0, 0);
        found.layout(0, 0, 1080, 1920);
        return found;
    }

    /** The search lists the advertising sensor, a tap connects it and opens its setup. */
    private SensorSetupActivity searchAndPick(SimulatedSensor sensor)
    {
        SearchingActivity search = search();
        RecyclerView found = found(search);
        // The row shows the advertised name, which checks that the sensor is the first row.
        assertEquals("SQ-500", ((TextView) found.getChildAt(0).findViewById(R.id.recordedDataPoint)).getText().toString());
        found.getChildAt(0).performClick();
        idle(1000);
        assertTrue(sensor.isConnected());
        SensorSetupActivity setup = follow(search, SensorSetupActivity.class);
        idle(500);
        return setup;
    }

    /** Opens the model chooser and picks the model of that name. */
    private static void chooseModel(SensorSetupActivity setup, String name)
    {
        setup.findViewById(R.id.chooseModel).performClick();
        idle(100);
        GridView models = (GridView) setup.getSupportFragmentManager().findFragmentByTag("CHOOSE_MODEL_FRAGMENT").getView();
        int position = 0;
        // Steps through adapter positions until a model text matches; a name not in the chooser
        // runs past the adapter's end, so callers pass only listed models.
        while (!name.equals(((TextView) models.getAdapter().getView(position, null, models).findViewById(R.id.modelText)).getText())) {
            position++;
        }
        models.getAdapter().getView(position, null, models).performClick();
        idle(100);
    }

    @Test
    public void addSensorChoosesModelAndSavesAliasAndCoefficients()
    {
        // The sensor starts at model id 0, so the id checked after saving must come from the model
        // chosen in setup.
        SimulatedSensor sensor = SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500").sensorId(0);
        SensorSetupActivity setup = searchAndPick(sensor);

        chooseModel(setup, "SQ-500");
        ((EditText) setup.findViewById(R.id.setupAliasEditText)).setText("Bench");
        ((EditText) setup.findViewById(R.id.mc0EditText)).setText("1.25");
        setup.findViewById(R.id.setupAddButton).performClick();
        idle(500);

        assertTrue(setup.isFinishing());
        // Choosing SQ-500 and adding writes model id 6 to the sensor.
        assertEquals(6, sensor.sensorId());
        assertEquals("Bench", sensor.alias());
        // The "1.25" typed into the first coefficient field reaches the sensor as the float 1.25,
        // compared with zero tolerance.
        assertEquals(1.25f, sensor.coefficients()[0], 0);
        assertEquals("Bench", new DatabaseHandler(app).getSavedDevices().get(0).getDeviceName());
        MainActivity main = backToMain();
        assertEquals("Bench", ((TextView) mainRow(main, 0).findViewById(R.id.sensorAlias)).getText().toString());
    }

    @Test
    public void emptyAliasIsRefusedAndNothingSaved()
    {
        // The sensor's own alias is empty too, so setup has no alias to fill in.
        SimulatedSensor sensor = SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500").alias("");
        SensorSetupActivity setup = searchAndPick(sensor);

        ((EditText) setup.findViewById(R.id.setupAliasEditText)).setText("");
        setup.findViewById(R.id.setupAddButton).performClick();

        assertEquals("Alias cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        assertTrue(new DatabaseHandler(app).getSavedDevices().isEmpty());
        // assertArrayEquals with null expects that nothing was ever written to the alias
        // characteristic.
        assertArrayEquals(null, sensor.written(com.renbetor.apogeeconnect.device.DeviceUtils.ALIAS_CHARACTERISTIC));
    }

    @Test
    public void saveIsRefusedUntilTheSensorsModelIsRead()
    {
        SimulatedSensor sensor = SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500");
        SearchingActivity search = search();
        found(search).getChildAt(0).performClick();
        idle(1000);
        // The sensor leaves range as its setup opens, so the read of its model never answers.
        sensor.outOfRange();
        SensorSetupActivity setup = follow(search, SensorSetupActivity.class);

        ((EditText) setup.findViewById(R.id.setupAliasEditText)).setText("Bench");
        setup.findViewById(R.id.setupAddButton).performClick();
        // The sensor's model was never read, so the add is refused with this toast even though an
        // alias is typed.
        assertEquals("You must choose a sensor", ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());
        assertTrue(new DatabaseHandler(app).getSavedDevices().isEmpty());
    }

    @Test
    public void aSensorThatDropsIsTriedAgainUntilItCannotBePaired()
    {
        SimulatedSensor sensor = SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500");
        SearchingActivity search = search();
        found(search).getChildAt(0).performClick();
        idle(100);
        assertTrue(sensor.isConnected());

        sensor.outOfRange();
        // 65 seconds of idle time let the connection retries run out before the failure toast is
        // checked.
        idle(65000);
        assertEquals("Device could not be paired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelLeavesTheSensorsModelAsItWas()
    {
        // The sensor starts at model id 4, different from SQ-500's 6, so a cancel after choosing
        // SQ-500 must leave 4.
        SimulatedSensor sensor = SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500").sensorId(4);
        SensorSetupActivity setup = searchAndPick(sensor);

        chooseModel(setup, "SQ-500");
        setup.findViewById(R.id.cancelSetupButton).performClick();
        idle(500);
        assertTrue(setup.isFinishing());
        assertEquals(4, sensor.sensorId());
    }

    @Test
    public void searchGoesOnAfterLeavingAndOnceBluetoothIsSwitchedBackOn()
    {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.add);
        // The search screen is built as a controller from the started intent, so the test can stop
        // it and restart it.
        ActivityController<SearchingActivity> screen = Robolectric.buildActivity(SearchingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        leaveMain();
        idle(1000);
        screen.pause().stop();

        // Bluetooth is off when the screen resumes, and the sensor comes into range only while the
        // search is stopped.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500");
        screen.restart().resume();
        idle(100);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Reports that the user accepted the enable request; after that, the search must list the
        // one sensor in range.
        shadowOf(screen.get()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        assertEquals(1, found(screen.get()).getAdapter().getItemCount());
    }

    @Test
    public void searchListsTheSensorBesideDevicesWithoutManufacturerData()
    {
        SimulatedSensor.inRange(ADDRESS).advertisedName("SQ-500");
        SearchingActivity search = search();

        // A phone nearby advertises its flags and name only.
        ScanRecord phone = ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06, 6, 0x09, 'P', 'h', 'o', 'n', 'e'});
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5E:11:22:33:44:55"), phone, -70, System.nanoTime());
        // Feeds the phone's result to every registered scan callback, the way a scan reports a
        // nearby device.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        RecyclerView found = found(search);
        // The phone's result does not add a row, so only the sensor is listed.
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("SQ-500", ((TextView) found.getChildAt(0).findViewById(R.id.recordedDataPoint)).getText().toString());
    }
}
