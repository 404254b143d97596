/*
 * Contract for turning a list of logged data points, plus meta info, into computed points.
 */
package com.renbetor.apogeeconnect.configuration;

import java.util.List;

public interface LogChartCalculator {
    List<DatasetUtils.LogDataPoint> calculate(List<DatasetUtils.LogDataPoint> rawData, DataCalculatorMetaInfo metaInfo);
}
