/*
 * Defines a catalogue of shared chart presets for plotting stored log data. Each constant bundles
 * a units, title and info string resource, one color and one legend resource per series, a
 * LogChartCalculators entry that produces the graph data from the log, and a flag that picks bar
 * or line drawing. The constructor hands the five resource arguments to ChartConfiguration and
 * keeps only the calculator and the bar flag here. Every preset is built once, in textual order,
 * when the class is first initialized. In every preset the color and legend arrays have equal
 * length and are read as pairs by index.
 */
package com.renbetor.apogeeconnect.configuration;

import com.renbetor.apogeeconnect.R;

/**
 * To add a graph for raw log data translations, simply add the constant `LogChartConfiguration` to this class.
 */
public class LogChartConfiguration extends ChartConfiguration {
    //produces the graph data from the log
    public LogChartCalculator dataCalculator;

    /**
     * Selects bar rather than line drawing. Only the daily light integral, photoperiod and total
     * energy presets set it to true; every plain channel, ratio, sum and index preset leaves it
     * false. The presets are shared static instances and this field is not final, so assigning it
     * on one preset changes that preset for every caller.
     */
    public boolean isBarChart;
    //constructors
    public LogChartConfiguration(int unitsSource, int titleSource, int infoSource, int[] lineColorSources, int[] legendSources, LogChartCalculator dataCalculator, boolean isBarChart) {
        // The five int arguments go to the parent in the order units, title, info, colors,
        // legends. Units, title and info are all plain ints, so swapping any two of them still
        // compiles and only shows up as the wrong text on screen.
        super(unitsSource, titleSource, infoSource, lineColorSources, legendSources);
        // Stores the calculator reference as it is at construction time. For the static presets
        // this is the value of the LogChartCalculators field when this class initializes, so a
        // later reassignment of that field would not reach an already built preset.
        this.dataCalculator = dataCalculator;
        // Stored unchanged. Nothing in this class reads it, so the drawing choice rests entirely
        // on what callers do with the flag.
        this.isBarChart = isBarChart;
    }

