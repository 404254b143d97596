/*
 * Shows live sensor readings as a multi-line SciChart plot with a title, a units label and buttons
 * for info, data export and clearing. onCreateView inflates the layout and setupViews wires it in
 * order: find views, build axes and gesture modifiers, attach button listeners, then fill the
 * labels from the current LiveChartConfiguration. Each addDataPoint call computes values through
 * the configuration's calculator, keeps the full point in mData and appends to one XyDataSeries
 * per line, creating a line and its colored renderable on first use. mData also feeds the data
 * viewer through a static field in DatasetUtils, and clearing empties both mData and the plotted
 * series.
 */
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

import androidx.fragment.app.Fragment;

import com.renbetor.apogeeconnect.CustomChartModifier;
import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.Utils;
import com.renbetor.apogeeconnect.ViewDataActivity;
import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.configuration.LiveChartConfiguration;
import com.scichart.charting.ClipMode;
import com.scichart.charting.Direction2D;
import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.modifiers.AxisDragModifierBase;
import com.scichart.charting.modifiers.ModifierGroup;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.axes.AxisAlignment;
import com.scichart.charting.visuals.axes.IAxis;
import com.scichart.charting.visuals.renderableSeries.IRenderableSeries;
import com.scichart.extensions.builders.ModifierGroupBuilder;
import com.scichart.extensions.builders.SciChartBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A fragment showing live measurements on a line chart.
 */

public class LiveDataChartFragment extends Fragment{

    // times that can be plotable as range limits
    enum TimeSpan {
        HOUR, DAY, WEEK, MONTH, ALL;

        /**
         * Returns the span length in milliseconds, or defaultMS for ALL. HOUR to WEEK fit in int
         * arithmetic (a week is 604,800,000 ms), but 30 days is 2,592,000,000 ms, past the int
         * maximum of 2,147,483,647, so MONTH starts from a long.
         */
        public double getMilliseconds(double defaultMS) {
            switch (this) {
                case HOUR: return 1000 * 60 * 60;
                case DAY: return 1000 * 60 * 60 * 24;
                case WEEK: return 1000 * 60 * 60 * 24 * 7;
                case MONTH: return 1000L * 60 * 60 * 24 * 30;
            }
            return defaultMS;
        }
    }

    private static final LogDataChartFragment.TimeSpan[] TIME_SPANS =  {
        LogDataChartFragment.TimeSpan.HOUR,
        LogDataChartFragment.TimeSpan.DAY,
        LogDataChartFragment.TimeSpan.WEEK,
        LogDataChartFragment.TimeSpan.MONTH,
        LogDataChartFragment.TimeSpan.ALL,
    };

    private SciChartSurface mChartSurface;

    /**
     * Id of the date axis built in chartSetup; addDataPoint looks the axis up by it to read the
     * visible range.
     */
    private String mXAxisID = "";

    private TextView chartTitleTextView;
    private TextView chartUnitsTextView;

    private Button chartInfoButton;
    private Button viewDataButton;
    private Button clearPlotButton;

    /**
     * Time zone used when formatting mData for the data viewer, taken once when the fragment is
     * built.
     */
    private TimeZone mTimeZone = TimeZone.getDefault();

    private LiveChartConfiguration mChartConfiguration = LiveChartConfiguration.defaultLiveChart;
    /**
     * Every point received since the last clear, with all calculated values, including those that
     * have no plotted line.
     */
    private List <DatasetUtils.LogDataPoint> mData = new ArrayList<>(0);

    private List<double[]> mDataValues = new ArrayList<>(10);
    private List<Date> mDataTimestamps = new ArrayList<>(10);

    /**
     * Index i holds the series drawn in color lineColorResources[i]; entries are added lazily by
     * createEmptyDataSeries and kept across clears.
     */
    private List <XyDataSeries<java.util.Date, Double>> mDataSeriesList = new ArrayList<XyDataSeries<java.util.Date, Double>>(1);

