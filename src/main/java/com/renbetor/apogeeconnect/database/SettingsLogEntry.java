/*
 * Holds one saved snapshot of a device's settings, built from raw column values. In those values
 * the flags arrive as ints, the sensor id as an index into DeviceUtils.SENSOR_ID, and the dark
 * threshold and coefficients as text. The constructor converts each value to its typed field and
 * substitutes defaults for text that does not parse. equals compares every setting except the save
 * time, so two snapshots taken at different moments match when nothing changed.
 */
package com.renbetor.apogeeconnect.database;

import com.renbetor.apogeeconnect.device.DeviceUtils;

import java.util.Arrays;
import java.util.Objects;

public class SettingsLogEntry {

    public String device_address;
    public long timestamp_saved;
    public String alias;
    public DeviceUtils.SENSOR_ID sensor_id;
    public boolean logging_active;
    public int logging_interval;
    public int sample_interval;
    public boolean auto_dump;
    public boolean notify_when_full;
    public boolean water_correction;
    public boolean light_source_correction;
    public String auto_dump_dataset_name;

    public double alpha_value;
    public double dark_threshold;
    public int sensor_serial;

    /**
     * Always six entries after construction; positions that the coefficient text does not supply
     * stay 0.0f.
     */
    public Float[] coefficients;

    public SettingsLogEntry(String device_address, long timestamp_saved, String alias, String dark_threshold, int sensor_id,
                            int logging_active, int logging_interval, int sample_interval, String coefficients,
                            int auto_dump, int notify_when_full, int water_correction,
                            int light_source_correction, String auto_dump_dataset_name, double alpha_value, int sensor_serial) {
        this.device_address = device_address;
        this.timestamp_saved = timestamp_saved;
        this.alias = alias;
        // Uses the int as an ordinal, so 0 selects the first SENSOR_ID constant; a negative or too
        // large value throws ArrayIndexOutOfBoundsException.
        this.sensor_id = DeviceUtils.SENSOR_ID.values()[sensor_id];
        // Any positive value means true, while 0 and negatives mean false; the same rule holds for
        // the other int flags below.
        this.logging_active = logging_active > 0;
        this.logging_interval = logging_interval;
        this.sample_interval = sample_interval;
        this.auto_dump = auto_dump > 0;
        this.notify_when_full = notify_when_full > 0;
        this.water_correction = water_correction > 0;
        this.light_source_correction = light_source_correction > 0;
        this.auto_dump_dataset_name = auto_dump_dataset_name;
        this.alpha_value = alpha_value;
        this.sensor_serial = sensor_serial;

        // Text that is not a number gives 0.5; the catch covers only NumberFormatException, so a
        // null string still throws NullPointerException out of the constructor.
        try {
            this.dark_threshold = Double.parseDouble(dark_threshold);
        } catch (NumberFormatException e) {
            this.dark_threshold = 0.5;
        }

        this.coefficients = new Float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        // Example: "1.5,2,abc" gives 1.5, 2.0 and 0.0, followed by three default zeros. A blank or
        // malformed entry becomes 0.0f, and the text must hold at most six entries.
        String[] coeff_as_string = coefficients.split(",");
        int coeff_index = 0;
        for (String coeff_str : coeff_as_string) {
            try {
                this.coefficients[coeff_index] = Float.parseFloat(coeff_str);
            } catch (Exception ex) {
                this.coefficients[coeff_index] = 0.0f;
            }
            coeff_index++;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SettingsLogEntry entry = (SettingsLogEntry) o;
        boolean autoDumpNameEqual = (auto_dump_dataset_name == null && entry.auto_dump_dataset_name == null) || Objects.equals(auto_dump_dataset_name, entry.auto_dump_dataset_name);

        // Compares sensor ids by getValue() and coefficients element by element with
        // Arrays.equals; timestamp_saved is not compared.
        return !((!device_address.equals(entry.device_address)) || (!alias.equals(entry.alias))
                            || (sensor_id.getValue() != entry.sensor_id.getValue())
                            || (logging_active != entry.logging_active)
                            || (logging_interval != entry.logging_interval)
                            || (sample_interval != entry.sample_interval)
                            || (auto_dump != entry.auto_dump)
                            || (notify_when_full != entry.notify_when_full)
                            || (water_correction != entry.water_correction)
                            || (light_source_correction != entry.light_source_correction)
                            || !autoDumpNameEqual
                            || (alpha_value != entry.alpha_value)
                            || (dark_threshold != entry.dark_threshold)
                            || (sensor_serial != entry.sensor_serial)
                            || (!Arrays.equals(coefficients, entry.coefficients)));
    }


};