    /**
     * Shares its title, info, units and rawLogs calculator with defaultLogChart but lists a single
     * green color and a single channel 1 legend. The two presets differ only in how many color and
     * legend pairs they supply for the same calculator.
     */
    public static final LogChartConfiguration hiddenLogChart = new LogChartConfiguration(
            R.string.no_units,
            R.string.raw_graph_title,
            R.string.raw_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.channel_1_output
            },
            LogChartCalculators.rawLogs,
            false
    );

    /**
     * Four color and legend pairs, paired by index: channel 1 output is drawn green, channel 2
     * maroon, channel 3 gold and channel 4 turquoise, all from the rawLogs calculator.
     */
    public static final LogChartConfiguration defaultLogChart = new LogChartConfiguration(
            R.string.no_units,
            R.string.raw_graph_title,
            R.string.raw_graph_info,
            new int[] {
                    R.color.lineGreen,
                    R.color.lineMaroon,
                    R.color.lineGold,
                    R.color.lineTurquoise
            },
            new int[] {
                    R.string.channel_1_output,
                    R.string.channel_2_output,
                    R.string.channel_3_output,
                    R.string.channel_4_output
            },
            LogChartCalculators.rawLogs,
            false
    );

    /**
     * Unlike the other raw presets it uses the unknown units resource instead of no units, and its
     * legends are the channel A and B labels rather than the numbered channel labels. Index 0 is
     * paired with green and index 1 with maroon.
     */
    public static final LogChartConfiguration dualChannelLogChart = new LogChartConfiguration(
            R.string.unknown_units,
            R.string.raw_graph_title,
            R.string.raw_graph_info,
            new int[] {
                    R.color.lineGreen,
                    R.color.lineMaroon
            },
            new int[] {
                    R.string.channel_a_output,
                    R.string.channel_b_output
            },
            LogChartCalculators.justCh0And1,
            false
    );

    /**
     * One single-channel preset per raw channel follows. Each pairs its own title and info
     * resources with the matching justCh calculator, and all four use green.
     */
    public static final LogChartConfiguration justCh0Chart = new LogChartConfiguration(
            R.string.no_units,
            R.string.raw_ch0_graph_title,
            R.string.raw_ch0_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.channel_1_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Same shape as justCh0Chart, with the channel 2 legend and the justCh1 calculator.
     */
    public static final LogChartConfiguration justCh1Chart = new LogChartConfiguration(
            R.string.no_units,
            R.string.raw_ch1_graph_title,
            R.string.raw_ch1_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.channel_2_output
            },
            LogChartCalculators.justCh1,
            false
    );

    /**
     * Same shape as justCh0Chart, with the channel 3 legend and the justCh2 calculator.
     */
    public static final LogChartConfiguration justCh2Chart = new LogChartConfiguration(
            R.string.no_units,
            R.string.raw_ch2_graph_title,
            R.string.raw_ch2_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.channel_3_output
            },
            LogChartCalculators.justCh2,
            false
    );

    /**
     * Same shape as justCh0Chart, with the channel 4 legend and the justCh3 calculator.
     */
    public static final LogChartConfiguration justCh3Chart = new LogChartConfiguration(
            R.string.no_units,
            R.string.raw_ch3_graph_title,
            R.string.raw_ch3_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.channel_4_output
            },
            LogChartCalculators.justCh3,
            false
    );

    /**
     * Reads channel 0 through justCh0, exactly as justCh0Chart does. It differs only in its photon
     * flux density units and its title, info and legend text.
     */
    public static final LogChartConfiguration quantumChartCh0 = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.par_graph_title,
            R.string.par_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.quantum_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Identical to quantumChartCh0 in calculator and units; only the extended title, info and
     * legend resources and the turquoise color differ.
     */
    public static final LogChartConfiguration extendedQuantumChartCh0 = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.extended_par_graph_title,
            R.string.extended_par_graph_info,
            new int[] {
                    R.color.lineTurquoise
            },
            new int[] {
                    R.string.extended_quantum_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * One of the bar-chart presets. It takes its series from the dailyLightIntegralOfCh0
     * calculator rather than from a raw channel.
     */
    public static final LogChartConfiguration dailyLightIntegralOfCh0 = new LogChartConfiguration(
            R.string.daily_light_integral_units,
            R.string.dli_graph_title,
            R.string.dli_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.dli_output
            },
            LogChartCalculators.dailyLightIntegralOfCh0,
            true
    );

    /**
     * Same units and bar flag as dailyLightIntegralOfCh0, but it uses the far-red title, info and
     * legend resources and the Ch1 calculator.
     */
    public static final LogChartConfiguration dailyLightIntegralOfCh1 = new LogChartConfiguration(
            R.string.daily_light_integral_units,
            R.string.far_red_dli_graph_title,
            R.string.far_red_dli_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.far_red_dli_output
            },
            LogChartCalculators.dailyLightIntegralOfCh1,
            true
    );

    /**
     * A bar-chart preset in hours units that takes its series from the photoperiodOfCh0
     * calculator.
     */
    public static final LogChartConfiguration photoperiodOfCh0 = new LogChartConfiguration(
            R.string.hours_units,
            R.string.photoperiod_graph_title,
            R.string.photoperiod_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.photoperiod_output
            },
            LogChartCalculators.photoperiodOfCh0,
            true
    );

    /**
     * A single-channel solar irradiance line on channel 0, drawn gold.
     */
    public static final LogChartConfiguration pyranometerChartCh0 = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.pyranometer_graph_title,
            R.string.pyranometer_graph_info,
            new int[] {
                    R.color.lineGold
            },
            new int[] {
                    R.string.pyranometer_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Reuses the title and info of pyranometerChartCh0 but plots two series through justCh0And1.
     * Index 0 is the up output in gold and index 1 is the down output in green.
     */
    public static final LogChartConfiguration pyranometerChartCh0And1 = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.pyranometer_graph_title,
            R.string.pyranometer_graph_info,
            new int[] {
                    R.color.lineGold,
                    R.color.lineGreen
            },
            new int[] {
                    R.string.pyranometer_up_output,
                    R.string.pyranometer_down_output
            },
            LogChartCalculators.justCh0And1,
            false
    );

    /**
     * A bar-chart preset in irradiance summation units built by the totalEnergyOfCh0 calculator.
     * pyrgeometerTotalChart uses the same calculator with the longwave legend.
     */
    public static final LogChartConfiguration totalEnergyChart = new LogChartConfiguration(
            R.string.solar_irradiance_summation_units,
            R.string.total_energy_graph_title,
            R.string.total_energy_graph_info,
            new int[] {
                    R.color.lineGold
            },
            new int[] {
                    R.string.shortwave_total_energy_output
            },
            LogChartCalculators.totalEnergyOfCh0,
            true
    );

    /**
     * Single series computed from channel 1 (reflected) divided by channel 0 (incoming), as the
     * live albedo chart does.
     */
    public static final LogChartConfiguration albedoChart = new LogChartConfiguration(
            R.string.no_units,
            R.string.albedo_graph_title,
            R.string.albedo_graph_info,
            new int[]{
                    R.color.lineGreen
            },
            new int[]{
                    R.string.albedo_output
            },
            LogChartCalculators.ratioCh1overCh0,
            false
    );

    /**
     * Target temperature comes from channel 0. It is the counterpart of
     * sensorBodyTemperatureChart, which reads channel 1 with the same units.
     */
    public static final LogChartConfiguration targetTemperatureChart = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.target_temperature_title,
            R.string.target_temperature_info,
            new int[]{
                    R.color.lineGreen
            },
            new int[]{
                    R.string.target_temp_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Sensor body temperature taken from channel 1 through justCh1.
     */
    public static final LogChartConfiguration sensorBodyTemperatureChart = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.sensor_body_temperature_title,
            R.string.sensor_body_temperature_info,
            new int[]{
                    R.color.lineGreen
            },
            new int[]{
                    R.string.sensor_body_temp_output
            },
            LogChartCalculators.justCh1,
            false
    );

    /**
     * Two lines from justCh0And1: the red legend in red at index 0 and the far-red legend in
     * maroon at index 1. parFarPFD reuses the same title and info with a quantum legend in place
     * of red.
     */
    public static final LogChartConfiguration redFarRedPFD = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.pfd_graph_title,
            R.string.pfd_graph_info,
            new int[] {
                    R.color.lineRed,
                    R.color.lineMaroon
            },
            new int[] {
                    R.string.red_output,
                    R.string.far_red_output
            },
            LogChartCalculators.justCh0And1,
            false
    );

    /**
     * Computed as channel 0 (red) divided by channel 1 (far-red), as the legend reads.
     */
    public static final LogChartConfiguration redFarRedRatio = new LogChartConfiguration(
            R.string.no_units,
            R.string.red_far_red_ratio_graph_title,
            R.string.red_far_red_ratio_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.ratio_red_over_far_red_output
            },
            LogChartCalculators.ratioCh0overCh1,
            false
    );

    /**
     * A percentage line built by percentCh1inCh0AndCh1. parFarPercentage uses the same calculator
     * and the same far-red percent legend with its own title and info.
     */
    public static final LogChartConfiguration redFarRedPercentage = new LogChartConfiguration(
            R.string.percentage_units,
            R.string.red_far_red_percentage_graph_title,
            R.string.red_far_red_percentage_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.percent_far_red_output
            },
            LogChartCalculators.percentCh1inCh0AndCh1,
            false
    );

    /**
     * A photon flux density line built by sumOfCh0AndCh1. parFarSum differs only in its title,
     * info and legend resources.
     */
    public static final LogChartConfiguration redFarRedSum = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.red_far_red_sum_graph_title,
            R.string.red_far_red_sum_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.red_plus_far_red_output
            },
            LogChartCalculators.sumOfCh0AndCh1,
            false
    );

    /**
     * Same calculator, units and pfd title and info as redFarRedPFD. Index 0 is labelled with the
     * quantum legend and drawn green instead of red.
     */
    public static final LogChartConfiguration parFarPFD = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.pfd_graph_title,
            R.string.pfd_graph_info,
            new int[] {
                    R.color.lineGreen,
                    R.color.lineMaroon
            },
            new int[] {
                    R.string.quantum_output,
                    R.string.far_red_output
            },
            LogChartCalculators.justCh0And1,
            false
    );

    /**
     * Uses the same ratioCh0overCh1 calculator as redFarRedRatio, so the value is computed the
     * same way and only its title, info and legend text differ.
     */
    public static final LogChartConfiguration parFarRatio = new LogChartConfiguration(
            R.string.no_units,
            R.string.par_far_ratio_graph_title,
            R.string.par_far_ratio_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.ratio_par_over_far_red_output
            },
            LogChartCalculators.ratioCh0overCh1,
            false
    );

    /**
     * Same calculator and legend resource as redFarRedPercentage, with its own title and info.
     */
    public static final LogChartConfiguration parFarPercentage = new LogChartConfiguration(
            R.string.percentage_units,
            R.string.par_far_percentage_graph_title,
            R.string.par_far_percentage_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.percent_far_red_output
            },
            LogChartCalculators.percentCh1inCh0AndCh1,
            false
    );

    /**
     * Same calculator as redFarRedSum, labelled with the quantum plus far-red legend.
     */
    public static final LogChartConfiguration parFarSum = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.par_far_sum_graph_title,
            R.string.par_far_sum_graph_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.quantum_plus_far_red_output
            },
            LogChartCalculators.sumOfCh0AndCh1,
            false
    );

    /**
     * A single unitless line from the ndviIndex calculator.
     */
    public static final LogChartConfiguration ndviIndex = new LogChartConfiguration(
            R.string.no_units,
            R.string.ndvi_index_chart_title,
            R.string.ndvi_index_chart_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.ndvi_output
            },
            LogChartCalculators.ndviIndex,
            false
    );

    /**
     * Shares the info and legend resources with ndviIndex; only the title and the
     * ndviApproximateIndex calculator differ.
     */
    public static final LogChartConfiguration ndviApproximateIndex = new LogChartConfiguration(
            R.string.no_units,
            R.string.approximate_ndvi_index_chart_title,
            R.string.ndvi_index_chart_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.ndvi_output
            },
            LogChartCalculators.ndviApproximateIndex,
            false
    );

    /**
     * Both lines come from the reflectance calculator: red at index 0 and NIR, drawn maroon, at
     * index 1. priReflectance uses the same calculator with green and yellow labels.
     */
    public static final LogChartConfiguration ndviReflectance = new LogChartConfiguration(
            R.string.no_units,
            R.string.red_nir_reflectance_title,
            R.string.red_nir_reflectance_info,
            new int[] {
                    R.color.lineRed,
                    R.color.lineMaroon
            },
            new int[] {
                    R.string.red_output,
                    R.string.nir_output
            },
            LogChartCalculators.reflectance,
            false
    );

    /**
     * Four series from justCh0_1_2_3, with the red and NIR color and legend pair repeated. Series
     * 0 and 2 both read red in red, and series 1 and 3 both read NIR in maroon, so series with the
     * same label can only be told apart by their order.
     */
    public static final LogChartConfiguration ndviPairRaw = new LogChartConfiguration(
            R.string.no_units,
            R.string.ndvi_pair_raw_title,
            R.string.ndvi_pair_raw_info,
            new int[] {
                    R.color.lineRed,
                    R.color.lineMaroon,
                    R.color.lineRed,
                    R.color.lineMaroon
            },
            new int[] {
                    R.string.red_output,
                    R.string.nir_output,
                    R.string.red_output,
                    R.string.nir_output
            },
            LogChartCalculators.justCh0_1_2_3,
            false
    );

    /**
     * A single unitless line from the priIndex calculator.
     */
    public static final LogChartConfiguration priIndex = new LogChartConfiguration(
            R.string.no_units,
            R.string.pri_index_chart_title,
            R.string.pri_index_chart_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.pri_output
            },
            LogChartCalculators.priIndex,
            false
    );

    /**
     * The same reflectance calculator as ndviReflectance, labelled green in green and yellow in
     * gold.
     */
    public static final LogChartConfiguration priReflectance = new LogChartConfiguration(
            R.string.no_units,
            R.string.green_yellow_reflectance_title,
            R.string.green_yellow_reflectance_info,
            new int[] {
                    R.color.lineGreen,
                    R.color.lineGold
            },
            new int[] {
                    R.string.green_output,
                    R.string.yellow_output
            },
            LogChartCalculators.reflectance,
            false
    );

    /**
     * Built like ndviPairRaw: four series from justCh0_1_2_3, with the green and yellow pair
     * repeated for series 0 and 2 and again for series 1 and 3.
     */
    public static final LogChartConfiguration priPairRaw = new LogChartConfiguration(
            R.string.no_units,
            R.string.pri_pair_raw_title,
            R.string.pri_pair_raw_info,
            new int[] {
                    R.color.lineGreen,
                    R.color.lineGold,
                    R.color.lineGreen,
                    R.color.lineGold
            },
            new int[] {
                    R.string.green_output,
                    R.string.yellow_output,
                    R.string.green_output,
                    R.string.yellow_output
            },
            LogChartCalculators.justCh0_1_2_3,
            false
    );

    /**
     * Unlike ndviReflectance, this plots channels 0 and 1 directly through justCh0And1, in solar
     * irradiance units.
     */
    public static final LogChartConfiguration ndviBothBands = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.red_nir_title,
            R.string.red_nir_info,
            new int[]{
                    R.color.lineRed,
                    R.color.lineMaroon
            },
            new int[]{
                    R.string.red_output,
                    R.string.nir_output
            },
            LogChartCalculators.justCh0And1,
            false
    );

    /**
     * Channel 0 alone, labelled red; ndviNIR is its channel 1 counterpart.
     */
    public static final LogChartConfiguration ndviRed = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.red_title,
            R.string.red_info,
            new int[]{
                    R.color.lineRed
            },
            new int[]{
                    R.string.red_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Channel 1 alone, labelled NIR and drawn maroon.
     */
    public static final LogChartConfiguration ndviNIR = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.nir_title,
            R.string.nir_info,
            new int[]{
                    R.color.lineMaroon
            },
            new int[]{
                    R.string.nir_output
            },
            LogChartCalculators.justCh1,
            false
    );

    /**
     * Green and yellow counterpart of ndviBothBands, plotting channels 0 and 1 directly in solar
     * irradiance units.
     */
    public static final LogChartConfiguration priBothBands = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.green_yellow_title,
            R.string.green_yellow_info,
            new int[]{
                    R.color.lineGreen,
                    R.color.lineGold
            },
            new int[]{
                    R.string.green_output,
                    R.string.yellow_output
            },
            LogChartCalculators.justCh0And1,
            false
    );

    /**
     * Channel 0 alone with the green label.
     */
    public static final LogChartConfiguration priGreen = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.green_title,
            R.string.green_info,
            new int[]{
                    R.color.lineGreen
            },
            new int[]{
                    R.string.green_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Channel 1 alone with the yellow label, drawn gold.
     */
    public static final LogChartConfiguration priYellow = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.yellow_title,
            R.string.yellow_info,
            new int[]{
                    R.color.lineGold
            },
            new int[]{
                    R.string.yellow_output
            },
            LogChartCalculators.justCh1,
            false
    );

    /**
     * A channel 0 line in percentage units with oxygen labels.
     */
    public static final LogChartConfiguration oxygenCh0 = new LogChartConfiguration(
            R.string.percentage_units,
            R.string.oxygen_percentage_title,
            R.string.oxygen_percentage_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.oxygen_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * thermistorCh0 and thermistorCh1 share every resource and differ only in the channel their
     * calculator reads, so the same title appears whichever one is shown.
     */
    public static final LogChartConfiguration thermistorCh0 = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.temperature_title,
            R.string.temperature_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.temp_output
            },
            LogChartCalculators.justCh0,
            false
    );
    /**
     * Same resources as thermistorCh0, read from channel 1.
     */
    public static final LogChartConfiguration thermistorCh1 = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.temperature_title,
            R.string.temperature_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.temp_output
            },
            LogChartCalculators.justCh1,
            false
    );

    /**
     * Reads channel 1 like thermistorCh1 but has its own yellow bead title; the info and legend
     * resources are shared.
     */
    public static final LogChartConfiguration thermistorYellow = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.temp_title_yellow_bead,
            R.string.temperature_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.temp_output
            },
            LogChartCalculators.justCh1,
            false
    );

    /**
     * The only preset that reads channel 5, through justCh5.
     */
    public static final LogChartConfiguration thermistorEE894 = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.temp_title_ee894,
            R.string.temperature_info,
            new int[] {
                    R.color.lineGreen
            },
            new int[] {
                    R.string.temp_output
            },
            LogChartCalculators.justCh5,
            false
    );

    /**
     * Channel 0 drawn purple in solar irradiance units; uvPFDLogChart runs the same data through
     * the uvEFDtoPFD calculator instead.
     */
    public static final LogChartConfiguration uvEFDLogChart = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.uv_efd_title,
            R.string.uv_efd_info,
            new int[] {
                    R.color.linePurple
            },
            new int[] {
                    R.string.uv_efd_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Photon flux density line built by uvEFDtoPFD.
     */
    public static final LogChartConfiguration uvPFDLogChart = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.uv_pfd_title,
            R.string.uv_pfd_info,
            new int[] {
                    R.color.linePurple
            },
            new int[] {
                    R.string.uv_pfd_output
            },
            LogChartCalculators.uvEFDtoPFD,
            false
    );

    /**
     * Channel 0 with no units under the UVB index title. Its info resource is the same
     * uvb_efd_info used by uvbEFDLogChart.
     */
    public static final LogChartConfiguration uvbIndexLogChart = new LogChartConfiguration(
            R.string.no_units,
            R.string.uvb_index_title,
            R.string.uvb_efd_info,
            new int[] {
                    R.color.linePurple
            },
            new int[] {
                    R.string.uvb_index_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Line built by the uvbIndexToEFD calculator in solar irradiance units; uvbPFDLogChart uses
     * uvbIndexToPFD with photon flux density units.
     */
    public static final LogChartConfiguration uvbEFDLogChart = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.uvb_efd_title,
            R.string.uvb_efd_info,
            new int[] {
                    R.color.linePurple
            },
            new int[] {
                    R.string.uvb_efd_output
            },
            LogChartCalculators.uvbIndexToEFD,
            false
    );

    /**
     * Line built by uvbIndexToPFD, drawn purple like the other UV presets.
     */
    public static final LogChartConfiguration uvbPFDLogChart = new LogChartConfiguration(
            R.string.photon_flux_density_units,
            R.string.uvb_pfd_title,
            R.string.uvb_pfd_info,
            new int[] {
                    R.color.linePurple
            },
            new int[] {
                    R.string.uvb_pfd_output
            },
            LogChartCalculators.uvbIndexToPFD,
            false
    );

    /**
     * Channel 0 drawn gold in solar irradiance units with the pyrgeometer labels.
     */
    public static final LogChartConfiguration pyrgeometerChart = new LogChartConfiguration(
            R.string.solar_irradiance_units,
            R.string.pyrgeometer_radiation_title,
            R.string.pyrgeometer_radiation_info,
            new int[]{
                    R.color.lineGold
            },
            new int[]{
                    R.string.pyrgeometer_output
            },
            LogChartCalculators.justCh0,
            false
    );

    /**
     * A bar-chart preset using the same totalEnergyOfCh0 calculator and summation units as
     * totalEnergyChart, labelled with the longwave legend.
     */
    public static final LogChartConfiguration pyrgeometerTotalChart = new LogChartConfiguration(
            R.string.solar_irradiance_summation_units,
            R.string.pyrgeometer_total_title,
            R.string.pyrgeometer_total_info,
            new int[]{
                    R.color.lineGold
            },
            new int[]{
                    R.string.longwave_total_energy_output
            },
            LogChartCalculators.totalEnergyOfCh0,
            true
    );

    /**
     * Channel 0 in lux units, with a single color and legend pair.
     */
    public static final LogChartConfiguration photometricLogChart = new LogChartConfiguration(
            R.string.lux_units,
            R.string.photometric_graph_title,
            R.string.photometric_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.photometric_output},
            LogChartCalculators.justCh0,
            false
    );

    /**
     * Channel 2 in percentage units through justCh2.
     */
    public static final LogChartConfiguration humidityCh2 = new LogChartConfiguration(
            R.string.percentage_units,
            R.string.humidity_title,
            R.string.humidity_info,
            new int[] {R.color.lineGreen},
            new int[] {R.string.humidity_output},
            LogChartCalculators.justCh2,
            false
    );

    /**
     * A kPa line built by the vaporPressureTCh1HCh2 calculator.
     */
    public static final LogChartConfiguration vaporPressureTCh1HCh2 = new LogChartConfiguration(
            R.string.kpa_units,
            R.string.vapor_pressure_title,
            R.string.vapor_pressure_info,
            new int[] {R.color.lineGreen},
            new int[] {R.string.vapor_pressure_output},
            LogChartCalculators.vaporPressureTCh1HCh2,
            false
    );

    /**
     * A kPa line built by the vaporPressureDeficitTCh1HCh2 calculator, drawn green like
     * vaporPressureTCh1HCh2.
     */
    public static final LogChartConfiguration vaporPressureDeficitTCh1HCh2 = new LogChartConfiguration(
            R.string.kpa_units,
            R.string.vapor_pressure_deficit_title,
            R.string.vapor_pressure_deficit_info,
            new int[] {R.color.lineGreen},
            new int[] {R.string.vapor_pressure_deficit_output},
            LogChartCalculators.vaporPressureDeficitTCh1HCh2,
            false
    );

    /**
     * Temperature-unit line built by the dewPointTCh1HCh2 calculator.
     */
    public static final LogChartConfiguration dewPointTCh1HCh2 = new LogChartConfiguration(
            R.string.temperature_c_units,
            R.string.dew_point_title,
            R.string.dew_point_info,
            new int[] {R.color.lineGreen},
            new int[] {R.string.dew_point_output},
            LogChartCalculators.dewPointTCh1HCh2,
            false
    );

    /**
     * Channel 3 in parts per million; the only preset drawn with the black line color.
     */
    public static final LogChartConfiguration co2Ch3 = new LogChartConfiguration(
            R.string.parts_per_million_units,
            R.string.co2_title,
            R.string.co2_info,
            new int[] {R.color.lineBlack},
            new int[] {R.string.co2_output},
            LogChartCalculators.justCh3,
            false
    );

    /**
     * Channel 4 in kPa through justCh4, drawn turquoise.
     */
    public static final LogChartConfiguration pressureCh4 = new LogChartConfiguration(
            R.string.kpa_units,
            R.string.pressure_title,
            R.string.pressure_info,
            new int[] {R.color.lineTurquoise},
            new int[] {R.string.pressure_output},
            LogChartCalculators.justCh4,
            false
    );
}
