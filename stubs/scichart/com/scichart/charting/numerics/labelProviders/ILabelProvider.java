// Stand-in for SciChart's ILabelProvider (a helper the app does not name), drawing nothing.
package com.scichart.charting.numerics.labelProviders;

import com.scichart.charting.visuals.axes.IAxis;

/** Turns axis values into label text. An axis calls init(this) when the provider is set on it. */
public interface ILabelProvider {
    void init(IAxis axis);

    String formatLabel(double value);
}
