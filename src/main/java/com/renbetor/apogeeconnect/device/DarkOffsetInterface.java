package com.renbetor.apogeeconnect.device;

/**
 * The implementer of this interface will be notified when the dark offset calibration process completes
 */
public interface DarkOffsetInterface {

    /**
     * Called when the dark offset calibration has completed.
     */
    public void notifyCalibrationComplete();
}
