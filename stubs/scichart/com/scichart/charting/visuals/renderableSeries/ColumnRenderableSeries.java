// Stand-in for SciChart's column renderable series (a helper the app does not name), drawing nothing.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.charting.model.dataSeries.XyDataSeries;

/** A column (bar) series: data series, fill colour and stroke colour. */
public class ColumnRenderableSeries extends BaseRenderableSeries {
    private final int fillColor;

    public ColumnRenderableSeries(XyDataSeries<?, ?> dataSeries, int fillColor, int strokeColor) {
        super(dataSeries, strokeColor);
        this.fillColor = fillColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
