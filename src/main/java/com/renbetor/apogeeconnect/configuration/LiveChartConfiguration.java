/*
 * Builds a fixed catalogue of live chart setups. Each one pairs Android resource IDs for a units
 * string, a title, an info text, per-series colors and per-series labels with a LiveCalculator
 * taken from LiveChartCalculators. The constructor passes the five resource arguments to
 * ChartConfiguration and keeps only the calculator, so users get display text and colors through
 * the base class and the values to plot through dataCalculator. Every preset is a static final
 * object built once when the class initializes, so all code that picks a preset shares that one
 * instance. In every preset the color and label arrays have equal length, and new presets should
 * keep them in step.
 */
package com.renbetor.apogeeconnect.configuration;

import com.renbetor.apogeeconnect.R;

/**
 * Adds one field to ChartConfiguration; everything else in the class is preset data.
 */
public class LiveChartConfiguration extends ChartConfiguration {

    /**
     * Public and not final, so any holder can swap a preset's calculator. Because presets are
     * shared singletons, such a swap is seen by every other holder of that same preset.
     */
    public LiveCalculator dataCalculator;

    /**
     * Performs no checks: a null calculator is stored as it is, and nothing compares the lengths
     * of dataColor and dataLabel. The int arguments are resource IDs from R, not text or color
     * values, and are passed on unresolved.
     */
    public LiveChartConfiguration(int unitsResourceID, int titleResourceID, int infoResourceID, int[] dataColor, int[] dataLabel, LiveCalculator dataCalculator) {
        // Java requires the super call first, so the base fields are set before dataCalculator is
        // assigned.
        super(unitsResourceID, titleResourceID, infoResourceID, dataColor, dataLabel);
        this.dataCalculator = dataCalculator;
    }


    /**
     * All four series share lineGreen, so only their labels tell them apart. hiddenLiveChart below
     * repeats this preset exactly except for its title resource.
     */
    public static final LiveChartConfiguration defaultLiveChart = new LiveChartConfiguration(R.string.no_units, R.string.raw_graph_title, R.string.raw_graph_info,
            new int[]{R.color.lineGreen, R.color.lineGreen, R.color.lineGreen, R.color.lineGreen},
            new int[]{R.string.channel_1_output, R.string.channel_2_output, R.string.channel_3_output, R.string.channel_4_output}, LiveChartCalculators.rawData); // 4 channels


    /**
     * The only preset here that uses unknown_units instead of no_units. Its second series is drawn
     * in lineMaroon, so the two lines differ by color as well as label.
     */
    public static final LiveChartConfiguration dualLiveChart = new LiveChartConfiguration(R.string.unknown_units, R.string.raw_graph_title,
            R.string.raw_graph_info, new int[]{R.color.lineGreen, R.color.lineMaroon},
            new int[]{R.string.channel_a_output, R.string.channel_b_output}, LiveChartCalculators.justCh0AndCh1); // 2 channels


    /**
     * Label numbering starts at 1 while calculator names start at 0. So justCh0 is paired with
     * channel_1_output, justCh1 with channel_2_output, and so on up to justCh3 with
     * channel_4_output.
     */
    public static final LiveChartConfiguration justCh0Chart = new LiveChartConfiguration(R.string.no_units, R.string.raw_ch0_graph_title, R.string.raw_ch0_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.channel_1_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Same layout as justCh0Chart, with only the title, info, label and calculator moved up by
     * one.
     */
    public static final LiveChartConfiguration justCh1Chart = new LiveChartConfiguration(R.string.no_units, R.string.raw_ch1_graph_title, R.string.raw_ch1_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.channel_2_output}, LiveChartCalculators.justCh1);


