/*
 * Turns one reading's raw channel values into the values that LiveValueConfiguration labels. Each
 * LiveCalculator constant reads channels by fixed index and, except for the pass-through one,
 * returns a new array that keeps some raw values and appends derived ones such as ratios,
 * percentages, normalized differences, vapor pressure deficit and dew point. Every calculator
 * apart from rawOutputs checks the input length first and returns a fixed array of zeros rather
 * than index past the end. The two static helpers do the same kind of math for a bare array and
 * for a MeasurementPoint. No calculator holds fields, so the shared instances need no call order.
 */
package com.renbetor.apogeeconnect.configuration;

public class LiveValueCalculators {

    /**
     * Negative zero: it equals 0.0 under ==, but it keeps its sign bit, so Double.equals and
     * Double.compare tell it apart from the plain 0.0 that the calculators return for short input.
     */
    public static final double DEFAULT_VALUE = -0.0;

    /**
     * Divides channel 1 by channel 0 and ignores any further entries, so {2.0, 5.0} gives 2.5. A
     * zero channel 0 is not guarded, so the result follows IEEE division: Infinity, or NaN for
     * 0/0.
     */
    public static double calculateRatioOfCh1ToCh0(double[] measurements) {
        if (measurements.length >= 2) {
            return measurements[1] / measurements[0];
        } else {
            return DEFAULT_VALUE;
        }
    }

    /**
     * Builds a new point with the same timestamp and one value, ch1 / (ch0 + ch1), as a fraction
     * that is not scaled by 100: measurements {1.0, 3.0} give 0.75. The input point is not
     * modified.
     */
    public static DatasetUtils.MeasurementPoint calculatePercentageOfCh1InCh0AndCh1(DatasetUtils.MeasurementPoint measurementPoint) {
        if (measurementPoint.measurements.length >= 2) {
            double value = measurementPoint.measurements[1] / (measurementPoint.measurements[0] + measurementPoint.measurements[1]);
            return new DatasetUtils.MeasurementPoint(measurementPoint.timestamp, new double[]{value});
        } else {
            return new DatasetUtils.MeasurementPoint(measurementPoint.timestamp, new double[]{DEFAULT_VALUE});
        }
    }

