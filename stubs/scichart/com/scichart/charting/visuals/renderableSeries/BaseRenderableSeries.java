// Stand-in for SciChart's BaseRenderableSeries (a helper the app does not name), drawing nothing.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.charting.model.dataSeries.XyDataSeries;

/** Keeps the data series and the stroke colour. */
public abstract class BaseRenderableSeries implements IRenderableSeries {
    private final XyDataSeries<?, ?> dataSeries;
    private final int strokeColor;

    protected BaseRenderableSeries(XyDataSeries<?, ?> dataSeries, int strokeColor) {
        this.dataSeries = dataSeries;
        this.strokeColor = strokeColor;
    }

    @Override
    public XyDataSeries<?, ?> getDataSeries() {
        return dataSeries;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
