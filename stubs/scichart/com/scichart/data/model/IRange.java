// Stand-in for SciChart's IRange, drawing nothing.
package com.scichart.data.model;

/**
 * A min/max pair. The AsDouble forms give the values as doubles; for a range of
 * java.util.Date that is epoch milliseconds.
 */
public interface IRange<T> {
    T getMin();

    T getMax();

    double getMinAsDouble();

    double getMaxAsDouble();

    /** Sets both ends from doubles (epoch milliseconds for a range of dates). */
    void setMinMaxDouble(double min, double max);
}
