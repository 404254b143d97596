// Stand-in for SciChart's DateRange, drawing nothing.
package com.scichart.data.model;

import java.util.Date;

/**
 * A range of java.util.Date, kept as epoch milliseconds. A new DateRange() spans
 * [epoch 0, epoch 0]. getMin/getMax return new Date objects, never null.
 */
public class DateRange implements IRange<Date> {
    private long minMs;
    private long maxMs;

    public DateRange() {
        this(0L, 0L);
    }

    public DateRange(Date min, Date max) {
        this(min.getTime(), max.getTime());
    }

    private DateRange(long minMs, long maxMs) {
        this.minMs = minMs;
        this.maxMs = maxMs;
    }

    @Override
    public synchronized Date getMin() {
        return new Date(minMs);
    }

    @Override
    public synchronized Date getMax() {
        return new Date(maxMs);
    }

    @Override
    public synchronized double getMinAsDouble() {
        return minMs;
    }

    @Override
    public synchronized double getMaxAsDouble() {
        return maxMs;
    }

    @Override
    public synchronized void setMinMaxDouble(double min, double max) {
        this.minMs = Math.round(min);
        this.maxMs = Math.round(max);
    }

    @Override
    public String toString() {
        return "DateRange[" + getMin() + " .. " + getMax() + "]";
    }
}
