/*
 * Formats chart date-axis labels as times of day when the visible range spans less than one day,
 * and as medium-length dates otherwise. Both constructors build the same locale-default formats
 * and apply the device's default timezone; setDateFormats can change the zone later.
 */
package com.renbetor.apogeeconnect;

import com.scichart.charting.numerics.labelProviders.DateLabelProvider;
import com.scichart.charting.numerics.labelProviders.ILabelFormatter;
import com.scichart.charting.visuals.axes.IDateAxis;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CustomLabelProvider extends DateLabelProvider {

    private DateFormat dateTimeFormat;
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    public CustomLabelProvider()
    {
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        setDateFormats(TimeZone.getDefault());
    }

    public CustomLabelProvider(ILabelFormatter<IDateAxis> formatter)
    {
        super(formatter);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        setDateFormats(TimeZone.getDefault());
    }

    /**
     * The new zone applies only to labels formatted after this call.
     */
    public void setDateFormats(TimeZone timeZone){
        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
    }

    @Override
    public String formatLabel(double value)
    {

        /*
        We want to display time if we're zoomed in closer than 24 hours on the graph
         */
        Date date = new Date((long)value);
        // The axis value is read as milliseconds since the epoch. For example, a visible span of
        // 43200000 (12 hours) shows times, while 172800000 (2 days) shows dates.
        double range = axis.getVisibleRange().getMaxAsDouble() - axis.getVisibleRange().getMinAsDouble();

        if (range < MILLISECONDS_IN_A_DAY)
        {
            return timeFormat.format(date);
        } else{
            return dateFormat.format(date);
        }


    }

    /** The number of milliseconds in a day */
    public static final long MILLISECONDS_IN_A_DAY = 86400000; //= 24 * 3600 * 1000
}