    private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_graph_simple, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Order matters: initializeViews must run first because chartSetup uses mChartSurface and
     * linkViews and populateViews use the buttons and labels it finds.
     */
    private void setupViews (View view) {
        initializeViews (view);
        chartSetup();
        linkViews ();
        populateViews ();

    }

    private void initializeViews (View view) {
        // get views
        chartTitleTextView = (TextView) view.findViewById(R.id.chartTitleTextView);
        chartUnitsTextView = (TextView) view.findViewById(R.id.yAxisLabel);
        mChartSurface = (SciChartSurface) view.findViewById(R.id.chart);

        // buttons
        chartInfoButton = (Button) view.findViewById(R.id.informationButton);
        viewDataButton = (Button) view.findViewById(R.id.viewDataButton);
        clearPlotButton = (Button) view.findViewById(R.id.clearPlotButton);
    }

    private void linkViews () {
        // onclick listeners for buttons
        chartInfoButton.setOnClickListener(onChartInfoClicked);
        viewDataButton.setOnClickListener(onViewDataClicked);
        clearPlotButton.setOnClickListener(onClearPlotClicked);
    }

    private void populateViews () {
        chartTitleTextView.setText(mChartConfiguration.titleResource);
        chartUnitsTextView.setText(mChartConfiguration.unitsResource);
    }

    /**
     * Uses the label views, so it must be called after onCreateView has run; lines already plotted
     * keep their old colors, and only later lines and exports use the new configuration's arrays.
     */
    public void applySettings (LiveChartConfiguration configuration) {
        mChartConfiguration = configuration;
        applyChartSettings();
    }

