// Stand-in for SciChart's line renderable series (a helper the app does not name), drawing nothing.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.charting.model.dataSeries.XyDataSeries;

/** A line series: data series, stroke colour, thickness and anti-aliasing flag. */
public class LineRenderableSeries extends BaseRenderableSeries {
    private final float strokeThickness;
    private final boolean antiAliasing;

    public LineRenderableSeries(XyDataSeries<?, ?> dataSeries, int strokeColor, float strokeThickness, boolean antiAliasing) {
        super(dataSeries, strokeColor);
        this.strokeThickness = strokeThickness;
        this.antiAliasing = antiAliasing;
    }

    public float getStrokeThickness() {
        return strokeThickness;
    }

    public boolean getAntiAliasing() {
        return antiAliasing;
    }
}
