/*
 * Converts raw integer readings to scaled values using correction settings read once from
 * DeviceSdkManager for one device at construction. Later changes to those settings are not seen
 * until a new instance is made.
 */
package com.renbetor.apogeeconnect.device;

import android.bluetooth.BluetoothDevice;

public class DataInitialCompute {

    public double lightSourceCorrectionFactor;
    public boolean lightSourceCorrectionEnabled;

    public double waterCorrectionFactor;
    public boolean waterCorrectionEnabled;

    public int firmwareVersion;

    public DataInitialCompute(DeviceSdkManager deviceSdkManager,
                              BluetoothDevice device){
        this.waterCorrectionEnabled =
                deviceSdkManager.getWaterCorrection(device);
        this.waterCorrectionFactor =
                deviceSdkManager.getSensorId(device).getWaterCorrection(
                        deviceSdkManager.getSensorSerialNumber(device));
        this.lightSourceCorrectionEnabled =
                deviceSdkManager.getLightSourceCorrection(device);
        this.lightSourceCorrectionFactor =
                deviceSdkManager.getSensorId(device).getLightSourceCorrectionFactor();
        this.firmwareVersion = deviceSdkManager.getFirmwareVersionAsInt(device);
    }

    /**
     * Divides by 10000 and multiplies by each enabled factor, with a disabled factor counting as
     * 1. For example, 12345 with the water factor 1.2 on and light correction off gives 1.4814.
     */
    private double computeSingleMicroCacheValue(int x){
        return x*
                (waterCorrectionEnabled ? waterCorrectionFactor : 1)*
                (lightSourceCorrectionEnabled ? lightSourceCorrectionFactor : 1)/10000.0;
    }

    /**
     * Returns a new array of equal length; empty input gives an empty array.
     */
    public double[] calculate(int[] x){
        double[] output = new double[x.length];
        for (int i = 0; i< x.length; i++){
            output[i] = computeSingleMicroCacheValue(x[i]);
        }
        return output;
    }
}
