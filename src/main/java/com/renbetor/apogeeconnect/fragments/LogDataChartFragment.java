package com.renbetor.apogeeconnect.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.renbetor.apogeeconnect.CustomChartModifier;
import com.renbetor.apogeeconnect.CustomLabelProvider;
import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.Utils;
import com.renbetor.apogeeconnect.ViewDataActivity;
import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.configuration.LogChartConfiguration;
import com.scichart.charting.ClipMode;
import com.scichart.charting.Direction2D;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.modifiers.AxisDragModifierBase;
import com.scichart.charting.modifiers.ModifierGroup;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.axes.AxisAlignment;
import com.scichart.charting.visuals.axes.IAxis;
import com.scichart.charting.visuals.renderableSeries.IRenderableSeries;
import com.scichart.data.model.DateRange;
import com.scichart.data.model.IRange;
import com.scichart.extensions.builders.ModifierGroupBuilder;
import com.scichart.extensions.builders.SciChartBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A fragment that shows a chart of logged data.
 *
 * The chart is configured through a LogChartConfiguration object, which defines
 * the title, units, series names and colors, and how the data is calculated.
 */
public class LogDataChartFragment extends Fragment
{
    /**
     * Set in chartSetup from the X axis built there. setSpanOfChart and setData look that axis up
     * by this ID, so both need chartSetup to have run first.
     */
    private String mXAxisID = "";                       // Used to store the unique ID number of the X axis
    private Boolean mFirstLoading = true;               // Whether the chart is still being loaded for the first time
    /**
     * Replaced by the data's timezone on every setData call. Timestamps in the text export are
     * written in this zone.
     */
    private TimeZone mTimeZone = TimeZone.getDefault(); // Keep track of the timezone associated with the data
    /**
     * setData returns at once while this is the hidden chart. Nothing is drawn until applySettings
     * supplies another configuration.
     */
    private LogChartConfiguration mChartConfiguration = LogChartConfiguration.hiddenLogChart; // The chart configuration holds relevant data
    /**
     * Each setData call replaces this list with the calculator output. Both the chart series and
     * the text export are built from it.
     */
    private List<DatasetUtils.LogDataPoint> mData = new ArrayList<>(0); // Store raw data points until a calculation is required

    /**
     * A Handler made without a Looper binds to the thread that constructs the fragment, so the
     * delayed chart calls run on that thread.
     */
    private Handler mHandler = new Handler();   // Handler for posting delayed chart animations

    // Views
    private Button chartInfoButton;
    private Button viewDataButton;
    private TextView currentOutputTextView;
    private TextView chartTitleTextView;
    private TextView chartUnitsTextView;
    private ToggleButton hourToggleButton;
    private ToggleButton dayToggleButton;
    private ToggleButton weekToggleButton;
    private ToggleButton monthToggleButton;
    private ToggleButton allToggleButton;
    private SciChartSurface mChartSurface;
    /**
     * The order must match TIME_SPANS, because a button's position in this list picks the span at
     * the same index.
     */
    private List<ToggleButton> toggleButtons = new ArrayList<>(5);

    /** Graph timespans **/
    enum TimeSpan {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        ALL;

        /**
         * The presets are fixed lengths. For example, MONTH is 30 × 86 400 000 = 2 592 000 000 ms,
         * which is past the int range and so needs the long literal. ALL returns timeRange
         * unchanged, so it covers the whole data range.
         */
        public double getMilliseconds(double timeRange) {
            switch (this) {
                case HOUR: { return 3600000;}
                case DAY: { return 86400000; }
                case WEEK: { return 604800000;}
                case MONTH: { return  2592000000L;}
                default: return timeRange;
            }
        }
    }
    /**
     * Indexed by toggle button position: hour, day, week, month, all. Reordering this array or
     * toggleButtons changes which span each button selects.
     */
    private static final TimeSpan[] TIME_SPANS = new TimeSpan[]{
            TimeSpan.HOUR, TimeSpan.DAY, TimeSpan.WEEK, TimeSpan.MONTH, TimeSpan.ALL,
    };

