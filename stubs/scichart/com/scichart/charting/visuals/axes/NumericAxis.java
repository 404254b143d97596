// Stand-in for SciChart's NumericAxis (a helper the app reaches through SciChartBuilder.newNumericAxis), drawing nothing.
package com.scichart.charting.visuals.axes;

import com.scichart.data.model.DoubleRange;

/** An axis of doubles. Its visible range starts as [0, 0] and is never null. */
public class NumericAxis extends AxisBase {
    private final DoubleRange visibleRange = new DoubleRange();

    @Override
    public DoubleRange getVisibleRange() {
        return visibleRange;
    }

    @Override
    public DoubleRange getDataRange() {
        double[] mm = dataMinMax();
        if (mm == null) {
            return new DoubleRange();
        }
        return new DoubleRange(mm[0], mm[1]);
    }
}