    /**
     * Returns the very array it was given, without a copy, so the output count equals the input
     * count and any write to the result also changes rawData.
     */
    public static final LiveCalculator rawOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            return rawData;
        }
    };

    public static final LiveCalculator justCh0 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if (rawData.length > 0) {
                return new double[]{rawData[0]};
            } else {
                return new double[]{0.0};
            }
        }
    };

    public static final LiveCalculator justCh0AndCh1 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if (rawData.length > 1) {
                return new double[]{rawData[0], rawData[1]};
            }else{
                return new double[]{0.0, 0.0};
            }
        }
    };

    public static final LiveCalculator justCh0AndCh1AndCh2 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if (rawData.length > 2) {
                return new double[]{rawData[0], rawData[1], rawData[2]};
            }else{
                return new double[]{0.0, 0.0, 0.0};
            }
        }
    };

    /**
     * Outputs channel 0, channel 1 and ch1 / ch0, so {800.0, 200.0} gives {800.0, 200.0, 0.25}.
     * The ratio is computed only when channel 0 is finite and non-zero; otherwise it is 0.0, while
     * both raw values still pass through unchanged.
     */
    public static final LiveCalculator albedoOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length >= 2) {
                if(rawData[0] != 0 && !Double.isNaN(rawData[0]) && !Double.isInfinite(rawData[0])) {
                    return new double[]{rawData[0], rawData[1], rawData[1] / rawData[0]};
                } else {
                    return new double[]{rawData[0], rawData[1], 0.0};
                }
            }else{
                return new double[]{0.0, 0.0, 0.0};
            }
        }
    };

    /**
     * Returns raw red and far-red, then red / far-red and far-red as a percentage of their sum,
     * both taken from copies clamped at zero: {30, 10} gives ratio 3.0 and 25.0 percent. A
     * negative reading shows unchanged in the first two slots but counts as 0 in the derived ones.
     */
    public static final LiveCalculator redFarRedOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length >= 2) {
                double red = rawData[0];
                double farred = rawData[1];

                if (red < 0) {
                    red = 0;
                }
                if (farred < 0) {
                    farred = 0;
                }

                if (farred != 0 && ! Double.isNaN(farred) && !Double.isInfinite(farred))
                    return new double[]{rawData[0], rawData[1], red / farred, farred / (red + farred) * 100.0};
                else {
                    // Reached when far-red is zero, NaN or infinite, and the ratio is then 0.0.
                    // With red 50 and far-red 0 the percentage is 0 / 50 * 100 = 0.0, and the last
                    // branch avoids the 0/0 NaN when both values are zero.
                    if(red != 0 || farred != 0)
                        return new double[]{rawData[0], rawData[1], 0.0, farred / (red + farred) * 100.0};
                    else
                        return new double[]{rawData[0], rawData[1], 0.0, 0.0};
                }
            }else{
                return new double[]{0.0, 0.0, 0.0, 0.0};
            }
        }
    };

    /**
     * Returns PAR, far-red, far-red as a percentage of their clamped sum, and the unclamped raw
     * sum: {900, 100} gives {900, 100, 10.0, 1000.0}. When far-red is zero or not finite, the
     * percentage is 0.0 but the sum is still reported.
     */
    public static final LiveCalculator parFarOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length >= 2) {
                double par = rawData[0];
                double farred = rawData[1];

                if (par < 0) {
                    par = 0;
                }
                if (farred < 0) {
                    farred = 0;
                }
                if (farred != 0 && !Double.isNaN(farred) && !Double.isInfinite(farred) && (par != 0 || farred != 0)) {

                    return new double[]{rawData[0], rawData[1], farred / (par + farred) * 100.0,
                            rawData[0] + rawData[1]};
                } else {

                        return new double[]{rawData[0], rawData[1], 0.0, rawData[0] + rawData[1]};
                }
            }else{
                return new double[]{0.0, 0.0, 0.0, 0.0};
            }
        }
    };

    /**
     * Reads alpha from metaInfo only after the length check, so short input never touches
     * metaInfo. The third value is (alpha*ch1 - ch0) / (alpha*ch1 + ch0): with alpha 1, ch0 0.1
     * and ch1 0.5 it is 0.4 / 0.6 ≈ 0.667. A zero denominator is not guarded.
     */
    public static final LiveCalculator ndviApproximationOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 2){
                return new double[]{0.0, 0.0, 0.0};
            }
            double alpha = metaInfo.alpha;
            return new double[]{rawData[0], rawData[1], (alpha * rawData[1] - rawData[0]) / (alpha * rawData[1] + rawData[0])};
        }
    };

    /**
     * Divides channels 2 and 3 by channels 0 and 1, then takes the normalized difference of the
     * two results: {100, 100, 8, 50} gives 0.08, 0.5 and 0.42 / 0.58 ≈ 0.724.
     */
    public static final LiveCalculator ndviOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 4){
                return new double[]{0.0, 0.0, 0.0, 0.0};
            }
            double red = rawData[2] / rawData[0];
            double nir = rawData[3] / rawData[1];
            return new double[]{red, nir, (nir - red) / (nir + red)};
        }
    };

    /**
     * Uses the same channel layout as ndviOutputs but subtracts the second ratio from the first:
     * {100, 100, 30, 20} gives 0.3, 0.2 and 0.1 / 0.5 = 0.2.
     */
    public static final LiveCalculator priOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 4){
                return new double[]{0.0, 0.0, 0.0, 0.0};
            }
            double greenRef = rawData[2] / rawData[0];
            double yellowRef = rawData[3] / rawData[1];
            return new double[]{greenRef, yellowRef, (greenRef - yellowRef) / (greenRef + yellowRef)};
        }
    };

    public static final LiveCalculator uvOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 1){
                return new double[]{0.0, 0.0};
            }
            return new double[]{rawData[0], rawData[0] * 3.0};
        }
    };

    /**
     * Produces channel 0, then channel 0 divided by 5.6, then 2.8 times that quotient, so the last
     * value is half of the first: 11.2 gives {11.2, 2.0, 5.6}.
     */
    public static final LiveCalculator uvbOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 1){
                return new double[]{0.0, 0.0, 0.0};
            }
            double irradiance = rawData[0];
            double pfd = irradiance / 5.6;
            double index = 2.8 * pfd;
            return new double[]{irradiance, pfd, index};
        }
    };

    public static final LiveCalculator greenhouseTempOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 2){
                return new double[]{0.0, 0.0};
            }
            return new double[]{rawData[0], rawData[1]};
        }
    };

    /**
     * Takes temperature from channel 1 and percent humidity from channel 2, then appends
     * saturation * (1 - hum / 100); at 60 percent this is 0.4 of the value from
     * DatasetUtils.calculateSaturationVaporPressure.
     */
    public static final LiveCalculator greenhouseTempHumOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 3){
                return new double[]{0.0, 0.0, 0.0};
            }
            double temp = rawData[1];
            double hum = rawData[2];
            double saturation = DatasetUtils.calculateSaturationVaporPressure(temp);
            return new double[]{rawData[0], rawData[1], rawData[2], saturation - ((hum / 100.0) * saturation)};
        }
    };

    /**
     * Passes five channels through and appends two values: saturation minus the actual vapor
     * pressure (hum / 100 * saturation), then DatasetUtils.calculateDewPoint of that actual
     * pressure. The seven-slot order is what the greenhouse profiles index into.
     */
    public static final LiveCalculator greenhouseOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 5){
                return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
            }
            double temp = rawData[1];
            double hum = rawData[2];
            double saturation = DatasetUtils.calculateSaturationVaporPressure(temp);
            double actualEa = (hum / 100.0) * saturation;
            double dp = DatasetUtils.calculateDewPoint(actualEa);
            return new double[]{rawData[0], rawData[1], rawData[2], rawData[3], rawData[4], saturation - actualEa, dp};
        }
    };

    /**
     * Works like greenhouseOutputs but needs six channels and appends channel 5 after the dew
     * point, so the derived values keep slots 5 and 6 and the humidity math still uses channel 1
     * as its temperature.
     */
    public static final LiveCalculator greenhouseDualTempOutputs = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawData, DataCalculatorMetaInfo metaInfo) {
            if(rawData.length < 6){
                return new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
            }
            double temp1 = rawData[1];
            double hum = rawData[2];
            double saturation = DatasetUtils.calculateSaturationVaporPressure(temp1);
            double actualEa = (hum / 100.0) * saturation;
            double dp = DatasetUtils.calculateDewPoint(actualEa);
            return new double[]{rawData[0], rawData[1], rawData[2], rawData[3], rawData[4], saturation - actualEa, dp, rawData[5]};
        }
    };
}
