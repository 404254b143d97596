// Stand-in for SciChart's DoubleRange (a helper the app does not name; used by the numeric axis), drawing nothing.
package com.scichart.data.model;

/** A range of doubles. A new DoubleRange() spans [0, 0]. */
public class DoubleRange implements IRange<Double> {
    private double min;
    private double max;

    public DoubleRange() {
        this(0d, 0d);
    }

    public DoubleRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public synchronized Double getMin() {
        return min;
    }

    @Override
    public synchronized Double getMax() {
        return max;
    }

    @Override
    public synchronized double getMinAsDouble() {
        return min;
    }

    @Override
    public synchronized double getMaxAsDouble() {
        return max;
    }

    @Override
    public synchronized void setMinMaxDouble(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public String toString() {
        return "DoubleRange[" + getMin() + " .. " + getMax() + "]";
    }
}
