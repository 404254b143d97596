package com.renbetor.apogeeconnect.configuration;

import android.bluetooth.BluetoothDevice;

import com.renbetor.apogeeconnect.device.DeviceSdkManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

public class DataCalculatorMetaInfo{
    public double darkThreshold;
    public java.util.TimeZone timeZone;
    public double alpha;
    /**
     * Parses from the start of the string, so trailing text is ignored: text with a comma with the
     * default locale's format, so "0,5" can give 0.5, and other text with dot decimals, as the
     * stored default "0.5" is written, whatever the locale; the result goes through float;
     * Double.parseDouble is the fallback, and 0.0 is returned when both fail.
     */
    private static double getDoubleFromString(final String original){
        double output = 0.0d;
        Number parsed = null;
        NumberFormat format = original.contains(",") ? NumberFormat.getInstance() : NumberFormat.getInstance(Locale.ROOT);
        try{
            parsed = format.parse(original);
            if(parsed != null) {
                output = parsed.floatValue();
            }
        }catch(NumberFormatException | ParseException e){
            try{
                output = Double.parseDouble(original);
            } catch(NumberFormatException ex){
                //TODO: Handle these exceptions better
            }
        }
        return output;
    }
    /**
     * Dark threshold is looked up by device address, timezone by device and serial, alpha by
     * device.
     */
    public DataCalculatorMetaInfo(final DeviceSdkManager sdkManager, final BluetoothDevice device, final String serial){
        String darkThresholdString = sdkManager.getDarkThreshold(device.getAddress());
        this.darkThreshold = getDoubleFromString(darkThresholdString);
        this.timeZone = sdkManager.getTimezone(device, serial);
        this.alpha = sdkManager.getAlphaValue(device);
    }
    public DataCalculatorMetaInfo(final double darkThreshold, final java.util.TimeZone timeZone, final double alpha){
        this.darkThreshold = darkThreshold;
        this.timeZone = timeZone;
        this.alpha = alpha;
    }
    /**
     * Same as the serial constructor, but the given timezone is used instead of asking the SDK
     * manager.
     */
    public DataCalculatorMetaInfo(final DeviceSdkManager sdkManager, final BluetoothDevice device, final java.util.TimeZone timeZone){
        String darkThresholdString = sdkManager.getDarkThreshold(device.getAddress());
        this.darkThreshold = getDoubleFromString(darkThresholdString);
        this.timeZone = timeZone;
        this.alpha = sdkManager.getAlphaValue(device);
    }
}
