// Stand-in for SciChart's XyDataSeries, drawing nothing.
package com.scichart.charting.model.dataSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the appended x and y values in order. getXValues/getYValues return snapshots.
 */
public class XyDataSeries<TX, TY> {
    private final Class<TX> xType;
    private final Class<TY> yType;
    private final List<TX> xValues = new ArrayList<>();
    private final List<TY> yValues = new ArrayList<>();

    public XyDataSeries(Class<TX> xType, Class<TY> yType) {
        this.xType = xType;
        this.yType = yType;
    }

    public synchronized void append(TX x, TY y) {
        xValues.add(xType.cast(x));
        yValues.add(yType.cast(y));
    }

    public synchronized void clear() {
        xValues.clear();
        yValues.clear();
    }

    public synchronized int getCount() {
        return xValues.size();
    }

    public synchronized List<TX> getXValues() {
        return Collections.unmodifiableList(new ArrayList<>(xValues));
    }

    public synchronized List<TY> getYValues() {
        return Collections.unmodifiableList(new ArrayList<>(yValues));
    }
}
