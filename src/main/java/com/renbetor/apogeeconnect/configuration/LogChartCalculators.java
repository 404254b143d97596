/*
 * Holds a fixed set of shared calculators that turn a list of logged sensor points into the series
 * a chart shows. Each one is an anonymous LogChartCalculator stored in a public static final
 * field. Channel selection goes through convertLogDataPointListToDataPointArray with an array of
 * channel indices, and array results are wrapped back into a log list with
 * convertDataPointArrayToLogDataPointList. The day-based calculators place splitDataByDays between
 * selection and computation, using the time zone from DataCalculatorMetaInfo. No calculator has
 * fields, so one instance can serve any number of callers.
 */
package com.renbetor.apogeeconnect.configuration;

import java.util.List;

import static com.renbetor.apogeeconnect.configuration.DatasetUtils.calculateRatioArray;
import static com.renbetor.apogeeconnect.configuration.DatasetUtils.convertDataPointArrayToLogDataPointList;
import static com.renbetor.apogeeconnect.configuration.DatasetUtils.convertLogDataPointListToDataPointArray;

/**
 * Comprehensive collection of logs charts data calculator
 * of connected sensors.
 */
public class LogChartCalculators {
    /**
     * Returns raw log data unchanged
     */
    public static final LogChartCalculator rawLogs = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {
            // The caller's own list instance is returned, so a consumer that changes the result
            // also changes the input. calculatorMetaInfo is never read here, so it may be null.
            return dataPoints;
        }
    };
    /**
     * Returns log data of channel 0
     */
    public static final LogChartCalculator justCh0 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // The index array {0} keeps only channel 0 when the log list becomes a DataPoint
            // array, and the array is then wrapped back into a log list. calculatorMetaInfo is not
            // read, so a null value is accepted here and in the other single-channel calculators.
            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0}));

        }
    };
    /**
     * Returns log data of channel 1
     */
    public static final LogChartCalculator justCh1 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same round trip as justCh0; only the channel index differs.
            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{1}));

        }
    };
    /**
     * Returns log data of channel 2
     */
    public static final LogChartCalculator justCh2 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same round trip with index 2.
            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{2}));

        }
    };
    /**
     * Returns log data of channel 3
     */
    public static final LogChartCalculator justCh3 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{3}));

        }
    };
    /**
     * Returns log data of channel 4
     */
    public static final LogChartCalculator justCh4 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same round trip with index 4.
            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{4}));

        }
    };
    /**
     * Returns log data of channel 5
     */
    public static final LogChartCalculator justCh5 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same round trip with index 5, the highest index used in this class.
            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{5}));

        }
    };
    /**
     * Returns log data of channel 0 and 1
     */
    public static final LogChartCalculator justCh0And1 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                                        final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Unlike the single-channel calculators, this passes the index array to
            // excludeSomeFields and returns that list directly, with no DataPoint array round
            // trip.
            return DatasetUtils.excludeSomeFields(dataPoints, new int[]{0, 1});

        }
    };
    /**
     * Returns log data of channel 0, 1, 2 and 3
     */
    public static final LogChartCalculator justCh0_1_2_3 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                                        final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same excludeSomeFields call as justCh0And1, but with four indices; changing which
            // channels are involved only means editing this array.
            return DatasetUtils.excludeSomeFields(dataPoints, new int[]{0, 1, 2, 3});

        }
    };
    /**
     * Returns daily light integral of channel 0
     */
    public static final LogChartCalculator dailyLightIntegralOfCh0 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Channel 0 is extracted before the split, so each day group holds only that channel.
            // The same timeZone goes to both splitDataByDays and calculateDLI, so both steps use
            // one zone. A null calculatorMetaInfo throws NullPointerException here.
            final List<DatasetUtils.DataPoint[]> splitLogDataPoints = DatasetUtils.splitDataByDays(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0}), calculatorMetaInfo.timeZone);

            // calculateDLI already returns a log list, so no conversion back is needed.
            return DatasetUtils.calculateDLI(splitLogDataPoints, calculatorMetaInfo.timeZone);

        }
    };
    /**
     * Returns daily light integral of channel 1
     */
    public static final LogChartCalculator dailyLightIntegralOfCh1 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Identical to dailyLightIntegralOfCh0 except that channel 1 is extracted.
            final List<DatasetUtils.DataPoint[]> splitLogDataPoints = DatasetUtils.splitDataByDays(convertLogDataPointListToDataPointArray(dataPoints, new int[]{1}), calculatorMetaInfo.timeZone);

            return DatasetUtils.calculateDLI(splitLogDataPoints, calculatorMetaInfo.timeZone);

        }
    };
    /**
     * Returns photo period of channel 0
     */
    public static final LogChartCalculator photoperiodOfCh0 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same per-day split of channel 0 as the daily light integral calculator.
            final List<DatasetUtils.DataPoint[]> splitLogDataPoints = DatasetUtils.splitDataByDays(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0}), calculatorMetaInfo.timeZone);

            // Besides the time zone, this also reads darkThreshold from the meta info, so both
            // fields feed the daily result.
            return DatasetUtils.calculatePhotoperiod(splitLogDataPoints, calculatorMetaInfo.timeZone, calculatorMetaInfo.darkThreshold);

        }
    };
    /**
     * Returns percentage of channel 1 in channel 0 and 1
     */
    public static final LogChartCalculator percentCh1inCh0AndCh1 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Channel 1 is extracted first because calculatePercentageArray receives it as the
            // first argument.
            final DatasetUtils.DataPoint[] channel1DataArr = convertLogDataPointListToDataPointArray(dataPoints, new int[]{1});

            final DatasetUtils.DataPoint[] channel0DataArr = convertLogDataPointListToDataPointArray(dataPoints, new int[]{0});

            // The argument order is channel 1, then channel 0; swapping them changes which
            // channel's share is computed. darkThreshold is passed through from the meta info.
            final DatasetUtils.DataPoint[] result = DatasetUtils.calculatePercentageArray(channel1DataArr, channel0DataArr, calculatorMetaInfo.darkThreshold);

            return convertDataPointArrayToLogDataPointList(result);

        }
    };
    /**
     * Returns sum of channel 0 and 1
     */
    public static final LogChartCalculator sumOfCh0AndCh1 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // This is the same helper the single-channel calculators use, but it is given two
            // indices. The combined series is whatever that helper builds from channels 0 and 1,
            // and the result is wrapped back into a log list.
            return convertDataPointArrayToLogDataPointList(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0, 1}));

        }
    };
    /**
     * Returns ratio of channel 0 over 1
     */
    public static final LogChartCalculator ratioCh0overCh1 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Both channels are extracted from the same input list, so the two arrays come from
            // the same logged points.
            DatasetUtils.DataPoint[] channel0DataArr = convertLogDataPointListToDataPointArray(dataPoints, new int[]{0});

            DatasetUtils.DataPoint[] channel1DataArr = convertLogDataPointListToDataPointArray(dataPoints, new int[]{1});

            // Argument order is the only difference from ratioCh1overCh0, which passes the same
            // two arrays swapped.
            return convertDataPointArrayToLogDataPointList(calculateRatioArray(channel0DataArr, channel1DataArr));

        }
    };
    /**
     * Returns ratio of channel 1 over 0
     */
    public static final LogChartCalculator ratioCh1overCh0 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            DatasetUtils.DataPoint[] channel1DataArr = convertLogDataPointListToDataPointArray(dataPoints, new int[]{1});

            DatasetUtils.DataPoint[] channel0DataArr = convertLogDataPointListToDataPointArray(dataPoints, new int[]{0});

            // Channel 1's array goes first here, the reverse of ratioCh0overCh1.
            return convertDataPointArrayToLogDataPointList(calculateRatioArray(channel1DataArr, channel0DataArr));

        }
    };
    /**
     * Returns total energy of channel 0
     */
    public static final LogChartCalculator totalEnergyOfCh0 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Follows the same extract, then split-by-day path as the daily light integral
            // calculators.
            final List<DatasetUtils.DataPoint[]> splitLogDataPoints = DatasetUtils.splitDataByDays(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0}), calculatorMetaInfo.timeZone);

            // calculateTotalEnergy returns a log list directly, using the same time zone as the
            // split.
            return DatasetUtils.calculateTotalEnergy(splitLogDataPoints, calculatorMetaInfo.timeZone);

        }
    };
    /**
     * Returns NDVI index from channels 0 to 3
     */
    public static final LogChartCalculator ndviIndex = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // calculateNDVIIndex reads the log list itself rather than an extracted array. The
            // four channel indices are positional, so reordering them changes which channel fills
            // which role. The array result is wrapped back into a log list.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculateNDVIIndex(dataPoints, 0, 1, 2, 3));

        }
    };
    /**
     * Returns approximate NDVI index from channels 0 and 1
     */
    public static final LogChartCalculator ndviApproximateIndex = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Only two channel positions are passed here, plus alpha taken from the meta info, so
            // calculatorMetaInfo must not be null.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculateApproximateNDVIIndex(dataPoints, 0, 1, calculatorMetaInfo.alpha));

        }
    };
    /**
     * Returns PRI index from channels 0 to 3
     */
    public static final LogChartCalculator priIndex = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Uses the same four positional channel indices as ndviIndex, but a different
            // DatasetUtils computation.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculatePRIIndex(dataPoints, 0, 1, 2, 3));

        }
    };
    /**
     * Returns reflectance from channels 0 to 3
     */
    public static final LogChartCalculator reflectance = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // calculateReflectance takes and returns log lists, so no array conversion is needed
            // on either side.
            return DatasetUtils.calculateReflectance(dataPoints, 0, 1, 2, 3);

        }
    };
    /**
     * Converts UV EFD to PFD
     */
    public static final LogChartCalculator uvEFDtoPFD = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Only channel 0 is extracted before calculatePFDFromEFD; any other channels in the
            // log are dropped.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculatePFDFromEFD(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0})));

        }
    };
    /**
     * Converts UV Index to EFD
     */
    public static final LogChartCalculator uvbIndexToEFD = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same channel-0 extraction, but calculateEFDFromIndex is used.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculateEFDFromIndex(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0})));

        }
    };
    /**
     * Converts UV Index to PFD
     */
    public static final LogChartCalculator uvbIndexToPFD = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same channel-0 extraction, but calculatePFDFromIndex is used; no chaining through
            // uvbIndexToEFD takes place.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculatePFDFromIndex(convertLogDataPointListToDataPointArray(dataPoints, new int[]{0})));

        }
    };
    /**
     * Returns vapor pressure of two channels (temperature and humidity)
     */
    public static final LogChartCalculator vaporPressureTCh1HCh2 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Indices 1 and 2 follow the T-then-H order in the field name and are passed in that
            // order; swapping them would feed each channel into the other's role.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculateVaporPressure(dataPoints, 1, 2));

        }
    };
    /**
     * Returns vapor pressure deficit
     */
    public static final LogChartCalculator vaporPressureDeficitTCh1HCh2 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Uses the same channel positions as the vapor pressure calculator, with a different
            // DatasetUtils computation.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculateVaporPressureDeficit(dataPoints, 1, 2));

        }
    };
    /**
     * Returns dew points
     */
    public static final LogChartCalculator dewPointTCh1HCh2 = new LogChartCalculator() {
        @Override
        public List<DatasetUtils.LogDataPoint> calculate(final List<DatasetUtils.LogDataPoint> dataPoints,
                                      final DataCalculatorMetaInfo calculatorMetaInfo) {

            // Same channels 1 and 2 in the same order; the array result is wrapped back into a log
            // list.
            return convertDataPointArrayToLogDataPointList(DatasetUtils.calculateDewPoint(dataPoints, 1, 2));

        }
    };
}
