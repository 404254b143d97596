package com.renbetor.apogeeconnect;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renbetor.apogeeconnect.database.DatabaseHandler;
import com.renbetor.apogeeconnect.device.DeviceListenerHelper;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.host.ShadowServiceHost;
import com.renbetor.apogeeconnect.host.SimulatedSensor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * A phone whose user has allowed what the app asks for and switched Bluetooth and location on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest
{
    protected Application app;

    @Before
    public void preparePhone() throws Exception
    {
        // The app keeps its database, its manager and its broadcast routing in static fields,
        // which outlive Robolectric's per-test application.
        setStatic(DatabaseHandler.class, "mSQLiteHelper", null);
        setStatic(DatabaseHandler.class, "sqLiteDatabase", null);
        setStatic(DeviceListenerHelper.class, "mDeviceBroadcastReceiver", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        DeviceSdkManager.clearInstance();
        MainActivity.mRecentlyDisconnectedDevices.clear();
        SimulatedSensor.reset();
        ShadowServiceHost.reset();

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static MainActivity startMain()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        return main;
    }

    /** Lays out the main list and returns the row at the given position. */
    protected static android.view.View mainRow(MainActivity main, int position)
    {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.sensorRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /** Taps a main-list row, which opens that sensor's screen. */
    protected static ViewDatasetActivity openSensorScreen(MainActivity main, int position)
    {
        mainRow(main, position).performClick();
        return follow(main, ViewDatasetActivity.class);
    }

    /** Starts the activity that the given one asked for, as the phone does. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected)
    {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity was started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
