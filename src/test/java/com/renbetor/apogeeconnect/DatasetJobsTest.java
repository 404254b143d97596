/*
 * Runs the jobs of a sensor's dataset screen end to end under Robolectric: charting, choosing and
 * deleting datasets, collecting logs from a simulated sensor, exporting CSV files through the
 * FileProvider, the dataset option screen and the view-data table. Most tests first save a sensor
 * and its records through DatabaseHandler with saveSensor and storeRecords or storeRows, which put
 * rows an hour apart from T0 and make the dataset active, and then open the screen from the main
 * list. The view helpers find chart fragments by their layout id pattern and read the values of a
 * chart's first series.
 */
package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.configuration.LogChartConfiguration;
import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.renbetor.apogeeconnect.device.LogCollectorService;
import com.renbetor.apogeeconnect.host.SimulatedSensor;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.axes.IAxis;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The dataset jobs of a sensor's screen, with the sensor's records stored the way the app stores
 * collected logs.
 */
public class DatasetJobsTest extends PhoneTest
{
    /**
     * The address that most tests save their sensor under and store records for.
     */
    private static final String SENSOR = "AA:BB:CC:DD:EE:04";
    /** 01/01/2024 10:00:00 GMT, in seconds; the records below are one hour apart from it. */
    private static final int T0 = 1704103200;

