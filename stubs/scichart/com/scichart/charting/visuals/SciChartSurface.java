// Stand-in for SciChart's SciChartSurface, drawing nothing.
package com.scichart.charting.visuals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.scichart.charting.modifiers.ChartModifierBase;
import com.scichart.charting.modifiers.ChartModifierCollection;
import com.scichart.charting.visuals.axes.AxisCollection;
import com.scichart.charting.visuals.renderableSeries.IRenderableSeries;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty FrameLayout that keeps the chart's axes, renderable series, modifiers and theme id.
 * Zooming sets axes' visible ranges to their data ranges at once. Touch events are passed to the
 * modifiers.
 */
public class SciChartSurface extends FrameLayout {
    private final AxisCollection xAxes = new AxisCollection(this, true);
    private final AxisCollection yAxes = new AxisCollection(this, false);
    private final List<IRenderableSeries> renderableSeries = new ArrayList<>();
    private final ChartModifierCollection chartModifiers = new ChartModifierCollection(this);
    private int theme;

    public SciChartSurface(Context context) {
        super(context);
    }

    public SciChartSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** This stand-in accepts no licence key: it always throws. */
    public static void setRuntimeLicenseKey(String key) {
        throw new IllegalStateException("no licence key accepted by this stand-in");
    }

    public AxisCollection getXAxes() {
        return xAxes;
    }

    public AxisCollection getYAxes() {
        return yAxes;
    }

    public List<IRenderableSeries> getRenderableSeries() {
        return renderableSeries;
    }

    public ChartModifierCollection getChartModifiers() {
        return chartModifiers;
    }

    public View getView() {
        return this;
    }

    /** Keeps the style resource id; nothing is styled. */
    public void setTheme(int themeId) {
        this.theme = themeId;
    }

    /** Every axis (x and y) with data gets its data range as visible range, at once. */
    public void animateZoomExtents(long durationMs) {
        xAxes.zoomExtents(durationMs);
        yAxes.zoomExtents(durationMs);
    }

    /** Every y axis with data gets its data range as visible range, at once. */
    public void animateZoomExtentsY(long durationMs) {
        yAxes.zoomExtents(durationMs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        for (ChartModifierBase modifier : new ArrayList<>(chartModifiers)) {
            handled |= modifier.onTouch(event);
        }
        return handled || super.onTouchEvent(event);
    }
}
