package com.renbetor.apogeeconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.host.SimulatedSensor;

import org.junit.Test;

public class SensorConnectionTest extends PhoneTest
{
    @Test
    public void savedSensorInRangeIsConnectedAndShown()
    {
        new DatabaseHandler(app).insertDevice("AA:BB:CC:DD:EE:01", "Bench");
        SimulatedSensor sensor = SimulatedSensor.inRange("AA:BB:CC:DD:EE:01").serial("2042").alias("Bench").live(12345);
        MainActivity main = startMain();
        idle(6000);

        assertTrue(sensor.isConnected());
        android.view.View row = mainRow(main, 0);
        assertEquals("Bench", ((TextView) row.findViewById(R.id.sensorAlias)).getText().toString());
        assertEquals(main.getString(R.string.show_connected_text), ((TextView) row.findViewById(R.id.connectedLabel)).getText().toString());
    }
}
