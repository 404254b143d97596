// Stand-in for SciChart's IAxis, drawing nothing.
package com.scichart.charting.visuals.axes;

import com.scichart.charting.numerics.labelProviders.ILabelProvider;
import com.scichart.data.model.IRange;

/** An axis: an id, a visible range, the data range of the series on its surface, a label provider. */
public interface IAxis {
    String getAxisId();

    /** The live visible range object (never null); changing it changes the axis. */
    IRange<?> getVisibleRange();

    /**
     * A new range spanning the finite values of every series on the parent surface (x values for
     * an x axis, y values for a y axis). With no data, or no parent surface, a default range.
     */
    IRange<?> getDataRange();

    /** Sets the visible range to the given range's min and max at once (no animation). */
    void animateVisibleRangeTo(IRange<?> range, long durationMs);

    /** Keeps the provider and calls provider.init(this). */
    void setLabelProvider(ILabelProvider labelProvider);

    ILabelProvider getLabelProvider();
}
