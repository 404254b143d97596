// Stand-in for SciChart's SciChartBuilder, drawing nothing.
package com.scichart.extensions.builders;

import android.content.Context;

import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.visuals.axes.AxisAlignment;
import com.scichart.charting.visuals.axes.DateAxis;
import com.scichart.charting.visuals.axes.NumericAxis;
import com.scichart.charting.visuals.renderableSeries.ColumnRenderableSeries;
import com.scichart.charting.visuals.renderableSeries.LineRenderableSeries;
import com.scichart.data.model.DoubleRange;

/**
 * Entry point for the builders. init(context) must run before instance(); instance() throws
 * IllegalStateException until then.
 */
public class SciChartBuilder {
    private static SciChartBuilder instance;

    private final Context context;

    private SciChartBuilder(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        instance = new SciChartBuilder(app != null ? app : context);
    }

    public static synchronized SciChartBuilder instance() {
        if (instance == null) {
            throw new IllegalStateException("SciChartBuilder.init(Context) has not been called");
        }
        return instance;
    }

    public NumericAxisBuilder newNumericAxis() {
        return new NumericAxisBuilder();
    }

    public DateAxisBuilder newDateAxis() {
        return new DateAxisBuilder();
    }

    public ModifierGroupBuilder newModifierGroup() {
        return new ModifierGroupBuilder();
    }

    public <TX, TY> XyDataSeriesBuilder<TX, TY> newXyDataSeries(Class<TX> xType, Class<TY> yType) {
        return new XyDataSeriesBuilder<>(xType, yType);
    }

    public LineSeriesBuilder newLineSeries() {
        return new LineSeriesBuilder();
    }

    public ColumnSeriesBuilder newColumnSeries() {
        return new ColumnSeriesBuilder();
    }

    public static final class NumericAxisBuilder {
        private final NumericAxis axis = new NumericAxis();

        NumericAxisBuilder() {
        }

        public NumericAxisBuilder withAxisAlignment(AxisAlignment axisAlignment) {
            axis.setAxisAlignment(axisAlignment);
            return this;
        }

        public NumericAxisBuilder withGrowBy(double min, double max) {
            axis.setGrowBy(new DoubleRange(min, max));
            return this;
        }

        public NumericAxis build() {
            return axis;
        }
    }

    public static final class DateAxisBuilder {
        private final DateAxis axis = new DateAxis();

        DateAxisBuilder() {
        }

        public DateAxisBuilder withGrowBy(double min, double max) {
            axis.setGrowBy(new DoubleRange(min, max));
            return this;
        }

        public DateAxis build() {
            return axis;
        }
    }

    public static final class XyDataSeriesBuilder<TX, TY> {
        private final Class<TX> xType;
        private final Class<TY> yType;

        XyDataSeriesBuilder(Class<TX> xType, Class<TY> yType) {
            this.xType = xType;
            this.yType = yType;
        }

        public XyDataSeries<TX, TY> build() {
            return new XyDataSeries<>(xType, yType);
        }
    }

    public static final class LineSeriesBuilder {
        private XyDataSeries<?, ?> dataSeries;
        private int strokeColor;
        private float strokeThickness = 1f;
        private boolean antiAliasing = true;

        LineSeriesBuilder() {
        }

        public LineSeriesBuilder withDataSeries(XyDataSeries<?, ?> dataSeries) {
            this.dataSeries = dataSeries;
            return this;
        }

        public LineSeriesBuilder withStrokeStyle(int color, float thickness, boolean antiAliasing) {
            this.strokeColor = color;
            this.strokeThickness = thickness;
            this.antiAliasing = antiAliasing;
            return this;
        }

        public LineRenderableSeries build() {
            return new LineRenderableSeries(dataSeries, strokeColor, strokeThickness, antiAliasing);
        }
    }

    public static final class ColumnSeriesBuilder {
        private XyDataSeries<?, ?> dataSeries;
        private int fillColor;
        private int strokeColor;

        ColumnSeriesBuilder() {
        }

        public ColumnSeriesBuilder withDataSeries(XyDataSeries<?, ?> dataSeries) {
            this.dataSeries = dataSeries;
            return this;
        }

        public ColumnSeriesBuilder withFillColor(int color) {
            this.fillColor = color;
            return this;
        }

        public ColumnSeriesBuilder withStrokeStyle(int color) {
            this.strokeColor = color;
            return this;
        }

        public ColumnRenderableSeries build() {
            return new ColumnRenderableSeries(dataSeries, fillColor, strokeColor);
        }
    }
}
