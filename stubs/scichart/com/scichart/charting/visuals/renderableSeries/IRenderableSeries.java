// Stand-in for SciChart's IRenderableSeries, drawing nothing.
package com.scichart.charting.visuals.renderableSeries;

import com.scichart.charting.model.dataSeries.XyDataSeries;

/** A series shown on a surface; it only keeps its data series. */
public interface IRenderableSeries {
    XyDataSeries<?, ?> getDataSeries();
}
