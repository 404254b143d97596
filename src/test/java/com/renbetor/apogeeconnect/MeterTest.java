package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.scichart.charting.visuals.SciChartSurface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

public class MeterTest extends PhoneTest
{
    private static final String RED_FAR_RED = "AA:BB:CC:DD:EE:05";
    private static final String QUANTUM = "AA:BB:CC:DD:EE:06";

    private static ActivityController<MeterActivity> openMeter(ViewDatasetActivity sensorScreen)
    {
        sensorScreen.findViewById(R.id.meterButton).performClick();
        Intent next = shadowOf(sensorScreen).getNextStartedActivity();
        assertEquals(MeterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MeterActivity.class, next).setup();
    }

    private static List<String> rows(RecyclerView table)
    {
        table.measure(0, 0);
        table.layout(0, 0, 1080, 1920);
        String[] rows = new String[table.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView) table.getChildAt(i).findViewById(R.id.recordedDataPoint)).getText().toString();
        }
        return Arrays.asList(rows);
    }

    @Test
    public void manualCollectionRecordsViewsClearsAndKeepsTablePerSensor()
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(RED_FAR_RED, "Far red");
        db.updateSensorID(RED_FAR_RED, DeviceUtils.SENSOR_ID.S2_131);
        db.insertDevice(QUANTUM, "Quantum");
        MainActivity main = startMain();
        ViewDatasetActivity sensorScreen = openSensorScreen(main, 0);
        ActivityController<MeterActivity> meter = openMeter(sensorScreen);

        // With no live reading the row holds the time and the calculator's zeros.
        meter.get().findViewById(R.id.meterRecordDataButton).performClick();
        List<String> recorded = rows(meter.get().findViewById(R.id.recordedDataRecylerView));
        assertEquals(1, recorded.size());
        assertTrue(recorded.get(0), recorded.get(0).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d(; 0\\.0000){4}"));

        meter.get().findViewById(R.id.recordedDataViewDataButton).performClick();
        ListView shown = follow(meter.get(), ViewDataActivity.class).findViewById(R.id.viewDataRecyclerView);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals("Time; Red; Far-Red; Red/Far-Red; Far-Red Percentage", shown.getAdapter().getItem(0));
        assertEquals(recorded.get(0), shown.getAdapter().getItem(1));

        // Left and reopened, the table is still there; another sensor has its own, empty one.
        meter.pause().stop().destroy();
        meter = openMeter(sensorScreen);
        assertEquals(recorded, rows(meter.get().findViewById(R.id.recordedDataRecylerView)));
        MeterActivity other = openMeter(openSensorScreen(main, 1)).get();
        assertEquals(0, rows(other.findViewById(R.id.recordedDataRecylerView)).size());

        meter.get().findViewById(R.id.recordedDataClearChart).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove all manually collected data points?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, rows(meter.get().findViewById(R.id.recordedDataRecylerView)).size());
        meter.pause().stop().destroy();
        assertEquals(0, rows(openMeter(sensorScreen).get().findViewById(R.id.recordedDataRecylerView)).size());
    }

    private static void sendLiveReading(String address, double... reading)
    {
        Intent intent = new Intent("LIVE_DATA_NOTIFICATION_HASHSYPARTY");
        intent.putExtra("EXTRA_DEVICE", BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        intent.putExtra("EXTRA_DATA", reading);
        LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        idle(100);
    }

    @Test
    public void redFarRedRatioChartPlotsTheRatioAndChartsLeaveTheReadingUnclamped()
    {
        DatabaseHandler db = new DatabaseHandler(app);
        db.insertDevice(RED_FAR_RED, "Far red");
        db.updateSensorID(RED_FAR_RED, DeviceUtils.SENSOR_ID.S2_131);
        MeterActivity meter = openMeter(openSensorScreen(startMain(), 0)).get();

        sendLiveReading(RED_FAR_RED, 600, 200, 0, 0, 0, 0, 0, 0);
        SciChartSurface ratioChart = meter.getSupportFragmentManager().findFragmentById(R.id.live_graph_fragment_1)
                .requireView().findViewById(R.id.chart);
        assertEquals(1, ratioChart.getRenderableSeries().size());
        assertEquals(Arrays.asList(3.0), ratioChart.getRenderableSeries().get(0).getDataSeries().getYValues());

        // A slightly negative red reading is shown as sent, not as the zero the ratio chart uses.
        sendLiveReading(RED_FAR_RED, -5, 50, 0, 0, 0, 0, 0, 0);
        RecyclerView values = meter.findViewById(R.id.liveReadingRecyclerView);
        values.measure(0, 0);
        values.layout(0, 0, 1080, 1920);
        assertEquals("-5.00", ((TextView) values.getChildAt(0).findViewById(R.id.measurementTextView)).getText().toString());
    }
}
