// Stand-in for SciChart's Direction2D, drawing nothing.
package com.scichart.charting;

/** The directions a modifier acts in. Only the constants the app uses exist. */
public enum Direction2D {
    XDirection,
    XyDirection
}