    /**
     * Uses justCh2 with the channel_3_output label, following the offset-by-one pairing.
     */
    public static final LiveChartConfiguration justCh2Chart = new LiveChartConfiguration(R.string.no_units, R.string.raw_ch2_graph_title, R.string.raw_ch2_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.channel_3_output}, LiveChartCalculators.justCh2); // 1 channel

    /**
     * The last of the single raw channel presets, pairing justCh3 with channel_4_output.
     */
    public static final LiveChartConfiguration justCh3Chart = new LiveChartConfiguration(R.string.no_units, R.string.raw_ch3_graph_title, R.string.raw_ch3_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.channel_4_output}, LiveChartCalculators.justCh3);


    // for while the device hasn't connected yet
    public static final LiveChartConfiguration hiddenLiveChart = new LiveChartConfiguration(R.string.no_units, R.string.device_not_connected_title, R.string.raw_graph_info,
            new int[]{R.color.lineGreen, R.color.lineGreen, R.color.lineGreen, R.color.lineGreen},
            new int[]{R.string.channel_1_output, R.string.channel_2_output, R.string.channel_3_output, R.string.channel_4_output}, LiveChartCalculators.rawData);

    /**
     * Shares units, color and calculator with extendedQuantumLiveChart. The two differ only in
     * their title, info and label resources.
     */
    public static final LiveChartConfiguration quantumLiveChart = new LiveChartConfiguration(R.string.photon_flux_density_units, R.string.par_graph_title, R.string.par_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.quantum_output}, LiveChartCalculators.justCh0);

    /**
     * Reads the same justCh0 value as quantumLiveChart, so choosing between the two changes only
     * the text shown.
     */
    public static final LiveChartConfiguration extendedQuantumLiveChart = new LiveChartConfiguration(R.string.photon_flux_density_units, R.string.extended_par_graph_title, R.string.extended_par_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.extended_quantum_output}, LiveChartCalculators.justCh0);


    /**
     * The only preset wired to the albedo calculator. It is shown without units.
     */
    public static final LiveChartConfiguration albedoLiveChart = new LiveChartConfiguration(R.string.no_units, R.string.albedo_graph_title, R.string.albedo_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.albedo_output}, LiveChartCalculators.albedo);


    /**
     * Single gold series on justCh0. dualPyranometerLiveChart reuses this title and info.
     */
    public static final LiveChartConfiguration pyranometerLiveChart = new LiveChartConfiguration(R.string.solar_irradiance_units, R.string.pyranometer_graph_title, R.string.pyranometer_graph_info,
            new int[]{R.color.lineGold},
            new int[]{R.string.pyranometer_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Gold stays the first series, as in the single-sensor preset, and the second series is green.
     */
    public static final LiveChartConfiguration dualPyranometerLiveChart = new LiveChartConfiguration(R.string.solar_irradiance_units, R.string.pyranometer_graph_title, R.string.pyranometer_graph_info,
            new int[]{R.color.lineGold, R.color.lineGreen},
            new int[]{R.string.pyranometer_up_output, R.string.pyranometer_down_output}, LiveChartCalculators.justCh0AndCh1); // 2 channels


    /**
     * Shares units and color with sensorBodyTemperatureLiveChart. The two differ by calculator:
     * justCh0 here, justCh1 there.
     */
    public static final LiveChartConfiguration targetTemperatureLiveChart = new LiveChartConfiguration(R.string.temperature_c_units, R.string.target_temperature_title, R.string.target_temperature_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.target_temp_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Plots justCh1 under the same temperature_c_units as the target preset.
     */
    public static final LiveChartConfiguration sensorBodyTemperatureLiveChart = new LiveChartConfiguration(R.string.temperature_c_units, R.string.sensor_body_temperature_title, R.string.sensor_body_temperature_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.sensor_body_temp_output}, LiveChartCalculators.justCh1); // 1 channel



    /**
     * Identical to parFarPFDChart in title, info, colors and calculator. Only the first label
     * differs: red_output here, quantum_output there.
     */
    public static final LiveChartConfiguration redFarRedPFDChart = new LiveChartConfiguration(R.string.photon_flux_density_units, R.string.pfd_graph_title, R.string.pfd_graph_info,
            new int[]{R.color.lineGreen, R.color.lineMaroon},
            new int[]{R.string.red_output, R.string.far_red_output}, LiveChartCalculators.justCh0AndCh1); // 2 channels


    /**
     * farRedRatio also drives parFarRatioChart, so the two presets differ only in their text
     * resources.
     */
    public static final LiveChartConfiguration redFarRedRatioChart = new LiveChartConfiguration(R.string.no_units, R.string.red_far_red_ratio_graph_title, R.string.red_far_red_ratio_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.ratio_red_over_far_red_output}, LiveChartCalculators.farRedRatio);


    /**
     * Uses the same percent_far_red_output label and farRedPercentage calculator as
     * parFarPercentageChart. Only the title and info separate them.
     */
    public static final LiveChartConfiguration redFarRedPercentageChart = new LiveChartConfiguration(R.string.percentage_units, R.string.red_far_red_percentage_graph_title, R.string.red_far_red_percentage_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.percent_far_red_output}, LiveChartCalculators.farRedPercentage);


    /**
     * One series from sumOfCh0AndCh1, with the same calculator as parFarSumChart.
     */
    public static final LiveChartConfiguration redFarRedSumChart = new LiveChartConfiguration(R.string.photon_flux_density_units, R.string.red_far_red_sum_graph_title, R.string.red_far_red_sum_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.red_plus_far_red_output}, LiveChartCalculators.sumOfCh0AndCh1); // 2 channels


    /**
     * Same setup as redFarRedPFDChart except that the green series is labelled quantum_output.
     */
    public static final LiveChartConfiguration parFarPFDChart = new LiveChartConfiguration(R.string.photon_flux_density_units, R.string.pfd_graph_title, R.string.pfd_graph_info,
            new int[]{R.color.lineGreen, R.color.lineMaroon},
            new int[]{R.string.quantum_output, R.string.far_red_output}, LiveChartCalculators.justCh0AndCh1); // 2 channels


    /**
     * Shares units, label and calculator with redFarRedPercentageChart.
     */
    public static final LiveChartConfiguration parFarPercentageChart = new LiveChartConfiguration(R.string.percentage_units, R.string.par_far_percentage_graph_title, R.string.par_far_percentage_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.percent_far_red_output}, LiveChartCalculators.farRedPercentage);



    /**
     * Same calculator as redFarRedRatioChart, but the label is ratio_par_over_far_red_output.
     */
    public static final LiveChartConfiguration parFarRatioChart = new LiveChartConfiguration(R.string.no_units, R.string.par_far_ratio_graph_title, R.string.par_far_ratio_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.ratio_par_over_far_red_output}, LiveChartCalculators.farRedRatio);


    /**
     * Shares sumOfCh0AndCh1 with redFarRedSumChart; its label is quantum_plus_far_red_output.
     */
    public static final LiveChartConfiguration parFarSumChart = new LiveChartConfiguration(R.string.photon_flux_density_units, R.string.par_far_sum_graph_title, R.string.par_far_sum_graph_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.quantum_plus_far_red_output}, LiveChartCalculators.sumOfCh0AndCh1); // 2 channels


    /**
     * Shares info and label with ndviApproximateIndexChart. The two differ in title and in
     * ndviIndex versus ndviIndexApproximation.
     */
    public static final LiveChartConfiguration ndviIndexChart = new LiveChartConfiguration(R.string.no_units, R.string.ndvi_index_chart_title,
            R.string.ndvi_index_chart_info, new int[]{R.color.lineGreen}, new int[]{R.string.ndvi_output},
            LiveChartCalculators.ndviIndex);

    /**
     * Uses the same reflectance calculator as priReflectanceChart. Red series are drawn in lineRed
     * and near-infrared series in lineMaroon.
     */
    public static final LiveChartConfiguration ndviReflectanceChart = new LiveChartConfiguration(R.string.no_units, R.string.red_nir_reflectance_title,
            R.string.red_nir_reflectance_info, new int[]{R.color.lineRed, R.color.lineMaroon},
            new int[]{R.string.red_output, R.string.nir_output}, LiveChartCalculators.reflectance); // 2 channels


    /**
     * The four entries repeat the red and nir label and color pair. So series 0 and 2 look the
     * same on screen, as do series 1 and 3, and only their order separates them.
     */
    public static final LiveChartConfiguration pairNdviRawChart = new LiveChartConfiguration(R.string.solar_irradiance_units, R.string.ndvi_pair_raw_title,
            R.string.ndvi_pair_raw_info,
            new int[]{R.color.lineRed, R.color.lineMaroon, R.color.lineRed, R.color.lineMaroon},
            new int[]{R.string.red_output, R.string.nir_output, R.string.red_output, R.string.nir_output},
            LiveChartCalculators.rawData);

    /**
     * The single priIndex output, shown without units.
     */
    public static final LiveChartConfiguration priIndexChart = new LiveChartConfiguration(R.string.no_units, R.string.pri_index_chart_title,
            R.string.pri_index_chart_info, new int[]{R.color.lineGreen}, new int[]{R.string.pri_output},
            LiveChartCalculators.priIndex);


    /**
     * Pairs green and gold lines with the reflectance calculator that ndviReflectanceChart also
     * uses.
     */
    public static final LiveChartConfiguration priReflectanceChart = new LiveChartConfiguration(R.string.no_units, R.string.green_yellow_reflectance_title,
            R.string.green_yellow_reflectance_info, new int[]{R.color.lineGreen, R.color.lineGold},
            new int[]{R.string.green_output, R.string.yellow_output}, LiveChartCalculators.reflectance); // 2 channels


    /**
     * Same four-entry repeat as pairNdviRawChart: series 0 and 2 show as green, and series 1 and 3
     * show as gold.
     */
    public static final LiveChartConfiguration pairPriRawChart = new LiveChartConfiguration(R.string.solar_irradiance_units, R.string.pri_pair_raw_title,
            R.string.pri_pair_raw_info,
            new int[]{R.color.lineGreen, R.color.lineGold, R.color.lineGreen, R.color.lineGold},
            new int[]{R.string.green_output, R.string.yellow_output, R.string.green_output, R.string.yellow_output},
            LiveChartCalculators.rawData);

    /**
     * Combines what ndviRed (justCh0) and ndviNIR (justCh1) show separately, with the same colors,
     * so a red line means the same thing in all three.
     */
    public static final LiveChartConfiguration ndviBothBands = new LiveChartConfiguration(R.string.solar_irradiance_units,
            R.string.red_nir_title, R.string.red_nir_info,
            new int[]{R.color.lineRed, R.color.lineMaroon},
            new int[]{R.string.red_output, R.string.nir_output},
            LiveChartCalculators.justCh0AndCh1); // 2 channels


    /**
     * Single series on justCh0 in lineRed, matching the first series of ndviBothBands.
     */
    public static final LiveChartConfiguration ndviRed = new
            LiveChartConfiguration(R.string.solar_irradiance_units, R.string.red_title,
            R.string.red_info, new int[]{R.color.lineRed},
            new int[]{R.string.red_output}, LiveChartCalculators.justCh0); // 1 channel


    /**
     * Single series on justCh1 in lineMaroon, matching the second series of ndviBothBands.
     */
    public static final LiveChartConfiguration ndviNIR = new LiveChartConfiguration(R.string.solar_irradiance_units, R.string.nir_title,
            R.string.nir_info,
            new int[]{R.color.lineMaroon},
            new int[]{R.string.nir_output},
            LiveChartCalculators.justCh1);

    /**
     * Reuses ndvi_index_chart_info and ndvi_output from ndviIndexChart but has its own title.
     */
    public static final LiveChartConfiguration ndviApproximateIndexChart = new LiveChartConfiguration(R.string.no_units, R.string.approximate_ndvi_index_chart_title,
            R.string.ndvi_index_chart_info, new int[]{R.color.lineGreen}, new int[]{R.string.ndvi_output},
            LiveChartCalculators.ndviIndexApproximation);

    /**
     * Combines priGreen (justCh0) and priYellow (justCh1) with the same colors.
     */
    public static final LiveChartConfiguration priBothBands = new LiveChartConfiguration(R.string.solar_irradiance_units,
            R.string.green_yellow_title, R.string.green_yellow_info,
            new int[]{R.color.lineGreen, R.color.lineGold},
            new int[]{R.string.green_output, R.string.yellow_output},
            LiveChartCalculators.justCh0AndCh1); // 2 channels


    /**
     * Single series on justCh0 in lineGreen, matching the first series of priBothBands.
     */
    public static final LiveChartConfiguration priGreen = new
            LiveChartConfiguration(R.string.solar_irradiance_units, R.string.green_title,
            R.string.green_info, new int[]{R.color.lineGreen},
            new int[]{R.string.green_output}, LiveChartCalculators.justCh0); // 1 channel


    /**
     * Single series on justCh1 in lineGold, matching the second series of priBothBands.
     */
    public static final LiveChartConfiguration priYellow = new LiveChartConfiguration(R.string.solar_irradiance_units, R.string.yellow_title,
            R.string.yellow_info,
            new int[]{R.color.lineGold},
            new int[]{R.string.yellow_output},
            LiveChartCalculators.justCh1); // 1 channel


    /**
     * Differs from thermistorLiveChartCh1 only in calculator, so the title alone does not show
     * which channel is plotted.
     */
    public static final LiveChartConfiguration thermistorLiveChartCh0 = new
            LiveChartConfiguration(R.string.temperature_c_units,
            R.string.temperature_title, R.string.temperature_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.temp_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * thermistorLiveChartYellow below uses this same justCh1 calculator and text and changes only
     * the title. The EE894 preset swaps in justCh5.
     */
    public static final LiveChartConfiguration thermistorLiveChartCh1 = new
            LiveChartConfiguration(R.string.temperature_c_units,
            R.string.temperature_title, R.string.temperature_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.temp_output}, LiveChartCalculators.justCh1); // 1 channel

    // Thermistor with yellow bead
    public static final LiveChartConfiguration thermistorLiveChartYellow = new
            LiveChartConfiguration(R.string.temperature_c_units,
            R.string.temp_title_yellow_bead, R.string.temperature_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.temp_output}, LiveChartCalculators.justCh1); // 1 channel

    // Temperature read from the EE894 sensor
    public static final LiveChartConfiguration thermistorLiveChartEE894 = new
            LiveChartConfiguration(R.string.temperature_c_units,
            R.string.temp_title_ee894, R.string.temperature_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.temp_output}, LiveChartCalculators.justCh5); // 1 channel


    /**
     * Plots justCh0 directly in solar_irradiance_units, in contrast to uvPFDLiveChart, which
     * converts through uvEFDToPFD.
     */
    public static final LiveChartConfiguration uvEFDLiveChart = new
            LiveChartConfiguration(R.string.solar_irradiance_units, R.string.uv_efd_title,
            R.string.uv_efd_info, new int[]{R.color.linePurple},
            new int[]{R.string.uv_efd_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Borrows the generic pfd_graph_title and pfd_graph_info also used by redFarRedPFDChart and
     * parFarPFDChart. Only the label and the purple color mark it as UV.
     */
    public static final LiveChartConfiguration uvPFDLiveChart = new
            LiveChartConfiguration(R.string.photon_flux_density_units, R.string.pfd_graph_title,
            R.string.pfd_graph_info, new int[]{R.color.linePurple},
            new int[]{R.string.uv_pfd_output}, LiveChartCalculators.uvEFDToPFD); // 1 channel

    /**
     * Plots justCh0 without units. It shares uvb_efd_info with uvbEFDLiveChart.
     */
    public static final LiveChartConfiguration uvbIndexLiveChart = new
            LiveChartConfiguration(R.string.no_units, R.string.uvb_index_title,
            R.string.uvb_efd_info, new int[]{R.color.linePurple},
            new int[]{R.string.uvb_index_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Derives its value with uvbIndexToEFD rather than reading a channel directly.
     */
    public static final LiveChartConfiguration uvbEFDLiveChart = new
            LiveChartConfiguration(R.string.solar_irradiance_units, R.string.uvb_efd_title,
            R.string.uvb_efd_info, new int[]{R.color.linePurple},
            new int[]{R.string.uvb_efd_output}, LiveChartCalculators.uvbIndexToEFD); // 1 channel

    /**
     * Like uvbEFDLiveChart, but uses uvbIndexToPFD and photon_flux_density_units.
     */
    public static final LiveChartConfiguration uvbPFDLiveChart = new
            LiveChartConfiguration(R.string.photon_flux_density_units, R.string.uvb_pfd_title,
            R.string.uvb_pfd_info, new int[]{R.color.linePurple},
            new int[]{R.string.uvb_pfd_output}, LiveChartCalculators.uvbIndexToPFD); // 1 channel

    /**
     * Single gold series on justCh0, drawn in the same color as the pyranometer presets.
     */
    public static final LiveChartConfiguration pyrgeometerLiveChart = new
            LiveChartConfiguration(R.string.solar_irradiance_units, R.string.pyrgeometer_radiation_title,
                R.string.pyrgeometer_radiation_info, new int[]{R.color.lineGold},
                new int[]{R.string.pyrgeometer_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Single series on justCh0; the only preset that uses lux_units.
     */
    public static final LiveChartConfiguration photometricLiveChart = new
            LiveChartConfiguration(R.string.lux_units, R.string.photometric_graph_title,
                    R.string.photometric_graph_info, new int[]{R.color.lineGreen},
                    new int[]{R.string.photometric_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * Single series on justCh0 in percentage_units, the same units as humidityLiveChartCh2.
     */
    public static final LiveChartConfiguration oxygenLiveChart = new
            LiveChartConfiguration(R.string.percentage_units,
                    R.string.oxygen_percentage_title, R.string.oxygen_percentage_info,
                    new int[]{R.color.lineGreen},
                    new int[]{R.string.oxygen_output}, LiveChartCalculators.justCh0); // 1 channel

    /**
     * The only humidity preset that reads a channel directly, using justCh2.
     */
    public static final LiveChartConfiguration humidityLiveChartCh2 = new
            LiveChartConfiguration(R.string.percentage_units,
                    R.string.humidity_title, R.string.humidity_info,
                    new int[]{R.color.lineGreen},
                    new int[]{R.string.humidity_output}, LiveChartCalculators.justCh2); // 1 channel

    /**
     * The arrays hold one entry because only the calculator's single result is labelled and
     * colored.
     */
    public static final LiveChartConfiguration vaporPressureLiveChartTCh1HCh2 = new
            LiveChartConfiguration(R.string.kpa_units,
                    R.string.vapor_pressure_title, R.string.vapor_pressure_info,
                    new int[]{R.color.lineGreen},
                    new int[]{R.string.vapor_pressure_output}, LiveChartCalculators.vaporPressureTCh1HCh2); // 2 channels

    /**
     * Same single-entry layout and kpa_units as the vapor pressure preset, with its own
     * calculator.
     */
    public static final LiveChartConfiguration vaporPressureDeficitLiveChartTCh1HCh2 = new
            LiveChartConfiguration(R.string.kpa_units,
            R.string.vapor_pressure_deficit_title, R.string.vapor_pressure_deficit_info,
            new int[]{R.color.lineGreen},
            new int[]{R.string.vapor_pressure_deficit_output}, LiveChartCalculators.vaporPressureDeficitTCh1HCh2); // 2 channels

    /**
     * Reports in temperature_c_units, unlike the two kpa presets above, while keeping the same
     * TCh1HCh2 naming.
     */
    public static final LiveChartConfiguration dewPointLiveChartTCh1HCh2 = new
            LiveChartConfiguration(R.string.temperature_c_units,
                    R.string.dew_point_title, R.string.dew_point_info,
                    new int[]{R.color.lineGreen},
                    new int[]{R.string.dew_point_output}, LiveChartCalculators.dewPointTCh1HCh2); // 2 channels

    /**
     * The only preset drawn in lineBlack; it reads justCh3 in parts_per_million_units.
     */
    public static final LiveChartConfiguration co2LiveChartCh3 = new
            LiveChartConfiguration(R.string.parts_per_million_units,
                    R.string.co2_title, R.string.co2_info,
                    new int[]{R.color.lineBlack},
                    new int[]{R.string.co2_output}, LiveChartCalculators.justCh3); // 1 channel

    /**
     * The only preset drawn in lineTurquoise and the only one using justCh4.
     */
    public static final LiveChartConfiguration pressureLiveChartCh4 = new
            LiveChartConfiguration(R.string.kpa_units,
                    R.string.pressure_title, R.string.pressure_info,
                    new int[]{R.color.lineTurquoise},
                    new int[]{R.string.pressure_output}, LiveChartCalculators.justCh4); // 1 channel

}
