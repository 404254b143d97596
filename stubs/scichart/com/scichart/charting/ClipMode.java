// Stand-in for SciChart's ClipMode, drawing nothing.
package com.scichart.charting;

/** How a drag may go past the data extents. Only the constant the app uses exists. */
public enum ClipMode {
    StretchAtExtents
}
