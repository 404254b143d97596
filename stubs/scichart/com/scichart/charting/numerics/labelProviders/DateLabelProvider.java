// Stand-in for SciChart's DateLabelProvider, drawing nothing.
package com.scichart.charting.numerics.labelProviders;

import com.scichart.charting.visuals.axes.IAxis;
import com.scichart.charting.visuals.axes.IDateAxis;

import java.text.DateFormat;
import java.util.Date;

/**
 * Label provider for a date axis. The protected field {@code axis} is null until the provider is
 * set on an axis with IAxis.setLabelProvider, which calls init(axis).
 */
public class DateLabelProvider implements ILabelProvider {
    protected IDateAxis axis;
    private final ILabelFormatter<IDateAxis> formatter;

    public DateLabelProvider() {
        this.formatter = null;
    }

    public DateLabelProvider(ILabelFormatter<IDateAxis> formatter) {
        this.formatter = formatter;
    }

    @Override
    public void init(IAxis axis) {
        if (!(axis instanceof IDateAxis)) {
            throw new IllegalArgumentException("DateLabelProvider needs a date axis");
        }
        this.axis = (IDateAxis) axis;
        if (formatter != null) {
            formatter.update(this.axis);
        }
    }

    /** Value is epoch milliseconds. Without a formatter, uses the default date-time format. */
    @Override
    public String formatLabel(double value) {
        if (formatter != null) {
            return formatter.formatLabel(value);
        }
        return DateFormat.getDateTimeInstance().format(new Date((long) value));
    }
}
