/*
 * Picks the bundled firmware image for a device from its hardware version, 5 or 6, and its
 * firmware version. A device below version 4 first gets the LAST_SOFT_DEVICE_UPDATE image, and
 * later the current image, which brings version 8. getFirmware returns the raw resource and
 * getUpdateVersion the version that resource installs, using the same test. Any other hardware
 * version gives -1 or false.
 */
package com.renbetor.apogeeconnect.device;

import com.renbetor.apogeeconnect.R;

public class FirmwareConstants {
    public static final int CURRENT_FIRMWARE_VERSION = 8;
    public static final int CURRENT_FIRMWARE_RESOURCE_HW5 = R.raw.ucache_app_sd_update_hw5_fw8_s140_nrf52_7_0_1;
    public static final int CURRENT_FIRMWARE_RESOURCE_HW6 = R.raw.ucache_app_sd_update_hw6_fw8_s140_nrf52_7_0_1;
    public static final int LAST_SOFT_DEVICE_UPDATE_RESOURCE_HW5 = R.raw.ucache_app_sd_bl_update_hw5_fw4_bl2_s140_nrf52_7_0_1;
    public static final int LAST_SOFT_DEVICE_UPDATE_RESOURCE_HW6 = R.raw.ucache_app_sd_bl_update_hw6_fw4_bl2_s140_nrf52_7_0_1;

    public static final int LAST_SOFT_DEVICE_UPDATE_VERSION_HW5 = 4;

    public static final int LAST_SOFT_DEVICE_UPDATE_VERSION_HW6 = 4;

    public static int getFirmware(int fwVersion, int hwVersion) {

        if(hwVersion == 5) return getFirmwareForHW5(fwVersion);
        if(hwVersion == 6) return getFirmwareForHW6(fwVersion);
        return -1;
    }

    public static boolean canUpdateFirmware(int fwVersion, int hwVersion) {

        // True for firmware up to 8 inclusive; 8 gives true and 9 gives false.
        if(hwVersion == 5) return !(fwVersion > CURRENT_FIRMWARE_VERSION);
        if(hwVersion == 6) return !(fwVersion > CURRENT_FIRMWARE_VERSION);
        return false;
    }

    public static int getFirmwareForHW5(int fwVersion) {
        // Version 3 gets the soft-device image, while versions 4 and above get the current image.
        return (fwVersion < LAST_SOFT_DEVICE_UPDATE_VERSION_HW5) ? LAST_SOFT_DEVICE_UPDATE_RESOURCE_HW5 : CURRENT_FIRMWARE_RESOURCE_HW5;
    }

    public static int getFirmwareForHW6(int fwVersion) {
        return (fwVersion < LAST_SOFT_DEVICE_UPDATE_VERSION_HW6) ? LAST_SOFT_DEVICE_UPDATE_RESOURCE_HW6 : CURRENT_FIRMWARE_RESOURCE_HW6;
    }

    public static int getUpdateVersion(int fwVersion, int hwVersion) {
        // For example, hardware 6 at firmware 3 gives 4, and at firmware 5 gives 8.
        if(hwVersion == 5) return (fwVersion < LAST_SOFT_DEVICE_UPDATE_VERSION_HW5)  ? LAST_SOFT_DEVICE_UPDATE_VERSION_HW5 : CURRENT_FIRMWARE_VERSION;
        if(hwVersion == 6) return (fwVersion < LAST_SOFT_DEVICE_UPDATE_VERSION_HW6)  ? LAST_SOFT_DEVICE_UPDATE_VERSION_HW6 : CURRENT_FIRMWARE_VERSION;
        return -1;
    }

    public static boolean shouldUpdateFirmware(int fwVersion, int hwVersion) {
        // Unlike canUpdateFirmware, this is true only below 8, so firmware 7 gives true and
        // firmware 8 gives false.
        if(hwVersion == 5) return !(fwVersion >= FirmwareConstants.CURRENT_FIRMWARE_VERSION);
        if(hwVersion == 6) return !(fwVersion >= FirmwareConstants.CURRENT_FIRMWARE_VERSION);
        return false;
    }
}
