/*
 * Derives chart series from logged sensor rows, where each LogDataPoint holds a Date and one value
 * per sensor field. Row lists become single-value DataPoint arrays, either by summing chosen
 * fields or through a per-row formula such as vapor pressure, NDVI or PRI. Those arrays are then
 * cut into local days with splitDataByDays. Each day is reduced to one total (DLI, energy or
 * photoperiod), stamped at that day's local midnight by getBeginningOfDay. Several helpers clamp
 * negative values in place, so they change the arrays passed to them.
 */
package com.renbetor.apogeeconnect.configuration;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.renbetor.apogeeconnect.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains utilities to manipulate log datasets
 */
public class DatasetUtils {
    /**
     * Public static mutable fields shared by every caller; none of the methods in this class read
     * or write them.
     */
    public static ArrayList<String> StringDataTransferList = new ArrayList<>(0);
    public static List<LogDataPoint> DataPointTransferList = new ArrayList<>(0);
    public static TimeZone DatasetTimezone = null;
    public static final long SECONDS_IN_MINUTE = 60;
    public static final long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * 60;
    public static final long SECONDS_IN_DAY = SECONDS_IN_HOUR * 24;
    public static final long SECONDS_IN_2_DAYS = SECONDS_IN_DAY * 2;
    public static final long SECONDS_IN_WEEK = SECONDS_IN_DAY * 7;
    /**
     * A month is counted as 30 days here, so SECONDS_IN_4_MONTHS is 120 days, not a calendar span.
     */
    public static final long SECONDS_IN_MONTH = SECONDS_IN_DAY * 30;
    public static final long SECONDS_IN_4_MONTHS = SECONDS_IN_MONTH * 4;
    public static final long SECONDS_IN_100_DAYS = SECONDS_IN_DAY * 100;
    /**
     * 86,400,000; it is used only by getBeginningOfDay, to detect a rollback of a whole day or
     * more.
     */
    public static final long MILLISECONDS_IN_DAY = SECONDS_IN_DAY * 1000;
    /**
     * A single shared SimpleDateFormat; getBeginningOfDay changes its time zone on every call, so
     * whoever formats with it later gets the zone of the most recent call.
     */
    public static final SimpleDateFormat DEBUG_TIME_FORMAT = new SimpleDateFormat("MMM dd yyyy HH:mm:ss z", Locale.US);
    //Not a deep copy
    public static class MeasurementPoint{
        public long timestamp;
        public double[] measurements;
        public MeasurementPoint(){
        }
        public MeasurementPoint(final long timestamp){
            this.timestamp = timestamp;
        }
        public MeasurementPoint(final long timestamp, final double[] measurements){
            this.measurements = measurements;
            this.timestamp = timestamp;
        }
        public MeasurementPoint(final MeasurementPoint old){
            this.timestamp = old.timestamp;
            this.measurements = old.measurements;
        }
    }
    /**
     * Timestamps are epoch milliseconds, as taken from Date.getTime(); both fields default to 0,
     * which is also the value left when a row is too short.
     */
    public static class DataPoint{
        public long timestamp = 0;
        public double value=0;
    }
    public static class LogDataPoint {
        public Date timestamp;
        public double measurements[];
    }
    /**
     * Shows an alert with a fixed title and message; the OK button has a null listener, so it only
     * dismisses the dialog.
     */
    public static void showPlaceholderDialog(final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Alex Made an Oopsie!");
        builder.setMessage("If you're reading this, it means Alex forgot to replace this placeholder dialog. Send a screenshot to alex.morgan@mail.example of this to shame him.");
        builder.setPositiveButton(R.string.dialog_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    public static double calculateSaturationVaporPressure(final double temperature){
        // The argument must use the same temperature scale as the formula's constants; the result
        // carries the unit of its 0.61121 leading factor.
        return 0.61121 * Math.exp(((18.678 - temperature / 234.5) * temperature) / (257.14 + temperature));
    }

    public static double calculateDewPoint(final double vaporPressure){
        // Takes the pressure in the same unit as calculateSaturationVaporPressure. A pressure of
        // zero or below gives NaN, because the logarithm is then -Infinity or NaN. For example, 0
        // makes the numerator and denominator ±Infinity.
        return 257.14 * Math.log(vaporPressure / 0.61121) / (18.678 - Math.log(vaporPressure / 0.61121));
    }

    /**
     * Relative humidity is read as percent, so 50 becomes 0.5 before it scales the saturation
     * pressure. Rows shorter than the larger field index keep value 0 but still get their
     * timestamp, so output length always equals input length.
     */
    static DataPoint[] calculateVaporPressure(final List<LogDataPoint> data, final int temperatureField, final int humidityField){
        final DataPoint[] out = new DataPoint[data.size()];
        for(int i=0; i<data.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data.get(i).timestamp.getTime();
            if(data.get(i).measurements.length>Math.max(temperatureField, humidityField)) {
                final double temperature = data.get(i).measurements[temperatureField];
                final double rh = data.get(i).measurements[humidityField] / 100;
                pt.value = rh * calculateSaturationVaporPressure(temperature);
            }
            out[i] = pt;
        }
        return out;
    }

    static DataPoint[] calculateVaporPressureDeficit(final List<LogDataPoint> data, final int temperatureField, final int humidityField){
        final DataPoint[] out = new DataPoint[data.size()];
        for(int i=0; i<data.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data.get(i).timestamp.getTime();
            if(data.get(i).measurements.length>Math.max(temperatureField, humidityField)) {
                final double temperature = data.get(i).measurements[temperatureField];
                final double rh = data.get(i).measurements[humidityField];
                final double saturationVaporPressure = calculateSaturationVaporPressure(temperature);
                // The deficit is saturation × (1 − rh/100). For example, rh 60 and saturation 3.0
                // give 3.0 − 1.8 = 1.2.
                pt.value = saturationVaporPressure - rh / 100 * saturationVaporPressure;
            }
            out[i] = pt;
        }
        return out;
    }

    static DataPoint[] calculateDewPoint(final List<LogDataPoint> data, final int temperatureField, final int humidityField){
        final DataPoint[] out = new DataPoint[data.size()];
        for(int i=0; i<data.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data.get(i).timestamp.getTime();
            if(data.get(i).measurements.length>Math.max(temperatureField, humidityField)) {
                final double temperature = data.get(i).measurements[temperatureField];
                final double rh = data.get(i).measurements[humidityField];
                final double saturationVaporPressure = calculateSaturationVaporPressure(temperature);
                // Computes the actual vapor pressure as in calculateVaporPressure, then converts
                // it back to a temperature.
                pt.value = calculateDewPoint(rh / 100 * saturationVaporPressure);
            }
            out[i] = pt;
        }
        return out;
    }
    /**
     * Counts time from the first to the last point of each run of points at or above the
     * threshold. The gap after a run's last point is never counted. Example with threshold 5 and
     * points at 0h, 1h, 2h and 3h with values 10, 10, 0, 10: the first run adds 1h and the lone
     * point at 3h adds 0h, so the result is 1.0.
     */
    static double calculatePhotoperiodOfDay(final DataPoint[] data, final double threshold){
        if(data.length == 0){
            return 0.0;
        }
        long sum = 0;
        long lastChangeTimestamp = data[0].timestamp;
        long startTimestamp = data[0].timestamp;
        boolean state = false;
        for(int i = 0; i<data.length; i++){
            // The comparison uses >=, so a value exactly equal to the threshold counts as light.
            final boolean aboveThreshold = data[i].value >= threshold;
            if(!state){
                if(aboveThreshold){
                    startTimestamp = data[i].timestamp;
                    lastChangeTimestamp = data[i].timestamp;
                    state = true;
                }
            }else{
                if(aboveThreshold){
                    lastChangeTimestamp = data[i].timestamp;
                }else{
                    sum += lastChangeTimestamp - startTimestamp;
                    state = false;
                }
            }
        }
        // Closes a run that is still open at the last point; without this step, light lasting to
        // the end of the day would be lost.
        if(state){
            sum += lastChangeTimestamp - startTimestamp;
        }
        return (double)sum / 3_600_000; // millis -> hours
    }

    /**
     * Wraps each value in a one-element measurements array, so downstream code reads it as field
     * 0.
     */
    public static List<LogDataPoint> convertDataPointArrayToLogDataPointList(final DataPoint[] data){
        final List<LogDataPoint> out = new ArrayList<>(data.length);
        for(DataPoint dataPoint : data){
            LogDataPoint pt = new LogDataPoint();
            pt.timestamp = new Date(dataPoint.timestamp);
            pt.measurements = new double[]{dataPoint.value};
            out.add(pt);
        }
        return out;
    }

    /**
     * Divides the numerator values by the denominator values. Negative inputs are clamped to 0 in place,
     * and the returned array shares its points with the numerator array.
     */
    public static DataPoint[] calculateRatioArray(final DataPoint[] numerator, final DataPoint[] denominator){
        final DataPoint[] out = new DataPoint[numerator.length];
        for(int i=0; i<numerator.length; i++){
            out[i] = numerator[i];
            if(numerator[i].value < 0.0){
                numerator[i].value = 0.0;
            }
            if(denominator[i].value < 0.0){
                denominator[i].value = 0.0;
            }
            // A positive value over zero gives Infinity and becomes 0. A zero over zero gives NaN
            // and becomes -0.0, which keeps the two cases apart while both compare equal to 0.
            out[i].value = numerator[i].value / denominator[i].value;
            if(Double.isInfinite(out[i].value)){
                out[i].value = 0.0;
            }
            if(Double.isNaN(out[i].value)){
                out[i].value = -0.0;
            }
        }
        return out;
    }

    /**
     * Calculates the share of the first values in the sum of both values, in percent.
     * Points where both values are below the threshold are set to 0.
     */
    public static DataPoint[] calculatePercentageArray(final DataPoint[] first, final DataPoint[] second, final Double threshold){
        // Unlike calculateRatioArray, the outputs are new points, but negative inputs in both
        // arrays are still clamped in place. The threshold is unboxed, so a null threshold throws
        // NullPointerException.
        final DataPoint[] out = new DataPoint[first.length];
        for(int i=0; i<first.length; i++){
            if(first[i].value < 0.0){
                first[i].value = 0.0;
            }
            if(second[i].value < 0.0){
                second[i].value = 0.0;
            }
            DataPoint pt = new DataPoint();
            pt.timestamp = first[i].timestamp;
            out[i] = pt;
            // Example: first 30 and second 10 give 30 × 100 / 40 = 75. Both 0 gives NaN, which the
            // next check turns into 0.
            pt.value = first[i].value * 100.0 / (first[i].value + second[i].value);
            if(Double.isInfinite(pt.value) || Double.isNaN(pt.value)){
                pt.value = 0.0;
            }
            // The cutoff is applied last, so it overrides any computed percentage whenever both
            // inputs are below the threshold.
            if(second[i].value < threshold && first[i].value < threshold){
                pt.value = 0.0;
            }
        }
        return out;
    }

    /**
     * Moves the instant to 00:00:00.000 of its calendar day in the given zone. For example, 15:30
     * local becomes 00:00 local of the same date. It also sets the zone of DEBUG_TIME_FORMAT as a
     * side effect.
     */
    public static long getBeginningOfDay(final long timestamp, final TimeZone timeZone){
        DEBUG_TIME_FORMAT.setTimeZone(timeZone);
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);
        cal.setTimeInMillis(timestamp);
        final long before = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        final long after = cal.getTimeInMillis();
        final long difference = before - after;
        // Truncating within a day always moves back by less than 86,400,000 ms, so a larger gap is
        // only logged and the computed time is still returned.
        if(difference >= MILLISECONDS_IN_DAY){//Less than a day should be rolled back in this calculation
            Log.e("DATASET UTILS", "ROLLED BACK DAY WAY TOO FAR\nInitial Calendar time: "+before
                    +
                    " After Calendar time: "+after+
                    " Difference: "+difference);
        }
        return cal.getTimeInMillis();
    }
    /**
     * Each element is expected to be one day from splitDataByDays. The output point is stamped at
     * that day's local midnight, taken from the day's first point.
     */
    public static List<LogDataPoint> calculateDLI(final List<DataPoint[]> data, final TimeZone timeZone){
        final List<LogDataPoint> out = new ArrayList<>(data.size());
        for(DataPoint[] day : data){
            final double PPFD = calculateDLIOfDay(day); // mol/m^2
            if(day.length>0) {//If there are no measurements in the day just skip it
                final long timestamp = getBeginningOfDay(day[0].timestamp, timeZone);
                LogDataPoint pt = new LogDataPoint();
                pt.timestamp = new Date(timestamp);
                pt.measurements = new double[]{PPFD};
                out.add(pt);
            }
        }
        return out;
    }
    public static List<LogDataPoint> calculateTotalEnergy(final List<DataPoint[]> data, final TimeZone timeZone){
        final List<LogDataPoint> out = new ArrayList<>(data.size());
        for(DataPoint[] day : data){
            final double wattSum = calculateEnergyOfDay(day); // kW*hours/m^2
            if(day.length>0) {
                final long timestamp = getBeginningOfDay(day[0].timestamp, timeZone);
                LogDataPoint pt = new LogDataPoint();
                pt.timestamp = new Date(timestamp);
                pt.measurements = new double[]{wattSum};
                out.add(pt);
            }
        }
        return out;
    }
    /**
     * The threshold is unboxed when it is passed on, so null throws NullPointerException.
     */
    public static List<LogDataPoint> calculatePhotoperiod(final List<DataPoint[]> data, final TimeZone timeZone, final Double darkThreshold){
        final List<LogDataPoint> out = new ArrayList<>(data.size());
        for(DataPoint[] day : data){
            final double photoPeriod = calculatePhotoperiodOfDay(day, darkThreshold); // hours
            if(day.length>0) {
                final long timestamp = getBeginningOfDay(day[0].timestamp, timeZone);
                LogDataPoint pt = new LogDataPoint();
                pt.timestamp = new Date(timestamp);
                pt.measurements = new double[]{photoPeriod};
                out.add(pt);
            }
        }
        return out;
    }

    /**
     *  This method keeps only the values of a list of log data points whose indexes are in the fields array
     * @param data List of points
     * @param fields Indexes of fields to keep
     * @return A list of data points in the same order as the input
     * The output points contain the fields in the order of the fields array; invalid indexes give 0
     */
    static List<LogDataPoint> excludeSomeFields(final List<LogDataPoint> data, final int[] fields){
        List<LogDataPoint> out = new ArrayList<>(data.size());
        for(int i=0; i<data.size(); i++){
            LogDataPoint pt = new LogDataPoint();
            // The Date object is shared with the input row, not copied.
            pt.timestamp = data.get(i).timestamp;
            pt.measurements = new double[fields.length];
            int j=0;
            for(int field : fields) {
                if(field<data.get(i).measurements.length && field >= 0) {
                    pt.measurements[j] = data.get(i).measurements[field];
                }
                j++;
            }
            out.add(pt);
        }
        return out;
    }
    /**
     * Sums the selected fields into one value and skips out-of-range indexes. For example, fields
     * {0, 2} over measurements [1, 2, 3] give 4. A repeated index is added twice.
     */
    static DataPoint[] convertLogDataPointListToDataPointArray(final List<LogDataPoint> list, final int[] fields){
        final DataPoint[] out = new DataPoint[list.size()];

        for(int i=0; i<list.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = list.get(i).timestamp.getTime();
            pt.value=0.0f;
            for(int field : fields) {
                if(field < list.get(i).measurements.length && field >= 0) {
                    pt.value += list.get(i).measurements[field];
                }
            }
            out[i] = pt;
        }
        return out;
    }

    /**
     *
     * @param data Array of DataPoints containing the timestamp and PPFD value for the day
     * @return the DLI value in mol/m^2 of the dataset
     */
    static double calculateDLIOfDay(final DataPoint[] data){
        double sum = 0;
        for(int i=1; i<data.length; i++) {
            final long timeBetween = data[i].timestamp - data[i-1].timestamp;
            // Trapezoid rule over each interval, with the time converted from ms to seconds. For
            // example, 100 at both ends of a one-hour gap gives 100 × 3,600,000 / 1000 = 360,000
            // µmol/m², which is 0.36 mol/m² after the division below. Fewer than two points give
            // 0.
            final double PPFD = ((data[i].value + data[i-1].value)/2)*timeBetween/1000; // micromol/m^2
            sum += PPFD;
        }
        return sum/1_000_000; // mol/m^2
    }

    /**
     *
     * @param data Array of DataPoints containing the timestamp and irradiance value for the day
     * @return the energy in kW*hours/m^2 of the dataset
     */
    static double calculateEnergyOfDay(final DataPoint[] data){
        double sum = 0;
        for(int i=1; i<data.length; i++) {
            final long timeBetween = data[i].timestamp - data[i-1].timestamp;
            // Dividing watts × ms by 3.6E06 gives watt-hours. For example, 500 W/m² held for one
            // hour gives 500 Wh/m², and the division below turns it into 0.5 kWh/m².
            final double energy = ((data[i].value + data[i-1].value)/2)*timeBetween/3.6E06; // W*hours/m^2
            sum += energy;
        }
        return sum/1000; // kW*hours/m^2
    }

    /**
     * Filters out values that are outside of the normal range
     * @param in List of points
     * @param UPPER_THRESHOLD Values above this mark a point as an outlier
     * @param LOWER_THRESHOLD Values below this mark a point as an outlier
     * @return The points that have no outlying values
     */
    public static List<LogDataPoint> removeOutliers(final List<LogDataPoint> in, final double UPPER_THRESHOLD, final double LOWER_THRESHOLD){
        List<LogDataPoint> out = new ArrayList<>(in.size());
        for(LogDataPoint pt : in){
            boolean isOutlier = false;
            // A single field outside the bounds drops the whole row. NaN fails both comparisons,
            // so it is never treated as an outlier. Kept rows are the input objects themselves.
            for(double field : pt.measurements){
                isOutlier = isOutlier || field>UPPER_THRESHOLD || field<LOWER_THRESHOLD;
            }
            if(!isOutlier){
                out.add(pt);
            }
        }
        return out;
    }

    /**
     * Calculates an NDVI value from the red and near-infrared readings of a bottom and a top sensor
     */
    static DataPoint[] calculateNDVIIndex(final List<LogDataPoint> data, final int RedBottomField, final int RedTopField, final int NIRBottomField, final int NIRTopField){
        final DataPoint[] out = new DataPoint[data.size()];
        for(int i=0; i<data.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data.get(i).timestamp.getTime();
            pt.value = 0.0f;
            // Requires at least four measurements, but the four field indexes are used as given.
            // The result is (top − bottom) / (top + bottom) of the two NIR/red ratios. For
            // example, ratioTop 3 and ratioBottom 1 give 0.5.
            if(data.get(i).measurements.length>=4){
                final LogDataPoint vals = data.get(i);
                final double RedBottom = vals.measurements[RedBottomField];
                final double RedTop = vals.measurements[RedTopField];
                final double NIRBottom = vals.measurements[NIRBottomField];
                final double NIRTop = vals.measurements[NIRTopField];
                final double ratioBottom = NIRBottom/RedBottom;
                final double ratioTop = NIRTop/RedTop;
                pt.value = (ratioTop - ratioBottom)/(ratioTop+ratioBottom);
            }
            out[i] = pt;
        }
        return out;
    }


    static DataPoint[] calculateApproximateNDVIIndex(final List<LogDataPoint> data, final int RedField, final int NIRField, final double NIRMultiplier){
        final DataPoint[] out = new DataPoint[data.size()];
        for(int i=0; i<data.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data.get(i).timestamp.getTime();
            pt.value = 0.0f;
            if(data.get(i).measurements.length>=2){
                final LogDataPoint vals = data.get(i);
                final double red = vals.measurements[RedField];
                final double nir = vals.measurements[NIRField]*NIRMultiplier;
                // Example: red 1, NIR 2 and multiplier 1.5 give nir 3, so (3 − 1) / (3 + 1) = 0.5.
                pt.value = (nir-red)/(nir+red);
            }
            out[i] = pt;
        }
        return out;
    }
    static DataPoint[] calculatePRIIndex(final List<LogDataPoint> data, final int Red531MetField, final int Red570MetField, final int Red531DarkField, final int Red570DarkField){
        final DataPoint[] out = new DataPoint[data.size()];
        for(int i=0; i<data.size(); i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data.get(i).timestamp.getTime();
            pt.value = 0.0f;
            if(data.get(i).measurements.length>=4){
                final LogDataPoint vals = data.get(i);
                final double Red531Met = vals.measurements[Red531MetField];
                final double Red570Met = vals.measurements[Red570MetField];
                final double Red531Dark = vals.measurements[Red531DarkField];
                final double Red570Dark = vals.measurements[Red570DarkField];
                // Each ratio is the dark reading over the matching reading at the other position.
                // The index is (r531 − r570) / (r531 + r570).
                final double ratio531 = Red531Dark/Red531Met;
                final double ratio570 = Red570Dark/Red570Met;
                pt.value = (ratio531 - ratio570)/(ratio531+ratio570);
            }
            out[i] = pt;
        }
        return out;
    }
    static List<LogDataPoint> calculateReflectance(final List<LogDataPoint> data, final int RedBottomField, final int RedTopField, final int NIRBottomField, final int NIRTopField){
        final List<LogDataPoint> out = new ArrayList<>(data.size());
        for(int i=0; i<data.size(); i++){
            LogDataPoint pt = new LogDataPoint();
            pt.timestamp = data.get(i).timestamp;
            // Output rows have exactly two values: [0] is the bottom NIR/red ratio and [1] is the
            // top one. Both stay 0 when the input row has fewer than four values.
            pt.measurements = new double[2];
            if(data.get(i).measurements.length>=4){
                final LogDataPoint vals = data.get(i);
                final double RedBottom = vals.measurements[RedBottomField];
                final double RedTop = vals.measurements[RedTopField];
                final double NIRBottom = vals.measurements[NIRBottomField];
                final double NIRTop = vals.measurements[NIRTopField];
                final double ratioBottom = NIRBottom/RedBottom;
                final double ratioTop = NIRTop/RedTop;
                pt.measurements[0] = ratioBottom;
                pt.measurements[1] = ratioTop;
            }
            out.add(pt);
        }
        return out;
    }

    static DataPoint[] calculatePFDFromEFD(final DataPoint[] data){
        final DataPoint[] out = new DataPoint[data.length];
        for(int i=0; i<data.length; i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data[i].timestamp;
            pt.value = data[i].value*3;
            out[i] = pt;
        }
        return out;
    }

    static DataPoint[] calculateEFDFromIndex(final DataPoint[] data){
        final DataPoint[] out = new DataPoint[data.length];
        for(int i=0; i<data.length; i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data[i].timestamp;
            pt.value = data[i].value/5.6;
            out[i] = pt;
        }
        return out;
    }
    static DataPoint[] calculatePFDFromIndex(final DataPoint[] data){
        final DataPoint[] out = new DataPoint[data.length];
        for(int i=0; i<data.length; i++){
            DataPoint pt = new DataPoint();
            pt.timestamp = data[i].timestamp;
            // Dividing by 5.6 and multiplying by 2.8 halves the value. For example, 11.2 becomes
            // 5.6, while calculateEFDFromIndex gives 2.0 for the same input.
            pt.value = data[i].value/5.6*2.8;
            out[i] = pt;
        }
        return out;
    }

    /**
     * Splits apart a sorted array of DataPoints in according to a TimeZone into a list of arrays of DataPoints.
     * Each element is a day in the timezone given.
     * @param in Sorted array of points
     * @param timeZone TimeZone whose days are used for splitting
     * @return List of arrays, one per day
     */
    static List<DataPoint[]> splitDataByDays(final DataPoint[] in, final TimeZone timeZone){

        if(in.length<=0){
            return new ArrayList<>(0);
        }

        // The calendar starts on the first point's day, so the first pass through the loop never
        // splits. Day boundaries follow the given zone because the zone is applied before each
        // field read.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(in[0].timestamp);
        cal.setTimeZone(timeZone);
        Log.d("DATASET UTILS", "Timezone for splitting data"+timeZone.getDisplayName()+" offset: "+timeZone.getRawOffset());
        List<DataPoint[]> out = new ArrayList<>();
        int startIndex = 0;
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);
        for(int i=0; i<in.length; i++){
            cal.setTimeInMillis(in[i].timestamp);
            cal.setTimeZone(timeZone);
            // A new array begins each time the day-of-year differs from the previous point. For
            // example, in UTC, points at 23:00 and at 01:00 the next day fall into separate
            // arrays. Input that is not sorted can therefore yield several arrays for the same
            // day.
            if(currentDay!=cal.get(Calendar.DAY_OF_YEAR)){
                DataPoint[] day = new DataPoint[i-startIndex];
                System.arraycopy(in, startIndex, day, 0, day.length);
                out.add(day);
                startIndex = i;
                currentDay = cal.get(Calendar.DAY_OF_YEAR);
            }

        }
        // The last day runs through the last point.
        out.add(java.util.Arrays.copyOfRange(in, startIndex, in.length));

        return out;
    }
}
