// Stand-in for SciChart's DateAxis (a helper the app reaches through SciChartBuilder.newDateAxis), drawing nothing.
package com.scichart.charting.visuals.axes;

import com.scichart.data.model.DateRange;

import java.util.Date;

/** An axis of dates. Its visible range starts as new DateRange() and is never null. */
public class DateAxis extends AxisBase implements IDateAxis {
    private final DateRange visibleRange = new DateRange();

    @Override
    public DateRange getVisibleRange() {
        return visibleRange;
    }

    @Override
    public DateRange getDataRange() {
        double[] mm = dataMinMax();
        if (mm == null) {
            return new DateRange();
        }
        return new DateRange(new Date(Math.round(mm[0])), new Date(Math.round(mm[1])));
    }
}
