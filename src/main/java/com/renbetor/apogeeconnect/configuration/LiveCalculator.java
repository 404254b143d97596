/*
 * Contract turning one reading's measurements and device metadata into derived values.
 */
package com.renbetor.apogeeconnect.configuration;

public interface LiveCalculator {
    double[] calculate(double[] measurements, DataCalculatorMetaInfo meta);
}
