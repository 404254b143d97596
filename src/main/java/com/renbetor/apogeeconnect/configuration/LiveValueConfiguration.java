/*
 * Pairs each kind of sensor with a display profile: parallel arrays of unit, label, icon and color
 * references plus number formats, and the LiveCalculator from LiveValueCalculators whose outputs
 * they describe. Slot i of every array describes value i of the calculator's result, so all arrays
 * in a profile have the same length. For normal-length input that length equals the number of
 * values the calculator returns, except in the pass-through default, whose count follows the raw
 * input. The profiles are static finals, built once when the class is initialized and shared by
 * every reader.
 */
package com.renbetor.apogeeconnect.configuration;

import com.renbetor.apogeeconnect.R;

public class LiveValueConfiguration {
    /**
     * Unit-string references, one per output slot; a unit may repeat across slots when two
     * readings share it.
     */
    public int[] unitsResources;
    /**
     * Label-string references naming each output slot, in the same order as the calculator's
     * result.
     */
    public int[] outputsResources;
    /**
     * Icon references, one per slot, indexed like the other arrays.
     */
    public int[] imageResources;
    /**
     * Color references, one per slot, kept parallel to the label array.
     */
    public int[] imageColors;
    /**
     * Format patterns per slot, so precision is set per value rather than per sensor: %.3f keeps
     * three decimals, turning 0.2468 into 0.247.
     */
    public String[] numberFormats;
    /**
     * Produces the double array whose slots the arrays above describe. All fields are public and
     * non-final, so reassigning one on a shared profile changes it for every reader.
     */
    public LiveCalculator dataCalculator;

    /**
     * Package-private, so only this package builds profiles. It stores the given arrays by
     * reference without copying, so a later write into one of them shows through the profile.
     * Lengths are not checked here, so keeping the six inputs in step is the caller's duty.
     */
    LiveValueConfiguration(int[] unitsResources, int[] outputsResources, int[] imageResources, int[] imageColors, String[] numberFormats, LiveCalculator dataCalculator) {
        this.unitsResources = unitsResources;
        this.outputsResources = outputsResources;
        this.imageResources = imageResources;
        this.imageColors = imageColors;
        this.numberFormats = numberFormats;
        this.dataCalculator = dataCalculator;
    }

    /**
     * Fallback profile with four generic channel slots. Because rawOutputs returns the input array
     * as is, how many slots get values depends on the reading's length rather than on the
     * calculator.
     */
    public static final LiveValueConfiguration defaultOutputs = new LiveValueConfiguration(
        new int[]           {R.string.no_units,         R.string.no_units,        R.string.no_units,        R.string.no_units},
        new int[]           {R.string.channel_1_output, R.string.channel_2_output,R.string.channel_3_output,R.string.channel_4_output},
        new int[]           {R.drawable.dial,           R.drawable.dial,          R.drawable.dial,          R.drawable.dial},
        new int[]           {R.color.lineGreen,         R.color.lineTurquoise, R.color.lineGold, R.color.lineMaroon},
        new String[]        {"%.1f",                    "%.1f",                   "%.1f",                   "%.1f"},
        LiveValueCalculators.rawOutputs
    );

    /**
     * Two slots with unknown units for channels A and B, fed the first two channels; a reading
     * with fewer than two values shows 0.0 in both.
     */
    public static final LiveValueConfiguration twoGenericOutputs = new LiveValueConfiguration(
            new int[]           {R.string.unknown_units,        R.string.unknown_units},
            new int[]           {R.string.channel_a_output,     R.string.channel_b_output},
            new int[]           {R.drawable.dial,               R.drawable.dial},
            new int[]           {R.color.lineGreen,             R.color.lineTurquoise},
            new String[]        {"%.1f",                        "%.1f"},
            LiveValueCalculators.justCh0AndCh1
    );

