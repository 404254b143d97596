// Stand-in for SciChart's AxisBase (a helper the app does not name), drawing nothing.
package com.scichart.charting.visuals.axes;

import com.scichart.charting.model.dataSeries.XyDataSeries;
import com.scichart.charting.numerics.labelProviders.ILabelProvider;
import com.scichart.charting.visuals.SciChartSurface;
import com.scichart.charting.visuals.renderableSeries.IRenderableSeries;
import com.scichart.data.model.DoubleRange;
import com.scichart.data.model.IRange;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared axis state: a unique id, alignment, grow-by fractions, label provider and the surface
 * the axis was added to (through its x or y axis collection).
 */
public abstract class AxisBase implements IAxis {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String axisId = "axis-" + NEXT_ID.incrementAndGet();
    private AxisAlignment axisAlignment;
    private DoubleRange growBy = new DoubleRange();
    private ILabelProvider labelProvider;
    private SciChartSurface parentSurface;
    private boolean isXAxis;

    @Override
    public String getAxisId() {
        return axisId;
    }

    public AxisAlignment getAxisAlignment() {
        return axisAlignment;
    }

    public void setAxisAlignment(AxisAlignment axisAlignment) {
        this.axisAlignment = axisAlignment;
    }

    /** Fractions of the range added below (min) and above (max); kept only, nothing uses them. */
    public DoubleRange getGrowBy() {
        return growBy;
    }

    public void setGrowBy(DoubleRange growBy) {
        this.growBy = growBy;
    }

    @Override
    public void setLabelProvider(ILabelProvider labelProvider) {
        this.labelProvider = labelProvider;
        if (labelProvider != null) {
            labelProvider.init(this);
        }
    }

    @Override
    public ILabelProvider getLabelProvider() {
        return labelProvider;
    }

    @Override
    public void animateVisibleRangeTo(IRange<?> range, long durationMs) {
        getVisibleRange().setMinMaxDouble(range.getMinAsDouble(), range.getMaxAsDouble());
    }

    /** Called by AxisCollection when the axis is added to (or removed from, with null) a surface. */
    void attachTo(SciChartSurface surface, boolean isXAxis) {
        this.parentSurface = surface;
        this.isXAxis = isXAxis;
    }

    /**
     * {min, max} of the finite values of every series on the parent surface (x values for an x
     * axis, y values for a y axis), in milliseconds for dates; null when there are none.
     */
    double[] dataMinMax() {
        if (parentSurface == null) {
            return null;
        }
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        boolean found = false;
        for (IRenderableSeries rs : new ArrayList<>(parentSurface.getRenderableSeries())) {
            XyDataSeries<?, ?> ds = rs.getDataSeries();
            if (ds == null) {
                continue;
            }
            List<?> values = isXAxis ? ds.getXValues() : ds.getYValues();
            for (Object v : values) {
                double d = toDouble(v);
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    continue;
                }
                min = Math.min(min, d);
                max = Math.max(max, d);
                found = true;
            }
        }
        return found ? new double[]{min, max} : null;
    }

    /** Sets the visible range to the data range; false (range unchanged) when there is no data. */
    boolean zoomToData(long durationMs) {
        if (dataMinMax() == null) {
            return false;
        }
        animateVisibleRangeTo(getDataRange(), durationMs);
        return true;
    }

    private static double toDouble(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return Double.NaN;
    }
}
