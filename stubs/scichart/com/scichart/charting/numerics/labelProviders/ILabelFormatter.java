// Stand-in for SciChart's ILabelFormatter, drawing nothing.
package com.scichart.charting.numerics.labelProviders;

import com.scichart.charting.visuals.axes.IAxis;

/** Formats labels for an axis of type TAxis. */
public interface ILabelFormatter<TAxis extends IAxis> {
    /** Told which axis it formats for when its provider is attached. */
    void update(TAxis axis);

    String formatLabel(double value);
}
