/*
 * Holds a fixed set of shared, stateless LiveCalculator instances that each turn one sample of
 * channel readings (index 0 is CH0, index 1 is CH1, and so on) into the values to chart. A caller
 * picks a calculator and passes it the raw array plus a DataCalculatorMetaInfo, which only
 * ndviIndexApproximation reads. When the sample has too few channels, each calculator returns
 * zeros instead of indexing past the end. Several calculators clamp negative readings to zero by
 * writing into the passed array, so a caller that feeds the same array to more than one calculator
 * sees those clamped values in later calls.
 */
package com.renbetor.apogeeconnect.configuration;

public class LiveChartCalculators {

    /**
     * Returns the very array it was given, not a copy, so any in-place clamping done on that array
     * by another calculator shows up in this output.
     */
    public static final LiveCalculator rawData = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            return rawReadings;
        }
    };

    /**
     * An empty sample yields a single 0, so the chart still gets exactly one value per sample.
     */
    public static final LiveCalculator justCh0 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length > 0) {
                double ch0 = rawReadings[0];
                outputValues = new double[] { ch0 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Each single-channel calculator checks length >= n+1 before reading index n; for example,
     * justCh1 on a one-element sample returns {0} rather than throwing.
     */
    public static final LiveCalculator justCh1 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 2) {
                double ch1 = rawReadings[1];
                outputValues = new double[] { ch1 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    public static final LiveCalculator justCh2 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 3) {
                double ch2 = rawReadings[2];
                outputValues = new double[] { ch2 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    public static final LiveCalculator justCh3 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 4) {
                double ch3 = rawReadings[3];
                outputValues = new double[] { ch3 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    public static final LiveCalculator justCh4 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 5) {
                double ch4 = rawReadings[4];
                outputValues = new double[] { ch4 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    public static final LiveCalculator justCh5 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 6) {
                double ch5 = rawReadings[5];
                outputValues = new double[] { ch5 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * All-or-nothing: a sample with only CH0 returns {0, 0}, not {ch0, 0}, so both series drop to
     * zero together.
     */
    public static final LiveCalculator justCh0AndCh1 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length > 1) {
                double ch0 = rawReadings[0];
                double ch1 = rawReadings[1];
                outputValues = new double[] { ch0, ch1 };
            } else {
                outputValues = new double[] { 0, 0 };
            }
            return outputValues;
        }
    };

    /**
     * Same rule with three channels: a two-element sample such as {5, 7} returns {0, 0, 0}.
     */
    public static final LiveCalculator justCh0AndCh1AndCh2 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length > 2) {
                double ch0 = rawReadings[0];
                double ch1 = rawReadings[1];
                double ch2 = rawReadings[2];
                outputValues = new double[] { ch0, ch1, ch2 };
            } else {
                outputValues = new double[] { 0, 0, 0 };
            }
            return outputValues;
        }
    };

    /**
     * Ratio of upwelling (CH1) to downwelling (CH0) after clamping both to zero or above; for
     * example, CH0 = 800 and CH1 = 200 give 0.25.
     */
    public static final LiveCalculator albedo = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 2) {
                // CH0 is the downwelling reading and CH1 the upwelling reading
                if (rawReadings[0] < 0) {
                    // Clamping writes back into the caller's array, so the negative value is lost
                    // for any later use of that sample. NaN compares false here and survives to
                    // the check below.
                    rawReadings[0] = 0;
                }
                if (rawReadings[1] < 0) {
                    rawReadings[1] = 0;
                }
                double downwelling = rawReadings[0];
                // A zero or NaN downwelling or an infinite upwelling is reported as 0 instead of
                // letting the division produce infinity or NaN.
                if (downwelling == 0 || Double.isNaN(downwelling) || Double.isInfinite(rawReadings[1])) {
                    outputValues = new double[] {0};
                } else {
                    double upwelling = rawReadings[1];
                    outputValues = new double[] {upwelling / downwelling};
                }
            } else {
                outputValues = new double[] {0};
            }
            return outputValues;
        }
    };

    /**
     * Percentage of CH1 in the CH0 + CH1 total, after clamping negatives to zero; for example, CH0
     * = 300 and CH1 = 100 give 100 * 100 / 400 = 25.
     */
    public static final LiveCalculator farRedPercentage = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 2) {
                if (rawReadings[0] < 0) {
                    rawReadings[0] = 0;
                }
                if (rawReadings[1] < 0) {
                    rawReadings[1] = 0;
                }
                // NaN on either channel, or an infinite CH1, is reported as 0 before any
                // arithmetic.
                if (Double.isNaN(rawReadings[0]) || Double.isNaN(rawReadings[1]) || Double.isInfinite(rawReadings[1])) {
                    outputValues = new double[] { 0 };
                } else if (rawReadings[0] == 0 && rawReadings[1] == 0) {
                    outputValues = new double[] { 0 };
                } else {
                    double totalPhotosyntheticallyActiveRadiation = rawReadings[0];
                    double farRedRadiation = rawReadings[1];
                    double totalPhotons = totalPhotosyntheticallyActiveRadiation + farRedRadiation;
                    outputValues = new double[] { 100 * (farRedRadiation / totalPhotons) };
                }
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * CH0 divided by CH1 after clamping; for example, CH0 = 300 and CH1 = 100 give 3.
     */
    public static final LiveCalculator farRedRatio = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 2) {
                if (rawReadings[0] < 0) {
                    rawReadings[0] = 0;
                }
                if (rawReadings[1] < 0) {
                    rawReadings[1] = 0;
                }
                // A zero CH1 (including a negative one clamped to zero) would divide by zero, so
                // it returns 0, as do NaN or infinite readings on either channel.
                if (rawReadings[1] == 0 || Double.isNaN(rawReadings[0]) || Double.isNaN(rawReadings[1]) || Double.isInfinite(rawReadings[1]) || Double.isInfinite(rawReadings[0])) {
                    outputValues = new double[] { 0 };
                }
                else {
                    double totalPhotosyntheticallyActiveRadiation = rawReadings[0];
                    double farRedRadiation = rawReadings[1];
                    double farRedRatio = totalPhotosyntheticallyActiveRadiation / farRedRadiation;
                    outputValues = new double[] { farRedRatio };
                }
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Sum after clamping, so negative readings add nothing; for example, CH0 = -4 and CH1 = 10
     * give 10, and CH0 in the array becomes 0.
     */
    public static final LiveCalculator sumOfCh0AndCh1 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 2) {
                if (rawReadings[0] < 0) {
                    rawReadings[0] = 0;
                }
                if (rawReadings[1] < 0) {
                    rawReadings[1] = 0;
                }
                if (Double.isNaN(rawReadings[0]) || Double.isNaN(rawReadings[1]) || Double.isInfinite(rawReadings[1]) || Double.isInfinite(rawReadings[0])) {
                    outputValues = new double[] { 0 };
                } else {
                    double totalPhotosyntheticallyActiveRadiation = rawReadings[0];
                    double farRedRadiation = rawReadings[1];
                    double sumOfCh0AndCh1 = totalPhotosyntheticallyActiveRadiation + farRedRadiation;
                    outputValues = new double[] { sumOfCh0AndCh1 };
                }
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Normalized difference (alpha * CH1 - CH0) / (alpha * CH1 + CH0); for example, alpha = 1, CH1
     * = 0.2, CH0 = 0.6 give -0.4 / 0.8 = -0.5. The readings are only read here, never clamped.
     */
    public static final LiveCalculator ndviIndexApproximation = new LiveCalculator() {
        @Override
        public double[] calculate(final double [] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] result;
            if (rawReadings.length < 3) {
                result = new double[] { 0 };
            } else {
                // metaInfo is dereferenced only on this branch, so it must be non-null whenever
                // the sample has three or more readings.
                double alpha = metaInfo.alpha;
                double red = rawReadings[1];
                double nir = rawReadings[0];
                double index = ((alpha * red) - nir) / ((alpha * red) + nir);
                // A zero denominator yields NaN (0/0) or infinity, both reported as 0.0.
                if (Double.isNaN(index) || Double.isInfinite(index)) {
                    result = new double[] {0.0};
                } else {
                    result = new double[] {index};
                }
            }
            return result;
        }
    };

    /**
     * Returns two values: CH2 / CH0 as the NIR reflectance and CH3 / CH1 as the red reflectance;
     * for example, {1.0, 2.0, 0.5, 0.4} gives {0.5, 0.2}. A short sample returns a single 0, one
     * value fewer than the normal output.
     */
    public static final LiveCalculator reflectance = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] result;
            if (rawReadings.length < 4) {
                result = new double[] {0};
            } else {
                double radianceCaNIR = rawReadings[0];
                double radianceCaRed = rawReadings[1];
                double irradianceNIR = rawReadings[2];
                double irradianceRed = rawReadings[3];
                double reflectanceNIR = irradianceNIR / radianceCaNIR;
                double reflectanceRed = irradianceRed / radianceCaRed;

                // Each ratio is zeroed on its own, so a zero CH0 blanks only the NIR value and
                // leaves the red value intact.
                if (Double.isNaN(reflectanceNIR) || Double.isInfinite(reflectanceNIR)) {
                    reflectanceNIR = 0.0;
                }
                if (Double.isNaN(reflectanceRed) || Double.isInfinite(reflectanceRed)) {
                    reflectanceRed = 0.0;
                }
                result = new double[] {reflectanceNIR, reflectanceRed};
            }
            return result;
        }
    };


    /**
     * Uses the same reflectance ratios as reflectance, then (red - NIR) / (red + NIR); for
     * example, NIR reflectance 0.5 and red 0.1 give -0.4 / 0.6, about -0.667.
     */
    public static final LiveCalculator ndviIndex = new LiveCalculator() {
        @Override
        public double[] calculate(final double [] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] result;
            if (rawReadings.length < 4) {
                result = new double[] { 0 };
            } else {
                double radianceCaNIR = rawReadings[0];
                double radianceCaRed = rawReadings[1];
                double irradianceNIR = rawReadings[2];
                double irradianceRed = rawReadings[3];
                double reflectanceNIR = irradianceNIR / radianceCaNIR;
                double reflectanceRed = irradianceRed / radianceCaRed;

                double ratio = reflectanceRed - reflectanceNIR;
                ratio = ratio / (reflectanceRed + reflectanceNIR);
                // Only the final value is checked, so a non-finite reflectance on either channel
                // makes the whole result 0.0.
                if (Double.isNaN(ratio) || Double.isInfinite(ratio)) {
                    result = new double[] {0.0};
                } else {
                    result = new double[] {ratio};
                }
            }
            return result;
        }
    };

    /**
     * Photochemical Reflectance Index: normalized difference of the two channel reflectance ratios.
     * The meta info is not used in the calculation.
     */
    public static final LiveCalculator priIndex = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] result;
            if (rawReadings.length < 4) {
                // A short sample yields four zeros, while a full sample yields a single value.
                result = new double[] {0, 0, 0, 0};
            } else {
                double radianceCaNIR = rawReadings[0];
                double radianceCaRed = rawReadings[1];
                double irradianceNIR = rawReadings[2];
                double irradianceRed = rawReadings[3];
                double reflectanceNIR = irradianceNIR / radianceCaNIR;
                double reflectanceRed = irradianceRed / radianceCaRed;

                // The numerator order is NIR minus red, so for the same readings the result is the
                // negation of ndviIndex; reflectances 0.5 and 0.1 give about +0.667.
                double ratio = reflectanceNIR - reflectanceRed;
                ratio = ratio / (reflectanceNIR + reflectanceRed);
                if (Double.isNaN(ratio) || Double.isInfinite(ratio)) {
                    result = new double[] {0.0};
                } else {
                    result = new double[] {ratio};
                }
            }
            return result;
        }
    };

    /**
     * Scales CH0 by 3, for example 2 gives 6; an empty sample gives {0}.
     */
    public static final LiveCalculator uvEFDToPFD = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 1) {
                outputValues = new double[] { rawReadings[0] * 3 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Divides CH0 by 5.6, for example 11.2 gives 2.0.
     */
    public static final LiveCalculator uvbIndexToEFD = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 1) {
                outputValues = new double[] { rawReadings[0] / 5.6 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Divides by 5.6 then multiplies by 2.8, which halves CH0 up to rounding; 11.2 goes to 2.0 and
     * then 5.6.
     */
    public static final LiveCalculator uvbIndexToPFD = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 1) {
                outputValues = new double[] { (rawReadings[0] / 5.6) * 2.8 };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Takes temperature from CH1 and percent humidity from CH2, ignoring CH0, and scales the
     * saturation vapor pressure from DatasetUtils by humidity / 100; 50 percent humidity gives
     * half the saturation pressure.
     */
    public static final LiveCalculator vaporPressureTCh1HCh2 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 3) {
                double tempCh1 = rawReadings[1];
                double saturatedVaporPressure = DatasetUtils.calculateSaturationVaporPressure(tempCh1);
                // Humidity is read as a percentage, so a reading of 75 becomes the factor 0.75.
                double percentHumidity = (rawReadings[2])/100;
                outputValues = new double[] { percentHumidity * saturatedVaporPressure };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Result is saturation pressure minus actual vapor pressure, which equals saturation * (1 -
     * humidity / 100); 100 percent humidity gives 0 and 40 percent gives 0.6 times the saturation
     * pressure.
     */
    public static final LiveCalculator vaporPressureDeficitTCh1HCh2 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 3) {
                double tempCh1 = rawReadings[1];
                double humidityCh2 = rawReadings[2];
                double saturatedVaporPressure = DatasetUtils.calculateSaturationVaporPressure(tempCh1);
                double percentHumidity = humidityCh2/100;
                double vaporPressure = percentHumidity * saturatedVaporPressure;
                outputValues = new double[] { saturatedVaporPressure - vaporPressure };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

    /**
     * Builds the same vapor pressure as vaporPressureTCh1HCh2 from CH1 and CH2, then passes it to
     * DatasetUtils.calculateDewPoint, so the output's meaning and units come from that method.
     */
    public static final LiveCalculator dewPointTCh1HCh2 = new LiveCalculator() {
        @Override
        public double[] calculate(double[] rawReadings, DataCalculatorMetaInfo metaInfo) {
            double[] outputValues;
            if (rawReadings.length >= 3) {
                double tempCh1 = rawReadings[1];
                double humidityCh2 = rawReadings[2];
                double saturatedVaporPressure = DatasetUtils.calculateSaturationVaporPressure(tempCh1);
                double percentHumidity = humidityCh2/100;
                double vaporPressure = percentHumidity * saturatedVaporPressure;
                outputValues = new double[] { DatasetUtils.calculateDewPoint(vaporPressure) };
            } else {
                outputValues = new double[] { 0 };
            }
            return outputValues;
        }
    };

}
