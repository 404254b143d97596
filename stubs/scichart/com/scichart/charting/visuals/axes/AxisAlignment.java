// Stand-in for SciChart's AxisAlignment, drawing nothing.
package com.scichart.charting.visuals.axes;

/** Where an axis sits. Only the constant the app uses exists. */
public enum AxisAlignment {
    Left
}