    /**
     * When one of the graph quick change buttons is pressed.
     */
    private final View.OnClickListener onToggleButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ToggleButton btn = (ToggleButton)v;
            // The clicked view must be one of toggleButtons. Its index drives both the checked
            // state and the chosen span.
            int i = toggleButtons.indexOf(btn);
            // A ToggleButton flips its own state when tapped, so the tapped button is forced back
            // on. This keeps a second tap from leaving no preset selected.
            clearOtherToggleButtons(i);
            selectGraphPreset(i);
        }
    };

    /**
     * Listener for showing Chart Info dialog
     */
    private final View.OnClickListener onChartInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChartInfoDialog();
        }
    };

    /**
     * Listener to view the data as text
     */
    private final View.OnClickListener onViewDataClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startViewDataActivity();
        }
    };

    /**
     * Change the graph time span based on the button pressed.
     * @param btnIndex index of the pressed toggle button
     */
    private void selectGraphPreset(int btnIndex) {
        setSpanOfChart(TIME_SPANS[btnIndex]);
    }

    /**
     * Set the timeSpan of the DateAxis and fit the interval between the max and min values
     * @param span the time span of the graph
     */
    private void setSpanOfChart(TimeSpan span) {
        // The span is measured back from the latest data point, not from the range currently on
        // screen.
        IAxis axis = mChartSurface.getXAxes().getAxisById(mXAxisID);
        final double latest = axis.getDataRange().getMaxAsDouble();
        // Example: for DAY with data ending at t, earliest = t − 86 400 000. For ALL, earliest =
        // latest − (latest − min) = min.
        double earliest = latest - span.getMilliseconds(latest - axis.getDataRange().getMinAsDouble());
        IRange<java.util.Date> r = new DateRange();
        r.setMinMaxDouble(earliest, latest);
        // X animates for 700 ms. The Y refit is posted at 750 ms so that it starts after the X
        // animation has finished.
        axis.animateVisibleRangeTo(r, 700);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChartSurface.animateZoomExtentsY(500);
            }
        }, 750);
    }

    /**
     * Operation to keep toggle buttons from appearing selected when they are not.
     * @param checkIndex - the button that was checked
     */
    private void clearOtherToggleButtons(int checkIndex) {
        // Afterwards exactly one button in the list is checked, the one at checkIndex.
        for (int i = 0; i < toggleButtons.size(); i++) {
            if (i != checkIndex) {
                toggleButtons.get(i).setChecked(false);
            } else {
                toggleButtons.get(i).setChecked(true);
            }
        }
    }

    /// Lifecycle Methods ///

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_graph, container, false);
        setupViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        // The delayed zooms use the chart and the activity, so none runs once the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /// View Methods ///

    /**
     * Centralize some of the initialization functions
     * @param v the fragment view
     */
    private void setupViews(View v){
        // Order matters here. Views must be found before chartSetup uses mChartSurface and before
        // linkViews attaches listeners to the buttons.
        initializeViews(v);
        chartSetup();
        linkViews();
        populateViews();
    }

    /**
     * Initialize the view object for later use
     * @param v the main view
     */
    private void initializeViews(View v) {
        chartTitleTextView = (TextView) v.findViewById(R.id.chartTitleTextView);
        chartUnitsTextView = (TextView) v.findViewById(R.id.yAxisLabel);
        currentOutputTextView = (TextView) v.findViewById(R.id.currentOutputTextView);

        hourToggleButton = (ToggleButton) v.findViewById(R.id.hourToggleButton);
        dayToggleButton = (ToggleButton) v.findViewById(R.id.dayToggleButton);
        weekToggleButton = (ToggleButton) v.findViewById(R.id.weekToggleButton);
        monthToggleButton = (ToggleButton) v.findViewById(R.id.monthToggleButton);
        allToggleButton = (ToggleButton) v.findViewById(R.id.allToggleButton);

        // Keep this order (hour, day, week, month, all) in step with TIME_SPANS. A recreated view
        // replaces the buttons of the old one.
        toggleButtons.clear();
        toggleButtons.add((ToggleButton) v.findViewById(R.id.hourToggleButton));
        toggleButtons.add((ToggleButton) v.findViewById(R.id.dayToggleButton));
        toggleButtons.add((ToggleButton) v.findViewById(R.id.weekToggleButton));
        toggleButtons.add((ToggleButton) v.findViewById(R.id.monthToggleButton));
        toggleButtons.add((ToggleButton) v.findViewById(R.id.allToggleButton));

        mChartSurface = (SciChartSurface) v.findViewById(R.id.chart);

        chartInfoButton = (Button) v.findViewById(R.id.informationButton);
        viewDataButton = (Button) v.findViewById(R.id.viewDataButton);
    }

    /**
     * Create any links between different objects
     */
    private void linkViews() {
        for (ToggleButton btn : toggleButtons) btn.setOnClickListener(onToggleButtonClicked);
        chartInfoButton.setOnClickListener(onChartInfoClicked);
        viewDataButton.setOnClickListener(onViewDataClicked);
    }

    /**
     * Enter any text or values in text views, etc
     */
    private void populateViews() {
        currentOutputTextView.setVisibility(View.GONE);
        currentOutputTextView.setText(mChartConfiguration.titleResource);
        chartTitleTextView.setText(mChartConfiguration.titleResource);
        chartUnitsTextView.setText(mChartConfiguration.unitsResource);
        setToggleButtonsVisibility(mChartConfiguration.isBarChart);
    }

    /**
     * Make sure only the relevant toggle buttons appear based on the type of chart
     *
     * @param isBarChart whether the chart is a bar chart or not.
     */
    private void setToggleButtonsVisibility(boolean isBarChart) {
        // Bar charts hide the hour and day presets and show ALL. Line charts show hour and day and
        // hide ALL. Week and month keep whatever visibility the layout gives them.
        if (isBarChart) {
            hourToggleButton.setVisibility(View.GONE);
            dayToggleButton.setVisibility(View.GONE);
            allToggleButton.setVisibility(View.VISIBLE);
        } else {
            hourToggleButton.setVisibility(View.VISIBLE);
            dayToggleButton.setVisibility(View.VISIBLE);
            allToggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Make available settings to be changed from external sources
     * @param chartConfig object containing data about the contents and appearance of the chart
     */
    public void applySettings(LogChartConfiguration chartConfig) {
        // This writes straight to the views, so it may only be called after onCreateView has run.
        mChartConfiguration = chartConfig;
        applyChartSettings();
    }

    /// Operational Methods ///

    /**
     * Move to another activity that will export the values to a file
     * in text form
     */
    private void startViewDataActivity() {
        Intent viewDataIntent = new Intent(getContext(), ViewDataActivity.class);

        // There is one column per configured line name, and every column gets the same units
        // string.
        int nColumns = mChartConfiguration.lineNamesResources.length;
        String[] columnNames = Utils.res_arr_to_str_arr(getContext(),
                mChartConfiguration.lineNamesResources);
        String units = getResources().getString(mChartConfiguration.unitsResource);
        String[] columnUnits = new String[nColumns];
        Arrays.fill(columnUnits, units);


        // The table reaches ViewDataActivity through a static field on DatasetUtils, not as an
        // intent extra.
        DatasetUtils.StringDataTransferList = Utils.createDataArray(
                mData, mTimeZone, nColumns, columnNames, columnUnits
        );

        // ViewDataActivity tells its sources apart by this value. ManualDataCollection sends
        // METER_ACTIVITY_TYPE together with EXTRA_DATA_LIST instead.
        viewDataIntent.putExtra("EXTRA_CALLER_TYPE", Utils.HELD_IN_DATASET_UTILS_TYPE);
        requireActivity().startActivity(viewDataIntent);
    }

    /**
     * Convert the x axis value (milliseconds offset) into a date object
     * @param timeX offset in milliseconds
     * @param startTime start time in milliseconds
     * @return the date for the given offset
     */
    public Date getTimeFromXVal(final float timeX, long startTime) {
        // The cast truncates toward zero: timeX 1500.9f with startTime 1000 gives 2500 ms. A float
        // holds whole numbers exactly only up to 16 777 216, so offsets beyond about 4.6 hours
        // lose millisecond precision.
        return new Date((long)timeX + startTime);
    }

    public Date getTimeFromXVal(final long timeX, long startTime) {
        return new Date(timeX + startTime);
    }

    /**
     * Show a dialog with information about the chart.
     */
    private void showChartInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chart_info_title);
        builder.setMessage(mChartConfiguration.infoResource);
        builder.setPositiveButton(R.string.dialog_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Create an array of XyDataSets to be used for the SciChart object
     *
     * @param logData the logged data points
     * @return Array of XyDataSeries
     */
    public List<XyDataSeries<java.util.Date, Double>> createDataSeries(List<DatasetUtils.LogDataPoint> logData) {
        // One series per measurement index, created the first time any point has that many
        // measurements.
        List<XyDataSeries<java.util.Date, Double>> dataSet = new ArrayList<>(1);

        // SCI builder
        SciChartBuilder builder = SciChartBuilder.instance();

        // Convert the logged data points into date-double series for scichart
        for (DatasetUtils.LogDataPoint point : mData) {
            for (int i = 0; i < point.measurements.length; i++) {
                // A series is added only when i equals the current count, so series i collects
                // measurement i of every point. A point with more measurements than earlier ones
                // starts its extra series at its own timestamp.
                if (dataSet.size() == i)
                    dataSet.add(
                            builder.newXyDataSeries(java.util.Date.class, Double.class).build()
                    );
                dataSet.get(i).append(point.timestamp, point.measurements[i]);
            }
        }
        return dataSet;
    }

    public List<IRenderableSeries> createRenderableLineSeries(List<XyDataSeries<java.util.Date, Double>> dataSeries) {
        SciChartBuilder builder = SciChartBuilder.instance();
        List<IRenderableSeries> renderableSeries = new ArrayList<>(dataSeries.size());
        int color;

        for (int i = 0; i < dataSeries.size(); i++) {
            // Colors pair with series by index. Series beyond the configured colors are drawn in
            // lineBlack.
            if (i < mChartConfiguration.lineColorResources.length) {
                color = getResources().getColor(mChartConfiguration.lineColorResources[i]);
            } else {
                color = getResources().getColor(R.color.lineBlack);
            }
            renderableSeries.add(
                    builder.newLineSeries()
                            .withDataSeries(dataSeries.get(i))
                            .withStrokeStyle(color, 1.5f, true)
                            .build()
            );

        }

        return renderableSeries;
    }

    public List<IRenderableSeries> createRenderableBarSeries(List<XyDataSeries<java.util.Date, Double>> dataSeries) {
        SciChartBuilder builder = SciChartBuilder.instance();
        List<IRenderableSeries> renderableSeries = new ArrayList<>(dataSeries.size());
        int color;

        for (int i = 0; i < dataSeries.size(); i++) {
            // Same colour rule as the line series; fill and stroke share one color.
            if (i < mChartConfiguration.lineColorResources.length) {
                color = getResources().getColor(mChartConfiguration.lineColorResources[i]);
            } else {
                color = getResources().getColor(R.color.lineBlack);
            }
            renderableSeries.add(
                    builder.newColumnSeries()
                            .withDataSeries(dataSeries.get(i))
                            .withFillColor(color)
                            .withStrokeStyle(color)
                            .build()
            );

        }

        return renderableSeries;
    }


    /**
     * Gather data to be displayed on the chart.
     */
    public void setData(List<DatasetUtils.LogDataPoint> logdata, DataCalculatorMetaInfo dataCalcInfo) {
        // With the hidden configuration, the existing series and mData are left exactly as they
        // were.
        if (mChartConfiguration.equals(LogChartConfiguration.hiddenLogChart)) return;

        // Remove previously added items
        mChartSurface.getRenderableSeries().clear();
        // The old series are removed before the calculator runs. If the calculation throws, the
        // chart is left empty.
        mData.clear();
        // Store the data timezone
        mTimeZone = dataCalcInfo.timeZone;

        // Calculate the points to graph
        mData = mChartConfiguration.dataCalculator.calculate(logdata, dataCalcInfo);

        CustomLabelProvider lp = new CustomLabelProvider();
        lp.setDateFormats(dataCalcInfo.timeZone);
        mChartSurface.getXAxes().getAxisById(mXAxisID).setLabelProvider(lp);

        // When the fragment is detached, mData and the axis labels are still updated, but no
        // series are drawn.
        if (getActivity() != null && isAdded()) {
            // Create series to scichart format so that we can construct line series
            List<XyDataSeries<java.util.Date, Double>> dataSeries = createDataSeries(mData);

            if (mChartConfiguration.isBarChart) {
                List<IRenderableSeries> renderableSeries = createRenderableBarSeries(dataSeries);
                mChartSurface.getRenderableSeries().addAll(renderableSeries);
            } else {
                List<IRenderableSeries> renderableSeries = createRenderableLineSeries(dataSeries);
                mChartSurface.getRenderableSeries().addAll(renderableSeries);
            }

            // Zoom to the data extents after a short delay
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The zoom is posted to the main thread. The flag below is set on the
                    // handler's thread, straight after posting.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mChartSurface.animateZoomExtents(1000);
                        }
                    });
                    mFirstLoading = false;
                }
            }, 200);
        }
    }

    /**
     * Apply the chart configuration to the views
     */
    private void applyChartSettings() {
        /// Populate views with chart data
        chartUnitsTextView.setText(mChartConfiguration.unitsResource);
        chartTitleTextView.setText(mChartConfiguration.titleResource);
        // Set up visibility of toggle buttons
        setToggleButtonsVisibility(mChartConfiguration.isBarChart);
    }

    /**
     * Set up the axes, modifiers and theme of the chart
     */
    private void chartSetup() {
        // initialize SciChartBuilder
        Context applicationContext = getContext();
        // Without a context SciChartBuilder cannot be initialised, so no axes or modifiers are
        // added and mXAxisID stays empty.
        if (applicationContext == null) return;
        SciChartBuilder.init(applicationContext);
        // Obtain the SciChartBuilder instance
        SciChartBuilder sciChartBuilder = SciChartBuilder.instance();

        // Create a numeric Y axis
        final IAxis yAxis = sciChartBuilder.newNumericAxis()
                .withAxisAlignment(AxisAlignment.Left)
                .withGrowBy(0.02, 0.05)
                .build();

        Collections.addAll(mChartSurface.getYAxes(), yAxis);

        // Create a date X axis for our SciChartSurface
        final IAxis xAxis = sciChartBuilder.newDateAxis()
                // Growby min/max as % of the overall interval, 0.0-1.0
                .withGrowBy(0.02, 0.05)
                .build();

        // Kept so that later code can find this axis by its ID.
        mXAxisID = xAxis.getAxisId();

        mChartSurface.getXAxes().add(xAxis);

        // Construct the modifier group using the SciChartBuilder
        final ModifierGroup chartModifiers = sciChartBuilder.newModifierGroup()
                .withXAxisDragModifier()
                    .withReceiveHandledEvents(true)
                    .withDragMode(AxisDragModifierBase.AxisDragMode.Pan)
                    .withClipModeX(ClipMode.StretchAtExtents)
                    .build()
                .withPinchZoomModifier()
                    .withReceiveHandledEvents(true)
                    .withXyDirection(Direction2D.XDirection)
                    .build()
                .withZoomPanModifier()
                    .withReceiveHandledEvents(true)
                    .withZoomExtentsY(true)
                    .withXyDirection(Direction2D.XDirection)
                    .build()
                .withZoomExtentsModifier()
                    .withReceiveHandledEvents(false)
                    .withXyDirection(Direction2D.XyDirection)
                    .build()
                .build();

        // Added before the group, so it comes first in the surface's modifier collection.
        CustomChartModifier cmodifier = new CustomChartModifier();

        // And at the end add the modifier groups to the modifiers collection of the chart surface
        mChartSurface.getChartModifiers().add(cmodifier);

        mChartSurface.getChartModifiers().add(chartModifiers);

        mChartSurface.setTheme(R.style.SciChart_Bright_Spark);

    }


    protected float getRandom(float range, float startsFrom) {
        return (float) (Math.random() * range) + startsFrom;
    }

    public void clearChartData() {
    }
}
