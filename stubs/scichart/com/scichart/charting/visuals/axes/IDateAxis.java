// Stand-in for SciChart's IDateAxis, drawing nothing.
package com.scichart.charting.visuals.axes;

import com.scichart.data.model.IRange;

import java.util.Date;

/** An axis of java.util.Date values; ranges give epoch milliseconds as doubles. */
public interface IDateAxis extends IAxis {
    @Override
    IRange<Date> getVisibleRange();

    @Override
    IRange<Date> getDataRange();
}