    @Test
    public void logChartsShowTheDatasetWithSpansInfoAndViewData()
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800, 1200);
        ViewDatasetActivity screen = openSensorScreen(startMain(), 0);

        assertEquals("Greenhouse", text(screen.findViewById(R.id.datasetButton)));
        // Chart 2 of the SQ_110 model is the PAR chart, which shows the stored values as they are;
        // chart 3 lies beyond the model's charts and is hidden.
        View par = chart(screen, 2);
        assertEquals("PAR", text(par.findViewById(R.id.chartTitleTextView)));
        assertEquals(Arrays.asList(400.0, 800.0, 1200.0), values(par));
        assertTrue(chartFragment(screen, 3).isHidden());

        par.findViewById(R.id.dayToggleButton).performClick();
        for (int id : new int[]{R.id.hourToggleButton, R.id.weekToggleButton, R.id.monthToggleButton}) {
            assertFalse(((ToggleButton) par.findViewById(id)).isChecked());
        }
        assertTrue(((ToggleButton) par.findViewById(R.id.dayToggleButton)).isChecked());
        IAxis time = surface(par).getXAxes().get(0);
        // The last record is at T0 + 7200 s, so in milliseconds the day view ends there and starts
        // 86 400 000 ms (24 h) earlier.
        double last = (T0 + 7200) * 1000.0;
        assertEquals(last - 86_400_000, time.getVisibleRange().getMinAsDouble(), 0);
        assertEquals(last, time.getVisibleRange().getMaxAsDouble(), 0);
        // Chart 0 has no hour toggle, and its "all" view must start at the first point of its
        // data.
        View dli = chart(screen, 0);
        assertEquals(View.GONE, dli.findViewById(R.id.hourToggleButton).getVisibility());
        dli.findViewById(R.id.allToggleButton).performClick();
        IAxis days = surface(dli).getXAxes().get(0);
        assertEquals(days.getDataRange().getMinAsDouble(), days.getVisibleRange().getMinAsDouble(), 0);

        par.findViewById(R.id.informationButton).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chart Info", shadowOf(info).getTitle().toString());
        assertEquals(app.getString(R.string.par_graph_info), shadowOf(info).getMessage().toString());

        par.findViewById(R.id.viewDataButton).performClick();
        ListView rows = follow(screen, ViewDataActivity.class).findViewById(R.id.viewDataRecyclerView);
        // Four rows: one header and the three records.
        assertEquals(4, rows.getCount());
        assertEquals("Time (mm/dd/yyyy hh:mm:ss), PPFD (" + app.getString(R.string.photon_flux_density_units) + ")",
                rows.getItemAtPosition(0));
        // Row 2 is the second record, an hour after T0, printed with four decimals.
        assertEquals("01/01/2024 11:00:00, 800.0000", rows.getItemAtPosition(2));
    }

    @Test
    public void collectLogsChecksNameAndRangeThenStartsTheCollectorInTheChosenZone()
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Spring", 100);
        ViewDatasetActivity screen = openSensorScreen(startMain(), 0);
        screen.findViewById(R.id.collectLogsButton).performClick();
        CollectLogsActivity collect = follow(screen, CollectLogsActivity.class);
        TextView error = collect.findViewById(R.id.errorMessageTextView);
        collect.findViewById(R.id.createNewRadioButton).performClick();

        // A new dataset first gets the existing name proposed, which collect refuses as not
        // unique; a blank name gets the same message.
        assertEquals("Spring", text(collect.findViewById(R.id.datasetNameEditText)));
        collect.findViewById(R.id.collectButton).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Dataset Name must be unique and must not be blank.", text(error));
        type(collect, R.id.datasetNameEditText, "");
        collect.findViewById(R.id.collectButton).performClick();
        assertEquals("Dataset Name must be unique and must not be blank.", text(error));

        type(collect, R.id.datasetNameEditText, "Autumn");
        Calendar today = Calendar.getInstance();
        // An end date in the previous year puts the end before the start.
        pickEndDate(collect, today.get(Calendar.YEAR) - 1, today);
        collect.findViewById(R.id.collectButton).performClick();
        assertEquals("Start Time must come before End Time.", text(error));

        // This year's end date makes the range valid; the chosen zone must be stored for the new
        // dataset, with a raw offset of 9 h = 32 400 000 ms.
        pickEndDate(collect, today.get(Calendar.YEAR), today);
        Spinner zones = collect.findViewById(R.id.timezoneSpinner);
        for (int i = 0; i < zones.getCount(); i++) {
            if ("Japan Standard Time".equals(zones.getItemAtPosition(i))) zones.setSelection(i);
        }
        idle(100);
        collect.findViewById(R.id.collectButton).performClick();
        assertTrue(collect.isFinishing());
        Intent collector = startedService(LogCollectorService.class);
        assertEquals("Autumn", collector.getStringExtra("EXTRA_DATA_FILE_NAME"));
        // The collector's extras carry a start time before the end time.
        assertTrue(collector.getLongExtra("extra_log_start_timestamp", 0) < collector.getLongExtra("extra_log_end_timestamp", 0));
        TimeZone zone = DeviceSdkManager.getInstance(app).getTimezone(device(SENSOR), "Autumn");
        assertEquals(9 * 3_600_000, zone.getRawOffset());
    }

    @Test
    public void collectLogsDownloadsTheSensorsRecordsIntoANewDataset() throws Exception
    {
        new DatabaseHandler(app).insertDevice(SENSOR, "Bench PAR");
        long now = System.currentTimeMillis() / 1000;
        // Three records an hour apart within the last four hours; the raw readings 4 000 000, 8
        // 000 000 and 12 000 000 are charted at the end as 400, 800 and 1200.
        SimulatedSensor sensor = SimulatedSensor.inRange(SENSOR).alias("Bench PAR").sensorId(4).lastTimestamp(now - 4 * 3600)
                .record(now - 3 * 3600, 4_000_000).record(now - 2 * 3600, 8_000_000).record(now - 3600, 12_000_000);
        MainActivity main = startMain();
        // Six seconds of idle time let the main screen connect to the saved sensor in range.
        idle(6000);
        assertTrue(sensor.isConnected());
        ViewDatasetActivity screen = openSensorScreen(main, 0);
        TextView progress = screen.findViewById(R.id.collectionProgressTextView);
        // Registered after the screen's receiver, so it sees what the screen shows after each step.
        List<String> progressShown = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (progress.getVisibility() == View.VISIBLE) progressShown.add(text(progress));
            }
        }, new IntentFilter(LogCollectorService.ACTION_LOG_COLLECTION_PROGRESS_CALLBACK));

        screen.findViewById(R.id.collectLogsButton).performClick();
        CollectLogsActivity collect = follow(screen, CollectLogsActivity.class);
        collect.findViewById(R.id.createNewRadioButton).performClick();
        type(collect, R.id.datasetNameEditText, "Run 1");
        collect.findViewById(R.id.collectButton).performClick();
        assertTrue(collect.isFinishing());
        // The end time given to the collector; after collection, the sensor's last timestamp must
        // equal it.
        long end = startedService(LogCollectorService.class).getLongExtra("extra_log_end_timestamp", 0);
        // The screen goes off while the sensor streams, so the collector disconnects it at the end.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);

        // The screen stays resumed, so once the finished broadcast makes Run 1 active, its idle
        // handler reloads the charts; the test polls until the label reads Run 1.
        waitFor(() -> text(screen.findViewById(R.id.datasetButton)).equals("Run 1"));
        assertFalse(sensor.isConnected());
        assertEquals(end, sensor.lastTimestamp());
        // Progress comes in quarters here, and only the first three texts shown are compared.
        assertEquals(Arrays.asList("Collecting logs: 25%", "Collecting logs: 50%", "Collecting logs: 75%"),
                progressShown.subList(0, 3));
        assertEquals(View.GONE, progress.getVisibility());
        // The dataset's file in the app's files directory is named by the address followed by the
        // dataset name, one line per record.
        assertEquals(3, Files.readAllLines(new File(app.getFilesDir(), SENSOR + "Run 1").toPath()).size());
        assertEquals(Arrays.asList(400.0, 800.0, 1200.0), values(chart(screen, 2)));
    }

    @Test
    public void chooseTheActiveDatasetAndDeleteOne()
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Spring", 100, 200);
        storeRecords(SENSOR, "Summer", 900, 1800);
        ViewDatasetActivity screen = openSensorScreen(startMain(), 0);
        // Summer was stored last, so storeRows left it active.
        assertEquals("Summer", text(screen.findViewById(R.id.datasetButton)));

        screen.findViewById(R.id.datasetButton).performClick();
        AlertDialog datasets = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is Spring, which the screen shows once the selection is made.
        shadowOf(datasets).clickOnItem(0);
        press(datasets, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Spring", text(screen.findViewById(R.id.datasetButton)));
        assertEquals(Arrays.asList(100.0, 200.0), values(chart(screen, 2)));

        screen.findViewById(R.id.datasetButton).performClick();
        // Delete acts on the preselected item, the active Spring, and the second press confirms
        // it; Summer then becomes active as the only dataset left.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList("Summer"), new DatabaseHandler(app).getDatasetNames(SENSOR));
        // Deleting the dataset also removes its file.
        assertFalse(new File(app.getFilesDir(), SENSOR + "Spring").exists());
        assertEquals("Summer", text(screen.findViewById(R.id.datasetButton)));
        assertEquals(Arrays.asList(900.0, 1800.0), values(chart(screen, 2)));
    }

    @Test
    public void exportSendsTheDatasetAsCsvThroughTheFileProvider() throws Exception
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800, 1200);
        ExportDataActivity export = openExport();
        export.findViewById(R.id.exportButton).performClick();

        List<String> lines = sharedCsv(export);
        // One header line and the three records.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("Time (mm/dd/yyyy hh:mm:ss), PPFD ("));
        assertEquals(Arrays.asList("01/01/2024 10:00:00, 400.0000", "01/01/2024 11:00:00, 800.0000",
                "01/01/2024 12:00:00, 1200.0000"), lines.subList(1, 4));
        // The last export time is the newest exported record's time in ms: (T0 + 7200) × 1000.
        assertEquals((T0 + 7200) * 1000L, DeviceSdkManager.getInstance(app).getLastTimeExported(device(SENSOR), "Greenhouse"));
    }

    @Test
    public void exportThatCannotWriteItsFileKeepsTheLastExportTime()
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800);
        ExportDataActivity export = openExport();
        // A folder already bears the export file's name, so the file cannot be written.
        assertTrue(new File(export.getExternalCacheDir(), "Greenhouse-exported-data.csv").mkdirs());
        export.findViewById(R.id.exportButton).performClick();

        // A failed write leaves the last export time at 0.
        assertEquals(0, DeviceSdkManager.getInstance(app).getLastTimeExported(device(SENSOR), "Greenhouse"));
    }

    @Test
    public void exportOfACustomRangeWritesOnlyTheRowsInIt() throws Exception
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800, 1200);
        ExportDataActivity export = openExport();

        export.findViewById(R.id.customRangeRadioButton).performClick();
        export.findViewById(R.id.startTimeEditText).performClick();
        // The start time is set from T0 + 1 h in the device's zone, taking only its hour and
        // minute, so the export must begin at the second record.
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis((T0 + 3600) * 1000L);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(second.get(Calendar.HOUR_OF_DAY), second.get(Calendar.MINUTE));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        export.findViewById(R.id.exportButton).performClick();

        List<String> lines = sharedCsv(export);
        assertEquals(Arrays.asList("01/01/2024 11:00:00, 800.0000", "01/01/2024 12:00:00, 1200.0000"),
                lines.subList(1, lines.size()));
    }

    @Test
    public void exportSinceTheLastExportWritesOnlyTheNewerRows() throws Exception
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800, 1200);
        ExportDataActivity export = openExport();
        export.findViewById(R.id.exportButton).performClick();
        sharedCsv(export);

        // A fourth record at T0 + 3 h is added after the first export, so "since last" must write
        // only that record.
        new DatabaseHandler(app).dataLogIndicationCallback("Greenhouse", T0 + 3 * 3600, new double[]{1600}, device(SENSOR));
        idle(100);
        // A new export screen, opened after the new record was stored.
        export = openExport();
        export.findViewById(R.id.sinceLastRadioButton).performClick();
        export.findViewById(R.id.exportButton).performClick();

        List<String> lines = sharedCsv(export);
        assertEquals(Arrays.asList("01/01/2024 13:00:00, 1600.0000"), lines.subList(1, lines.size()));
    }

    @Test
    public void exportHeaderNamesTheLoggedColumns() throws Exception
    {
        // S2_131 logs two columns, red and far-red, so each stored row has two values.
        saveSensor(SENSOR, "Far red", DeviceUtils.SENSOR_ID.S2_131);
        storeRows(SENSOR, "Canopy", new double[]{100, 50}, new double[]{200, 50});
        ExportDataActivity export = openExport();
        export.findViewById(R.id.exportButton).performClick();

        List<String> lines = sharedCsv(export);
        // Each unit in parentheses is matched as any text without a comma.
        assertTrue(lines.get(0), lines.get(0).matches("Time \\(mm/dd/yyyy hh:mm:ss\\), Red \\([^,]*\\), Far-Red \\([^,]*\\)"));
        // Values print with four decimals, each separated by a comma and a space.
        assertEquals("01/01/2024 10:00:00, 100.0000, 50.0000", lines.get(1));
    }

    @Test
    public void datasetOptionsRemoveRowsOutsideTheBoundsAndChangeTheZone() throws Exception
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        // The values 5, 50 and 500 lie below, inside and above the bounds used later.
        storeRecords(SENSOR, "Greenhouse", 5, 50, 500);
        ActivityController<ViewDatasetActivity> screen = openSensorScreenController(startMain());
        screen.get().findViewById(R.id.datasetOptionsButton).performClick();
        // The count of ScreenOffReceivers before the options screen opens, compared after a leave
        // and return and again after the screen is destroyed.
        int screenOffReceivers = screenOffReceivers();
        ActivityController<AdvancedDatasetOptionsActivity> shown = Robolectric.buildActivity(
                AdvancedDatasetOptionsActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        AdvancedDatasetOptionsActivity options = shown.get();
        TextView message = options.findViewById(R.id.resultMessageTextView);

        // An above bound of 10 with a below bound of 100 leaves no valid range, and the
        // invalid-fields message is shown.
        type(options, R.id.above_edit_text, "10");
        type(options, R.id.below_edit_text, "100");
        options.findViewById(R.id.remove_outliers_button).performClick();
        assertEquals(app.getString(R.string.invalid_outlier_fields_message), text(message));

        // Removing values above 100 and below 10 keeps only 50, the record at T0 + 1 h.
        type(options, R.id.above_edit_text, "100");
        type(options, R.id.below_edit_text, "10");
        options.findViewById(R.id.remove_outliers_button).performClick();
        // The test polls for the message instead of expecting it to be set at once.
        waitFor(() -> text(message).equals("Outliers removed from Greenhouse."));
        assertEquals(Collections.singletonList("01/01/2024 11:00:00, 50.0000"),
                Files.readAllLines(new File(app.getFilesDir(), SENSOR + "Greenhouse").toPath()));

        Spinner zones = options.findViewById(R.id.timezone_spinner);
        for (int i = 0; i < zones.getCount(); i++) {
            if ("Japan Standard Time".equals(zones.getItemAtPosition(i))) zones.setSelection(i);
        }
        idle(100);
        options.findViewById(R.id.change_timezone_button).performClick();
        assertEquals("Timezone updated for Greenhouse.", text(message));
        TimeZone zone = DeviceSdkManager.getInstance(app).getTimezone(device(SENSOR), "Greenhouse");
        assertEquals(9 * 3_600_000, zone.getRawOffset());

        // Leaving the app and coming back keeps one screen-off receiver, which goes with the screen.
        shown.pause().stop().restart().resume();
        assertEquals(screenOffReceivers + 1, screenOffReceivers());
        options.findViewById(R.id.doneButton).performClick();
        assertTrue(options.isFinishing());
        shown.pause().stop().destroy();
        // Destroying the options screen removes its receiver, which brings the count back to where
        // it started.
        assertEquals(screenOffReceivers, screenOffReceivers());
        // Resuming the sensor screen reloads the dataset, which now holds only 50.
        screen.pause().resume();
        assertEquals(Collections.singletonList(50.0), values(chart(screen.get(), 2)));
    }

    @Test
    public void viewDataListsSharesAndDeletesRowsOnALongPress() throws Exception
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800, 1200);
        ViewDatasetActivity screen = openSensorScreen(startMain(), 0);
        chart(screen, 2).findViewById(R.id.viewDataButton).performClick();
        ActivityController<ViewDataActivity> shown = Robolectric.buildActivity(ViewDataActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        ViewDataActivity table = shown.get();
        ListView rows = table.findViewById(R.id.viewDataRecyclerView);
        // Position 0 is the header, so position 1 is the first record.
        assertEquals("01/01/2024 10:00:00, 400.0000", rows.getItemAtPosition(1));

        table.findViewById(R.id.exportDataButton).performClick();
        List<String> csv = sharedCsv(table);
        assertEquals(4, csv.size());
        assertEquals("01/01/2024 12:00:00, 1200.0000", csv.get(3));

        // Layout makes the ListView create its child rows, so one can be long-pressed.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.getChildAt(1).performLongClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button deletes the long-pressed row: afterwards the list has three items
        // and 800 has moved up to position 1.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(3, rows.getCount());
        assertEquals("01/01/2024 11:00:00, 800.0000", rows.getItemAtPosition(1));

        // The phone turns while the chooser is open; the shared file still goes ten minutes later.
        File shared = new File(table.getExternalCacheDir(), "exportedData.csv");
        // recreate() replaces the activity, and the cancelled result goes to the new instance.
        shown.recreate();
        shadowOf(shown.get()).callOnActivityResult(Utils.REQUEST_EXPORT_DATA, android.app.Activity.RESULT_CANCELED, null);
        // 600 000 ms are the ten minutes after which the shared file must be gone.
        idle(600_000);
        assertFalse(shared.exists());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void dailyChartsCountTheLastRecordOfTheDataset()
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        // Three readings of 2 at T0, T0 + 1 h and T0 + 2 h; the span up to the last record gives
        // two hours.
        storeRecords(SENSOR, "Greenhouse", 2, 2, 2);
        ViewDatasetActivity screen = openSensorScreen(startMain(), 0);

        // Two hours at 2 µmol m⁻² s⁻¹ are 0.0144 mol m⁻², and light from 10:00 to 12:00 is 2 h, as
        // 2 is above the default dark threshold "0.5", which is 0.5 with decimal commas too.
        assertEquals(0.0144, values(chart(screen, 0)).get(0), 1e-9);
        // Chart 1 counts hours of light: 2.0 for the two hours.
        assertEquals(2.0, values(chart(screen, 1)).get(0), 1e-9);
    }

    @Test
    public void leavingTheSensorScreenAtOnceLeavesNoChartZoomBehind()
    {
        saveSensor(SENSOR, "Bench PAR", DeviceUtils.SENSOR_ID.SQ_110);
        storeRecords(SENSOR, "Greenhouse", 400, 800, 1200);
        MainActivity main = startMain();
        ActivityController<ViewDatasetActivity> screen = openSensorScreenController(main);

        // Leaves the sensor screen at once after setup; after a second of idle time, the main
        // screen must still list the sensor.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        idle(1000);
        assertEquals("Bench PAR", text(mainRow(main, 0).findViewById(R.id.sensorAlias)));
    }

    @Test
    public void ratioChartsDivideAsTheirLegendsRead()
    {
        // SP_700 charts albedo as the second value over the first: 200 / 800 = 0.25.
        saveSensor(SENSOR, "Albedo meter", DeviceUtils.SENSOR_ID.SP_700);
        storeRows(SENSOR, "Field", new double[]{800, 200});
        String redFarRed = "AA:BB:CC:DD:EE:05";
        saveSensor(redFarRed, "Red meter", DeviceUtils.SENSOR_ID.S2_131);
        // S2_131 charts red over far-red: 600 / 200 = 3.0.
        storeRows(redFarRed, "Field", new double[]{600, 200});
        MainActivity main = startMain();

        ViewDatasetActivity albedo = openSensorScreen(main, 0);
        assertEquals("Albedo meter", albedo.getTitle().toString());
        assertEquals("Albedo", text(chart(albedo, 1).findViewById(R.id.chartTitleTextView)));
        assertEquals(Collections.singletonList(0.25), values(chart(albedo, 1)));

        ViewDatasetActivity red = openSensorScreen(main, 1);
        assertEquals("Red/Far-Red Ratio", text(chart(red, 1).findViewById(R.id.chartTitleTextView)));
        assertEquals(Collections.singletonList(3.0), values(chart(red, 1)));

        // No model charts PAR/far-red yet, so its configuration is run on a PAR 1000, far-red 100 row.
        DatasetUtils.LogDataPoint row = new DatasetUtils.LogDataPoint();
        row.timestamp = new Date(T0 * 1000L);
        row.measurements = new double[]{1000, 100};
        // The meta info is built from plain values instead of from a stored dataset; 1000 / 100
        // gives the expected 10.0.
        List<DatasetUtils.LogDataPoint> ratio = LogChartConfiguration.parFarRatio.dataCalculator.calculate(
                Collections.singletonList(row), new DataCalculatorMetaInfo(0.5, TimeZone.getTimeZone("GMT"), 1.35));
        assertEquals(10.0, ratio.get(0).measurements[0], 1e-9);
    }

    // --- the sensor's stored state, as the app keeps it ---

    private void saveSensor(String address, String alias, DeviceUtils.SENSOR_ID model)
    {
        // Saves the sensor's alias and then its model.
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(address, alias);
        db.updateSensorID(address, model);
    }

    /** Stores one record per value (or row of values), an hour apart from T0, and makes the dataset the active one. */
    private void storeRecords(String address, String dataset, double... values)
    {
        // Each value becomes a one-column row: (400, 800) gives {400} and {800}.
        double[][] rows = new double[values.length][];
        for (int i = 0; i < values.length; i++) rows[i] = new double[]{values[i]};
        storeRows(address, dataset, rows);
    }

    private void storeRows(String address, String dataset, double[]... rows)
    {
        DatabaseHandler db = new DatabaseHandler(app);
        for (int i = 0; i < rows.length; i++) {
            // Row i is stamped T0 + 3600·i seconds.
            db.dataLogIndicationCallback(dataset, T0 + 3600 * i, rows[i], device(address));
        }
        // Idling lets the queued record writes finish before the active dataset is set.
        idle(100);
        // The dataset stored last is the one left active.
        db.updateActiveDatasetName(address, dataset);
    }

    private static BluetoothDevice device(String address)
    {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    // --- what the screens show ---

    /** Taps the first main-list row and keeps the screen's controller, so the test can leave and return to it. */
    private static ActivityController<ViewDatasetActivity> openSensorScreenController(MainActivity main)
    {
        // Only the first row of the main list is opened here.
        mainRow(main, 0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewDatasetActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen has loaded its dataset when it is
        // returned.
        return Robolectric.buildActivity(ViewDatasetActivity.class, next).setup();
    }

    private static androidx.fragment.app.Fragment chartFragment(ViewDatasetActivity screen, int i)
    {
        // Looks up log_graph_fragment_i by name, the same ids ViewDatasetActivity collects into
        // its chart list.
        int id = screen.getResources().getIdentifier("log_graph_fragment_" + i, "id", screen.getPackageName());
        return screen.getSupportFragmentManager().findFragmentById(id);
    }

    private static View chart(ViewDatasetActivity screen, int i)
    {
        return chartFragment(screen, i).getView();
    }

    private static SciChartSurface surface(View chart)
    {
        return chart.findViewById(R.id.chart);
    }

    @SuppressWarnings("unchecked")
    private static List<Double> values(View chart)
    {
        // The y values of the first series on the chart's surface.
        return (List<Double>) surface(chart).getRenderableSeries().get(0).getDataSeries().getYValues();
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private static void type(android.app.Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Main list → the sensor's screen → Export. */
    private ExportDataActivity openExport()
    {
        ViewDatasetActivity screen = openSensorScreen(startMain(), 0);
        screen.findViewById(R.id.exportButton).performClick();
        return follow(screen, ExportDataActivity.class);
    }

    /** The lines of the CSV file that the activity sent with ACTION_SEND, read through its content URI. */
    private List<String> sharedCsv(android.app.Activity activity) throws Exception
    {
        // The export starts a chooser for a result; its EXTRA_INTENT holds the ACTION_SEND intent
        // that carries the file URI.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renbetor.apogeeconnect.my.package.name.provider", uri.getAuthority());
        // The URI's last path segment is the file's name in the external cache directory, and the
        // file is read from there.
        return Files.readAllLines(new File(activity.getExternalCacheDir(), uri.getLastPathSegment()).toPath());
    }

    private int screenOffReceivers()
    {
        int count = 0;
        // Counts the registered receivers that are ScreenOffReceivers.
        for (org.robolectric.shadows.ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.getBroadcastReceiver() instanceof ScreenOffReceiver) count++;
        }
        return count;
    }

    private Intent startedService(Class<?> service)
    {
        // Takes started services off the queue until one matches; the ones it skips are taken off
        // for good.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent().getClassName().equals(service.getName())) return started;
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    private static void pickEndDate(android.app.Activity activity, int year, Calendar monthAndDay)
    {
        activity.findViewById(R.id.endDateEditText).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // Keeps the given month and day and changes only the year.
        picker.updateDate(year, monthAndDay.get(Calendar.MONTH), monthAndDay.get(Calendar.DAY_OF_MONTH));
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Idles so that the click's effects have run before the test goes on.
        idle(100);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 1500 rounds of a 10 ms real sleep plus 10 ms of looper time, about 15 s, before
        // the condition is asserted.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