    private final View.OnClickListener onChartInfoClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChartInfoDialog();
        }
    };

    private final View.OnClickListener onViewDataClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startViewDataActivity();
        }
    };

    private final View.OnClickListener onClearPlotClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearChartData();
        }
    };

    /**
     * Hands mData to ViewDataActivity by storing a string table in the static
     * DatasetUtils.StringDataTransferList and flagging that with EXTRA_CALLER_TYPE, rather than
     * putting the data in the intent. The column count comes from lineNamesResources, and every
     * column gets the same units string.
     */
    private void startViewDataActivity() {
        Intent viewDataIntent = new Intent(getContext(), ViewDataActivity.class);

        int numOfMeasurements = mChartConfiguration.lineNamesResources.length;
        String [] measurementNames = Utils.res_arr_to_str_arr(this.getContext(), mChartConfiguration.lineNamesResources);
        String units = this.getResources().getString(mChartConfiguration.unitsResource);
        String [] measurementUnits = new String[numOfMeasurements];

        Arrays.fill(measurementUnits, units);

        DatasetUtils.StringDataTransferList = Utils.createDataArray(mData, mTimeZone, numOfMeasurements, measurementNames, measurementUnits);

        viewDataIntent.putExtra("EXTRA_CALLER_TYPE", Utils.HELD_IN_DATASET_UTILS_TYPE);
        requireActivity().startActivity(viewDataIntent);
    }

    private void showChartInfoDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.chart_info_title);
        dialog.setMessage(mChartConfiguration.infoResource);
        dialog.setPositiveButton(R.string.dialog_ok, null);
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Builds one series per measurement index without attaching it to the chart. A series is
     * created when a point first reaches that index, so with points holding 2 then 3 values,
     * series 0 and 1 start at the first point and series 2 only at the second; an empty list gives
     * an empty result.
     */
    public List<XyDataSeries<Date, Double>> createDataSeries (List<DatasetUtils.LogDataPoint> dataPoints) {
        List<XyDataSeries<Date, Double>> dataSeriesList = new ArrayList<XyDataSeries<Date, Double>>(1);
        SciChartBuilder builder = SciChartBuilder.instance();

        for (DatasetUtils.LogDataPoint dp : dataPoints) {
            for (int i = 0; i < dp.measurements.length; i++) {
                if (dataSeriesList.size() == i) {
                    dataSeriesList.add(builder.newXyDataSeries(Date.class, Double.class).build());
                }
                dataSeriesList.get(i).append(dp.timestamp, dp.measurements[i]);
            }
        }

        return dataSeriesList;
    }

    private void setupChartForLines () {

    }

    private void setupChartForBars () {

    }

    /**
     * Makes one antialiased line of thickness 1.5 per series, colored from lineColorResources at
     * the same index, so there must be at least as many colors as series.
     */
    public List<IRenderableSeries> createRenderableLineSeries (List<XyDataSeries<Date, Double>> dataSeriesList) {
        SciChartBuilder builder = SciChartBuilder.instance();
        List<IRenderableSeries> rendSeriesList = new ArrayList<IRenderableSeries>(dataSeriesList.size());

        for (int i = 0; i < dataSeriesList.size(); i++) {
            int color = this.getResources().getColor(mChartConfiguration.lineColorResources[i]);
            rendSeriesList.add(builder.newLineSeries().withDataSeries(dataSeriesList.get(i)).withStrokeStyle(color,1.5f,true).build());
        }

        return rendSeriesList;
    }

    /**
     * Pairs series and colors the same way as the line version, drawn as columns whose fill and
     * outline both use the series color.
     */
    public List<IRenderableSeries> createRenderableBarSeries (List<XyDataSeries<Date, Double>> dataSeriesList) {
        SciChartBuilder builder = SciChartBuilder.instance();
        List<IRenderableSeries> rendSeriesList = new ArrayList<IRenderableSeries>(dataSeriesList.size());

        for (int i = 0; i < dataSeriesList.size(); i++) {
            int color = this.getResources().getColor(mChartConfiguration.lineColorResources[i]);
            rendSeriesList.add(builder.newColumnSeries().withDataSeries(dataSeriesList.get(i)).withFillColor(color).withStrokeStyle(color).build());
        }

        return rendSeriesList;
    }

    /**
     * Runs a copy of the raw readings through the configured calculator (some calculators clamp
     * negatives in the array they get, and the caller's array also feeds the values list and the
     * manual records) and stamps them with the device clock. The full point is kept in mData, but
     * at most one series per configured color is plotted, so values beyond the color count are
     * stored and not drawn.
     */
    public void addDataPoint (double [] rawDataValues, DataCalculatorMetaInfo metaInfo) {
        double [] dataValues = mChartConfiguration.dataCalculator.calculate(rawDataValues.clone(), metaInfo);
        // Example: 3 colors and 4 values plot values 0 to 2 only; 3 colors and 2 values plot 2
        // lines.
        int maxDataSeries = Math.min(mChartConfiguration.lineColorResources.length, dataValues.length);
        Date timestamp = new Date(System.currentTimeMillis());

        DatasetUtils.LogDataPoint dataPoint = new DatasetUtils.LogDataPoint();
        dataPoint.measurements = dataValues;
        dataPoint.timestamp = timestamp;

        mData.add(dataPoint);

        for (int i = 0; i < maxDataSeries; i++){

            // The loop visits indices in order from 0, so when this is true the size equals i and
            // the new series lands at index i, matching its color.
            if (mDataSeriesList.size() <= i) {
                // data series does not exists, create new
                createEmptyDataSeries(i);
            }

            mDataSeriesList.get(i).append(timestamp, dataValues[i]);
        }

        // Follows new data only while the view shows the latest end: the visible maximum is padded
        // by 5 s, and zoom-to-extents runs when the new timestamp falls before it and more than 5
        // points exist. Example: view ends 12:00:00 and a point at 12:00:03 is before 12:00:05, so
        // the chart animates for 300 ms; if the user panned back to end at 11:50:00, the view
        // stays put. The first five points never trigger it.
        Date currentMax = (Date) mChartSurface.getXAxes().getAxisById(mXAxisID).getVisibleRange().getMax();
        currentMax = new Date(currentMax.getTime() + 5000);
        if (timestamp.before(currentMax) && mData.size() > 5) {
            mChartSurface.animateZoomExtents(300);
        }
    }

    /**
     * Creates the series for index id and its line renderable in color lineColorResources[id], and
     * adds the renderable to the surface so new points draw at once.
     */
    private void createEmptyDataSeries (int id) {
        SciChartBuilder builder = SciChartBuilder.instance();
        // construct data series and add to list
        XyDataSeries<java.util.Date, Double> dataSeries = builder.newXyDataSeries(Date.class, Double.class).build();
        mDataSeriesList.add(dataSeries);

        int color = this.getResources().getColor(mChartConfiguration.lineColorResources[id]);
        IRenderableSeries renderableSeries = builder.newLineSeries().withDataSeries(dataSeries).withStrokeStyle(color,1.5f,true).build();

        mChartSurface.getRenderableSeries().add(renderableSeries);
    }

    private void applyChartSettings () {
        this.chartUnitsTextView.setText(mChartConfiguration.unitsResource);
        this.chartTitleTextView.setText(mChartConfiguration.titleResource);
    }

    /**
     * Returns without building axes when the fragment has no context. GrowBy 0.02, 0.05 pads each
     * axis range by 2% below and 5% above the data.
     */
    private void chartSetup () {
        final Context context = this.getContext();
        if (context == null) {
            return;
        }
        SciChartBuilder.init(context);
        final SciChartBuilder builder = SciChartBuilder.instance();

        // create the y-axis
        IAxis yAxis = builder.newNumericAxis()
                .withAxisAlignment(AxisAlignment.Left)
                .withGrowBy(0.02,0.05).build();

        Collections.addAll(mChartSurface.getYAxes(), yAxis);

        // create the x-axis
        IAxis xAxis = builder.newDateAxis()
                .withGrowBy(0.02, 0.05).build();

        mXAxisID = xAxis.getAxisId();
        mChartSurface.getXAxes().add(xAxis);


        // Gestures: dragging the x axis pans, pinch and drag zoom or pan along x only with y
        // refitted to the visible data, and the zoom-extents modifier resets both axes; only that
        // last one ignores events already handled by others.
        ModifierGroup mg = builder.newModifierGroup()
                .withXAxisDragModifier().withReceiveHandledEvents(true).withDragMode(AxisDragModifierBase.AxisDragMode.Pan).withClipModeX(ClipMode.StretchAtExtents).build()
                .withPinchZoomModifier().withReceiveHandledEvents(true).withXyDirection(Direction2D.XDirection).build()
                .withZoomPanModifier().withReceiveHandledEvents(true).withZoomExtentsY(true).withXyDirection(Direction2D.XDirection).build()
                .withZoomExtentsModifier().withReceiveHandledEvents(false).withXyDirection(Direction2D.XyDirection).build()
                .build();

        CustomChartModifier cm = new CustomChartModifier();

        // The custom modifier is added ahead of the group, so it comes first in the surface's
        // modifier collection.
        mChartSurface.getChartModifiers().add(cm);
        mChartSurface.getChartModifiers().add(mg);

        mChartSurface.setTheme(R.style.SciChart_Bright_Spark);
    }

    /**
     * Empties each series but keeps the series and their renderables on the chart, so later points
     * reuse the same lines and colors; clearing mData also empties the next export and restarts
     * the five-point count that gates auto zoom.
     */
    private void clearChartData() {
        for (XyDataSeries<java.util.Date, Double> dataSeries : mDataSeriesList) {
            dataSeries.clear();
        }
        mData.clear();
    }

    protected float getRandom(float range, float startsFrom) {
        return (float) (Math.random() * range) + startsFrom;
    }

}
