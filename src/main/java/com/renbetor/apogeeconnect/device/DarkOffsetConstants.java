package com.renbetor.apogeeconnect.device;

/**
 * Dark offset states, kept as int constants that act as an enum.
 */
public class DarkOffsetConstants {

    /**
     * Dark offset calibration is not enabled.
     */
    public static final int DARK_OFFSET_DISABLED = 0;

    /**
     * Dark offset calibration is enabled
     */
    public static final int DARK_OFFSET_ENABLED = 1;

    /**
     * Calibrate the device immediately.
     */
    public static final int DARK_OFFSET_PERFORM_CALIBRATION= 2;

    /**
     * Dark offset has not been initialized.
     */
    public static final int DARK_OFFSET_UNINITIALIZED = 255;

}