    /**
     * Single-value profile: justCh0 keeps only channel 0, shown with one decimal, so 1234.56 reads
     * 1234.6.
     */
    public static final LiveValueConfiguration quantumOutputs = new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units},
            new int[]           {R.string.quantum_output},
            new int[]           {R.drawable.sun},
            new int[]           {R.color.lineGreen},
            new String[]        {"%.1f"},
            LiveValueCalculators.justCh0
    );

    /**
     * Identical to quantumOutputs except for the output label.
     */
    public static final LiveValueConfiguration extendedQuantumOutputs = new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units},
            new int[]           {R.string.extended_quantum_output},
            new int[]           {R.drawable.sun},
            new int[]           {R.color.lineGreen},
            new String[]        {"%.1f"},
            LiveValueCalculators.justCh0
    );

    /**
     * Uses the same label and calculator as extendedQuantumOutputs but three decimals, so 0.0456
     * shows as 0.046 rather than 0.0.
     */
    public static final LiveValueConfiguration lowLevelQuantumOutputs = new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units},
            new int[]           {R.string.extended_quantum_output},
            new int[]           {R.drawable.sun},
            new int[]           {R.color.lineGreen},
            new String[]        {"%.3f"},
            LiveValueCalculators.justCh0
    );

    /**
     * One channel-0 value in irradiance units, drawn in gold.
     */
    public static final LiveValueConfiguration pyranometerOutputs = new LiveValueConfiguration(
            new int[]           {R.string.solar_irradiance_units},
            new int[]           {R.string.pyranometer_output},
            new int[]           {R.drawable.sun},
            new int[]           {R.color.lineGold},
            new String[]        {"%.1f"},
            LiveValueCalculators.justCh0
    );

    /**
     * Three slots matching albedoOutputs: the two raw readings with one decimal, then channel 1
     * over channel 0 with three decimals, for example 0.250 for 200 over 800. The ratio slot shows
     * 0.000 whenever channel 0 is zero or not finite.
     */
    public static final LiveValueConfiguration albedoOutputs = new LiveValueConfiguration(
            new int[]           {R.string.solar_irradiance_units,   R.string.solar_irradiance_units,    R.string.no_units},
            new int[]           {R.string.pyranometer_up_output,    R.string.pyranometer_down_output,   R.string.albedo_output},
            new int[]           {R.drawable.sun,                    R.drawable.sun,                     R.drawable.portion},
            new int[]           {R.color.lineGold,                  R.color.lineGreen,                  R.color.lineGreen},
            new String[]        {"%.1f",                            "%.1f",                             "%.3f"},
            LiveValueCalculators.albedoOutputs
    );

    /**
     * Two temperature slots, target then sensor body, taken straight from channels 0 and 1.
     */
    public static final LiveValueConfiguration irrOutputs = new LiveValueConfiguration(
            new int[]           {R.string.temperature_c_units,      R.string.temperature_c_units},
            new int[]           {R.string.target_temp_output,       R.string.sensor_body_temp_output},
            new int[]           {R.drawable.thermometer,            R.drawable.thermometer},
            new int[]           {R.color.lineGreen,                 R.color.lineRed},
            new String[]        {"%.1f",                            "%.1f"},
            LiveValueCalculators.justCh0AndCh1
    );

    /**
     * Four slots in the order redFarRedOutputs returns them: raw red and far-red with two
     * decimals, the red over far-red ratio with three, and percent far-red with one, for example
     * 25.0 for 30 and 10.
     */
    public static final LiveValueConfiguration redFarRedOutputs= new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units,    R.string.photon_flux_density_units, R.string.no_units,      R.string.percentage_units},
            new int[]           {R.string.red_output,                   R.string.far_red_output,            R.string.ratio_red_over_far_red_output,  R.string.percent_far_red_output},
            new int[]           {R.drawable.sun,                        R.drawable.sun,                     R.drawable.portion,     R.drawable.portion},
            new int[]           {R.color.lineRed,                       R.color.lineMaroon,                 R.color.lineRed,        R.color.lineMaroon},
            new String[]        {"%.2f",                                "%.2f",                             "%.3f",                 "%.1f"},
            LiveValueCalculators.redFarRedOutputs
    );

    /**
     * Four slots for parFarOutputs. The third shows percent far-red, and the fourth reuses the
     * extended-quantum label for the raw sum of channels 0 and 1, for example 1000.0 for 900 plus
     * 100.
     */
    public static final LiveValueConfiguration parFarOutputs = new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units,    R.string.photon_flux_density_units, R.string.percentage_units,  R.string.photon_flux_density_units},
            new int[]           {R.string.quantum_output,               R.string.far_red_output,            R.string.percent_far_red_output, R.string.extended_quantum_output},
            new int[]           {R.drawable.sun,                        R.drawable.sun,                     R.drawable.portion,         R.drawable.sun},
            new int[]           {R.color.lineGreen,                     R.color.lineMaroon,                 R.color.lineMaroon,         R.color.lineGold},
            new String[]        {"%.1f",                                "%.2f",                             "%.1f",                     "%.1f"},
            LiveValueCalculators.parFarOutputs
    );

    /**
     * Three slots for ndviApproximationOutputs, the only calculator here that reads metaInfo, for
     * its alpha factor; the two reflectance slots get three decimals and the index gets two.
     */
    public static final LiveValueConfiguration ndviApproximationOutputs = new LiveValueConfiguration(
            new int[]           {R.string.dual_band_down_units, R.string.dual_band_down_units, R.string.no_units},
            new int[]           {R.string.red_reflectance_output,       R.string.nir_reflectance_output,    R.string.ndvi_output},
            new int[]           {R.drawable.sun,                        R.drawable.sun,                     R.drawable.portion},
            new int[]           {R.color.lineRed,                       R.color.lineMaroon,                 R.color.lineGreen},
            new String[]        {"%.3f",                                "%.3f",                             "%.2f"},
            LiveValueCalculators.ndviApproximationOutputs
    );

    /**
     * Three unitless slots for ndviOutputs: two ratios built from four raw channels and their
     * normalized difference, each with two decimals, for example 0.72.
     */
    public static final LiveValueConfiguration ndviPairOutputs = new LiveValueConfiguration(
            new int[]           {R.string.no_units, R.string.no_units, R.string.no_units},
            new int[]           {R.string.red_reflectance_output,           R.string.nir_reflectance_output,    R.string.ndvi_output},
            new int[]           {R.drawable.sun,                                    R.drawable.sun,                     R.drawable.portion},
            new int[]           {R.color.lineRed,                                   R.color.lineMaroon,                 R.color.lineGreen},
            new String[]        {"%.2f",                                            "%.2f",                             "%.2f"},
            LiveValueCalculators.ndviOutputs
    );

    /**
     * Same shape as ndviPairOutputs, with priOutputs supplying green and yellow ratios and their
     * normalized difference.
     */
    public static final LiveValueConfiguration priPairOutputs = new LiveValueConfiguration(
            new int[]           {R.string.no_units, R.string.no_units, R.string.no_units},
            new int[]           {R.string.green_reflectance_output,   R.string.yellow_reflectance_output,     R.string.pri_output},
            new int[]           {R.drawable.sun,                            R.drawable.sun,                     R.drawable.portion},
            new int[]           {R.color.lineGreen,                                   R.color.lineGold,                 R.color.lineGreen},
            new String[]        {"%.2f",                                            "%.2f",                             "%.2f"},
            LiveValueCalculators.priOutputs
    );

    /**
     * Two raw channels, red then NIR, in upward dual-band units, passed through unchanged, unlike
     * ndviPairOutputs, which derives its values from four channels.
     */
    public static final LiveValueConfiguration ndviOutputs = new LiveValueConfiguration(
            new int[]           {R.string.dual_band_up_units,   R.string.dual_band_up_units},
            new int[]           {R.string.red_output,           R.string.nir_output},
            new int[]           {R.drawable.sun,                R.drawable.sun},
            new int[]           {R.color.lineRed,               R.color.lineMaroon},
            new String[]        {"%.3f",                        "%.3f"},
            LiveValueCalculators.justCh0AndCh1
    );

    /**
     * Upward-unit green and yellow channels, passed through by justCh0AndCh1 with three decimals.
     */
    public static final LiveValueConfiguration priOutputs = new LiveValueConfiguration(
            new int[]           {R.string.dual_band_up_units,   R.string.dual_band_up_units},
            new int[]           {R.string.green_output,         R.string.yellow_output},
            new int[]           {R.drawable.sun,                R.drawable.sun},
            new int[]           {R.color.lineGreen,             R.color.lineGold},
            new String[]        {"%.3f",                        "%.3f"},
            LiveValueCalculators.justCh0AndCh1
    );

    /**
     * Same as priOutputs except that both slots use downward dual-band units.
     */
    public static final LiveValueConfiguration priDownOutputs = new LiveValueConfiguration(
            new int[]           {R.string.dual_band_down_units,     R.string.dual_band_down_units},
            new int[]           {R.string.green_output,             R.string.yellow_output},
            new int[]           {R.drawable.sun,                    R.drawable.sun},
            new int[]           {R.color.lineGreen,                 R.color.lineGold},
            new String[]        {"%.3f"                             ,"%.3f"},
            LiveValueCalculators.justCh0AndCh1
    );

    /**
     * One temperature slot with two decimals, so 21.456 shows as 21.46.
     */
    public static final LiveValueConfiguration thermistorOutputs = new LiveValueConfiguration(
            new int[]           {R.string.temperature_c_units},
            new int[]           {R.string.temp_output},
            new int[]           {R.drawable.thermometer},
            new int[]           {R.color.lineGreen},
            new String[]        {"%.2f"},
            LiveValueCalculators.justCh0
    );

    /**
     * Two purple slots from uvOutputs, where the second value is channel 0 times 3.0, so 10.0 and
     * 30.0 appear side by side.
     */
    public static final LiveValueConfiguration uvOutputs = new LiveValueConfiguration(
            new int[]           {R.string.solar_irradiance_units,       R.string.photon_flux_density_units},
            new int[]           {R.string.uv_efd_output,                R.string.uv_pfd_output},
            new int[]           {R.drawable.sun,                        R.drawable.sun},
            new int[]           {R.color.linePurple,                    R.color.linePurple},
            new String[]        {"%.1f",                                "%.1f"},
            LiveValueCalculators.uvOutputs
    );

    /**
     * Three slots backed by uvbOutputs, all with one decimal and in purple; only the index slot
     * uses no units and the dial icon.
     */
    public static final LiveValueConfiguration uvbOutputs = new LiveValueConfiguration(
            new int[]           {R.string.no_units,                     R.string.solar_irradiance_units,        R.string.photon_flux_density_units},
            new int[]           {R.string.uvb_index_output,             R.string.uvb_efd_output,                R.string.uvb_pfd_output},
            new int[]           {R.drawable.dial,                       R.drawable.sun,                         R.drawable.sun},
            new int[]           {R.color.linePurple,                    R.color.linePurple,                     R.color.linePurple},
            new String[]        {"%.1f",                                "%.1f",                                 "%.1f"},
            LiveValueCalculators.uvbOutputs
    );

    /**
     * Two slots: an irradiance value from channel 0 and a body temperature from channel 1, each
     * with one decimal.
     */
    public static final LiveValueConfiguration pyrgeometerOutputs = new LiveValueConfiguration(
            new int[]           {R.string.solar_irradiance_units,   R.string.temperature_c_units},
            new int[]           {R.string.pyrgeometer_output,       R.string.sensor_body_temp_output},
            new int[]           {R.drawable.sun,                    R.drawable.thermometer},
            new int[]           {R.color.lineGold,                  R.color.lineRed},
            new String[]        {"%.1f",                            "%.1f"},
            LiveValueCalculators.justCh0AndCh1
    );

    /**
     * Single channel-0 value in lux units.
     */
    public static final LiveValueConfiguration photometricOutputs = new LiveValueConfiguration(
            new int[]           {R.string.lux_units},
            new int[]           {R.string.photometric_output},
            new int[]           {R.drawable.sun},
            new int[]           {R.color.lineGreen},
            new String[]        {"%.1f"},
            LiveValueCalculators.justCh0
    );

    /**
     * Single channel-0 value in percentage units, shown with the oxygen icon.
     */
    public static final LiveValueConfiguration oxygenOutputs = new LiveValueConfiguration(
            new int[]           {R.string.percentage_units},
            new int[]           {R.string.oxygen_output},
            new int[]           {R.drawable.oxygen},
            new int[]           {R.color.lineGreen},
            new String[]        {"%.1f"},
            LiveValueCalculators.justCh0
    );

    /**
     * Seven slots in the order greenhouseOutputs returns them: five raw channels (light,
     * temperature, humidity, CO2, pressure), then the computed vapor pressure deficit and dew
     * point. CO2 uses %.0f, so 412.6 reads 413, and pressure and deficit both use kPa units.
     */
    public static final LiveValueConfiguration parGreenhouseOutputs = new LiveValueConfiguration(
        new int[]           {R.string.photon_flux_density_units, R.string.temperature_c_units,   R.string.percentage_units, R.string.parts_per_million_units, R.string.kpa_units,  R.string.kpa_units,                      R.string.temperature_c_units},
        new int[]           {R.string.quantum_output,            R.string.temp_output,           R.string.humidity_output,   R.string.co2_output,                R.string.pressure_output,   R.string.vapor_pressure_deficit_output, R.string.dew_point_output},
        new int[]           {R.drawable.sun,                     R.drawable.thermometer,         R.drawable.water_drop,      R.drawable.co2,                     R.drawable.pressure,        R.drawable.steam_air,                   R.drawable.thermometer},
        new int[]           {R.color.lineGreen,                  R.color.lineRed,                R.color.lineTurquoise,      R.color.lineBlack, R.color.lineGold,        R.color.lineTurquoise,                  R.color.lineTurquoise},
        new String[]        {"%.1f",                             "%.2f",                         "%.1f",                     "%.0f",                             "%.2f",                 "%.2f",                         "%.1f"},
        LiveValueCalculators.greenhouseOutputs
    );

    /**
     * Uses the same seven slots and calculator as parGreenhouseOutputs; only the first label
     * differs, naming the light value as extended quantum output.
     */
    public static final LiveValueConfiguration eparGreenhouseOutputs = new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units, R.string.temperature_c_units,   R.string.percentage_units, R.string.parts_per_million_units,    R.string.kpa_units,             R.string.kpa_units,                         R.string.temperature_c_units},
            new int[]           {R.string.extended_quantum_output,   R.string.temp_output,           R.string.humidity_output,   R.string.co2_output,                                   R.string.pressure_output,       R.string.vapor_pressure_deficit_output,     R.string.dew_point_output},
            new int[]           {R.drawable.sun,                     R.drawable.thermometer,         R.drawable.water_drop,      R.drawable.co2,                                        R.drawable.pressure,                      R.drawable.steam_air,                       R.drawable.thermometer},
            new int[]           {R.color.lineGreen,                  R.color.lineRed,                R.color.lineTurquoise,      R.color.lineBlack,                             R.color.lineGold,               R.color.lineTurquoise,                      R.color.lineTurquoise},
            new String[]        {"%.1f",                             "%.2f",                         "%.1f",                     "%.0f",                                             "%.2f",                         "%.2f",                                     "%.1f"},
            LiveValueCalculators.greenhouseOutputs
    );

    /**
     * Eight slots for greenhouseDualTempOutputs. The second temperature, from channel 5, comes
     * last after the dew point, and both temperature slots use three decimals; the deficit and dew
     * point are still derived from the temperature in slot 1.
     */
    public static final LiveValueConfiguration dualTempGreenhouseOutputs = new LiveValueConfiguration(
            new int[]           {R.string.photon_flux_density_units, R.string.temperature_c_units,    R.string.percentage_units, R.string.parts_per_million_units, R.string.kpa_units,    R.string.kpa_units,                         R.string.temperature_c_units, R.string.temperature_c_units },
            new int[]           {R.string.quantum_output,            R.string.temp_title_yellow_bead, R.string.humidity_output,  R.string.co2_output,              R.string.pressure_output, R.string.vapor_pressure_deficit_output,     R.string.dew_point_output,    R.string.temp_title_ee894 },
            new int[]           {R.drawable.sun,                     R.drawable.thermometer,          R.drawable.water_drop,     R.drawable.co2,                    R.drawable.pressure,      R.drawable.steam_air,                       R.drawable.thermometer,       R.drawable.thermometer },
            new int[]           {R.color.lineGreen,                  R.color.lineRed,                 R.color.lineTurquoise,     R.color.lineBlack,                 R.color.lineGold,         R.color.lineTurquoise,                      R.color.lineTurquoise,        R.color.lineRed },
            new String[]        {"%.1f",                             "%.3f",                          "%.1f",                    "%.0f",                            "%.2f",                   "%.2f",                                     "%.1f",                     "%.3f" },
            LiveValueCalculators.greenhouseDualTempOutputs
    );
}
