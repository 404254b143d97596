/*
 * Checks the meter screen of a red/far-red sensor against a SimulatedSensor whose live counts each
 * test sets. Every test first saves the sensor, lets the main screen connect it, and opens its
 * dataset screen. The shared sensor and sensorScreen fields carry that setup into the test, which
 * then opens the meter from that screen. The tests follow raw counts into the live value list, the
 * chart fragments, the manually recorded table and the data viewer. They also check how that table
 * is kept per sensor across reopening and clearing.
 */
package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.host.SimulatedSensor;
import com.scichart.charting.visuals.SciChartSurface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MeterTest extends PhoneTest
{
    private static final String SENSOR = "AA:BB:CC:DD:EE:05";
    private static final String OTHER = "AA:BB:CC:DD:EE:06";
    /**
     * Sensor id the simulated sensor reports; every assertion below expects the red/far-red
     * measurement set for it.
     */
    private static final int RED_FAR_RED_MODEL = 16;

    /**
     * Tests call live on it again to change the counts the open meter receives next.
     */
    private SimulatedSensor sensor;
    private ViewDatasetActivity sensorScreen;

    /** A saved red/far-red sensor in range, connected by the main screen, whose screen is open. */
    private void connectRedFarRedSensor(int... counts)
    {
        // Counts are raw values in the order red, far-red, for example 1000000 and 500000, which
        // show as 100.00 and 50.00.
        new DatabaseHandler(app).insertDevice(SENSOR, "Far red");
        sensor = SimulatedSensor.inRange(SENSOR).sensorId(RED_FAR_RED_MODEL).live(counts);
        MainActivity main = startMain();
        idle(6000);
        // Row 0 is this sensor because it is the only one saved.
        sensorScreen = openSensorScreen(main, 0);
    }

    /**
     * Builds the meter from the exact intent the button click started, so it gets whatever extras
     * the dataset screen put in. The class check fails early if the button led elsewhere.
     */
    private static ActivityController<MeterActivity> openMeter(ViewDatasetActivity sensorScreen)
    {
        sensorScreen.findViewById(R.id.meterButton).performClick();
        Intent next = shadowOf(sensorScreen).getNextStartedActivity();
        assertEquals(MeterActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MeterActivity> meter = Robolectric.buildActivity(MeterActivity.class, next).setup();
        idle(1500);
        return meter;
    }

    private static List<String> texts(RecyclerView list, int textId)
    {
        // A RecyclerView creates child views only during layout, so without a fixed-size measure
        // and layout pass the child count can stay 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static List<String> recorded(MeterActivity meter)
    {
        return texts(meter.findViewById(R.id.recordedDataRecylerView), R.id.recordedDataPoint);
    }

    private static View chart(MeterActivity meter, int fragmentId)
    {
        // requireView throws if the fragment has no view yet.
        return meter.getSupportFragmentManager().findFragmentById(fragmentId).requireView();
    }

    private static List<?> points(View chart, int line)
    {
        SciChartSurface surface = chart.findViewById(R.id.chart);
        // The series index picks the line: in the first chart, 0 is red and 1 is far-red.
        return surface.getRenderableSeries().get(line).getDataSeries().getYValues();
    }

    private static Object last(List<?> points)
    {
        // Throws on an empty list, so callers need at least one plotted point.
        return points.get(points.size() - 1);
    }

    @Test
    public void liveValuesFollowEachReading()
    {
        connectRedFarRedSensor(1000000, 500000);
        MeterActivity meter = openMeter(sensorScreen).get();
        RecyclerView values = meter.findViewById(R.id.liveReadingRecyclerView);

        // Counts are divided by 10000, so 1000000 gives 100.00 and 500000 gives 50.00. The ratio
        // is 100/50 = 2.000, and the far-red percentage is 50/(100+50)×100 = 33.3.
        assertEquals(Arrays.asList("Red", "Far-Red", "Red/Far-Red", "Far-Red Percentage"), texts(values, R.id.measurementNameTextView));
        assertEquals(Arrays.asList("100.00", "50.00", "2.000", "33.3"), texts(values, R.id.measurementTextView));
        sensor.live(2000000, 500000);
        idle(1000);
        // The new readings are 200 and 50, so the ratio is 200/50 = 4.000 and the percentage is
        // 50/250×100 = 20.0.
        assertEquals(Arrays.asList("200.00", "50.00", "4.000", "20.0"), texts(values, R.id.measurementTextView));
    }

    @Test
    public void liveChartsPlotEachReadingAndClearExplainAndShowTheirData()
    {
        connectRedFarRedSensor(1000000, 500000);
        MeterActivity meter = openMeter(sensorScreen).get();
        View pfd = chart(meter, R.id.live_graph_fragment_0);
        View ratio = chart(meter, R.id.live_graph_fragment_1);
        assertEquals("Red/Far-Red Ratio", ((TextView) ratio.findViewById(R.id.chartTitleTextView)).getText().toString());
        // The fifth chart is not used for this model.
        assertTrue(meter.getSupportFragmentManager().findFragmentById(R.id.live_graph_fragment_4).isHidden());

        ratio.findViewById(R.id.clearPlotButton).performClick();
        // Once the series is cleared, a single new reading must leave exactly one point in it.
        assertEquals(0, points(ratio, 0).size());
        sensor.live(2000000, 500000);
        idle(1000);
        assertEquals(Arrays.asList(4.0), points(ratio, 0));
        assertEquals(200.0, last(points(pfd, 0)));
        assertEquals(50.0, last(points(pfd, 1)));
        assertEquals(20.0, last(points(chart(meter, R.id.live_graph_fragment_2), 0)));
        // The sum chart shows 200 + 50 = 250, and fragment 2 holds the 20.0 percentage.
        assertEquals(250.0, last(points(chart(meter, R.id.live_graph_fragment_3), 0)));

        ratio.findViewById(R.id.informationButton).performClick();
        assertEquals(meter.getString(R.string.red_far_red_ratio_graph_info),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ratio.findViewById(R.id.viewDataButton).performClick();
        ListView rows = follow(meter, ViewDataActivity.class).findViewById(R.id.viewDataRecyclerView);
        // One header row plus the one point plotted since the clear.
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString(), rows.getAdapter().getItem(0).toString().startsWith("Time (mm/dd/yyyy hh:mm:ss), Red/Far-Red"));
        assertTrue(rows.getAdapter().getItem(1).toString(), rows.getAdapter().getItem(1).toString().endsWith(", 4.0000"));
    }

    @Test
    public void manualCollectionRecordsViewsClearsAndKeepsTablePerSensor()
    {
        connectRedFarRedSensor(1000000, 500000);
        ActivityController<MeterActivity> meter = openMeter(sensorScreen);

        meter.get().findViewById(R.id.meterRecordDataButton).performClick();
        List<String> table = recorded(meter.get());
        assertEquals(1, table.size());
        // Time, then each value to four decimals, separated by semicolons.
        assertTrue(table.get(0), table.get(0).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d; 100\\.0000; 50\\.0000; 2\\.0000; 33\\.3333"));

        meter.get().findViewById(R.id.recordedDataViewDataButton).performClick();
        ListView shown = follow(meter.get(), ViewDataActivity.class).findViewById(R.id.viewDataRecyclerView);
        assertEquals("Time; Red; Far-Red; Red/Far-Red; Far-Red Percentage", shown.getAdapter().getItem(0));
        // The viewer shows the table's header and its row unchanged.
        assertEquals(table.get(0), shown.getAdapter().getItem(1));

        // A row written in a locale with its own digits, such as Egyptian Arabic's, is kept as well.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        meter.get().findViewById(R.id.meterRecordDataButton).performClick();
        // Locale.setDefault is JVM-wide, so restoring it right after the click limits the other
        // locale to that one row and keeps later formatting and other tests on default digits.
        Locale.setDefault(locale);
        table = recorded(meter.get());
        assertTrue(table.get(1), table.get(1).endsWith("; ١٠٠٫٠٠٠٠; ٥٠٫٠٠٠٠; ٢٫٠٠٠٠; ٣٣٫٣٣٣٣"));

        // Left and reopened, the table is still there; another sensor has its own, empty one.
        meter.get().onBackPressed();
        // Running the lifecycle to the end makes the reopened meter a new instance, so an equal
        // table must come from storage and not from the old activity.
        meter.pause().stop().destroy();
        meter = openMeter(sensorScreen);
        assertEquals(table, recorded(meter.get()));
        new DatabaseHandler(app).insertDevice(OTHER, "Other");
        // OTHER is the second saved device, so it is row 1 on a fresh main screen.
        ViewDatasetActivity otherScreen = openSensorScreen(startMain(), 1);
        assertEquals("Other", otherScreen.getTitle().toString());
        assertEquals(0, recorded(openMeter(otherScreen).get()).size());

        // meter still belongs to the first sensor; its table is cleared only after the confirm
        // dialog's positive button is pressed.
        meter.get().findViewById(R.id.recordedDataClearChart).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove all manually collected data points?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, recorded(meter.get()).size());
        meter.get().onBackPressed();
        meter.pause().stop().destroy();
        // The table is still empty after reopening, which shows the clear was stored and not only
        // shown.
        assertEquals(0, recorded(openMeter(sensorScreen).get()).size());
    }

    @Test
    public void redFarRedRatioChartPlotsTheRatioAndChartsLeaveTheReadingUnclamped()
    {
        // 6000000 and 2000000 give 600 and 200, a ratio of 3.0.
        connectRedFarRedSensor(6000000, 2000000);
        MeterActivity meter = openMeter(sensorScreen).get();
        View ratio = chart(meter, R.id.live_graph_fragment_1);
        // The ratio chart holds a single series, indexed 0 below.
        assertEquals(1, ((SciChartSurface) ratio.findViewById(R.id.chart)).getRenderableSeries().size());
        assertEquals(3.0, last(points(ratio, 0)));

        // A slightly negative red reading is shown and recorded as sent, not as the zero the
        // ratio, percentage and sum charts use.
        sensor.live(-50000, 500000);
        idle(1000);
        assertEquals("-5.00", texts(meter.findViewById(R.id.liveReadingRecyclerView), R.id.measurementTextView).get(0));
        meter.findViewById(R.id.meterRecordDataButton).performClick();
        // -50000 is recorded as -5.0000. The ratio and percentage use red clamped to 0, which
        // gives 0/50 = 0 and 50/(0+50)×100 = 100.
        assertTrue(recorded(meter).get(0), recorded(meter).get(0).endsWith("; -5.0000; 50.0000; 0.0000; 100.0000"));
    }
}
