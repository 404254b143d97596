/*
 * Holds one sensor's display values: alias, type text, sensor ID, address, serial number,
 * connection and logging flags, a count of logs to collect, calculator meta info and live
 * readings. Fields are public, so they can be written directly or through the setters, which store
 * each value with no checks except for the alias.
 */
package com.renbetor.apogeeconnect;

import com.renbetor.apogeeconnect.configuration.DataCalculatorMetaInfo;
import com.renbetor.apogeeconnect.device.DeviceUtils;

public class SensorRecyclerViewCell {

    public String sensorAlias = "";
    public String sensorTypeString = "";
    /**
     * Starts as null, so getSensorID returns null until this is set.
     */
    public DeviceUtils.SENSOR_ID sensorID;
    public String address = "";
    public String serialNumber = "";
    public boolean connected = false;
    public boolean logging = false;
    public int logsToCollect = 0;
    public DataCalculatorMetaInfo metaInfo;
    /**
     * Starts as an empty array rather than null, so a length check before any readings arrive
     * gives zero.
     */
    public double[] liveData = {};

    public void setSensorAlias(String sensorAlias) {
        // A null alias is ignored and the previous value is kept (an empty string at first). The
        // other setters store null as given.
        if (sensorAlias != null) {
            this.sensorAlias = sensorAlias;
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSensorAlias() {
        return this.sensorAlias;
    }

    public String getSensorTypeString() {
        return this.sensorTypeString;
    }

    public String getAddress() {
        return this.address;
    }

    public DeviceUtils.SENSOR_ID getSensorID() {
        return this.sensorID;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isLogging() {
        return logging;
    }

}
