/*
 * Runs the app's Bluetooth device service on top of BaseDeviceService and keeps notifications in
 * step with whether a client is bound. When onUnbind runs with the finishing flag set, or a device
 * disconnects while nothing is bound, it posts one notification per device in mDevices. Each one
 * is tagged with the device address under id 502 and has a Disconnect action. That action is a
 * broadcast handled by mNotificationDisconnectReceiver, which disconnects the device's entry in
 * mDeviceConnections and removes it from mDevices. A rebind cancels the notifications again.
 * onCreate must run before any notification is posted, since it sets up mNotificationManager and
 * the channel.
 */
package com.renbetor.apogeeconnect.device;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.renbetor.apogeeconnect.MainActivity;
import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.Utils;
import com.renbetor.apogeeconnect.database.DatabaseHandler;

import java.util.ArrayList;

public class DeviceService extends BaseDeviceService
{
    /**
     * Set in createNotificationPrerequisites from onCreate; createNotificationForConnectedDevice
     * uses it directly.
     */
    private NotificationManager mNotificationManager;
    private static final String PRIMARY_GROUP = "micro_cache_image Connectivity Summary";
    private static final String PRIMARY_GROUP_ID = "com.renbetor.apogeeconnect";
    private static final String PRIMARY_CHANNEL = "micro_cache_image Connectivity Summary";
    /**
     * Every builder posts on this channel id. On Android 8 and later, a notification on a channel
     * that was never created is not shown.
     */
    private static final String PRIMARY_CHANNEL_ID = "com.renbetor.apogeeconnect";
    private NotificationChannelGroup mNotificationChannelGroup;
    private NotificationChannel mNotificationChannel;
    private DatabaseHandler mDatabaseHandler;
    /**
     * onBind creates a new binder on each call, so mIsScanning belongs to one binder instance. The
     * finishing flag it reads and writes is a field of the service, shared by all binders.
     */
    public class DeviceBinder extends BaseDeviceService.BaseDeviceBinder
    {

        private boolean mIsScanning;

        /**
         * Get whether the activity using this service is in the process of finishing
         */
        public final boolean getActivityFinishing()
        {
            return mIsActivityFinishing;
        }

        /**
         * Set whether the activity using this service is in the process of finishing
         */
        public final void setActivityFinishing(boolean isFinishing)
        {
            // A client must set this to true before unbinding for onUnbind to post the background
            // notifications.
            mIsActivityFinishing = isFinishing;
        }

        /**
         * Get whether a scan is in progress
         */
        public boolean isScanningState()
        {
            return mIsScanning;
        }

        /**
         * Set whether a scan is in progress
         */
        public void setScanningState(boolean isScanning)
        {
            mIsScanning = isScanning;
        }

        @Override
        public DeviceConnection getDeviceConnection(BluetoothDevice device)
        {
            // Returns whatever mDeviceConnections holds for the device, or null when it has no
            // entry.
            return mDeviceConnections.get(device);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Starts false, so an unbind that comes before any setActivityFinishing(true) posts nothing.
     */
    private boolean mIsActivityFinishing = false;

    private Class<? extends Activity> getNotificationTarget()
    {
        return MainActivity.class;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device, int state)
    {
        super.onDeviceConnected(device, state);
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device,int state) {
        // The base class handles the disconnect first. Notifications are only touched when mBound,
        // kept by the base class, shows no client.
        super.onDeviceDisconnected(device,state);

        if (!mBound) {

            // The disconnected device's notification is cancelled, then one notification is posted
            // per device in mDevices. Posting with an existing tag and id replaces that
            // notification instead of adding a second one.
            cancelNotification(device);
            createBackgroundNotification();
        }
    }

    @Override
    public DeviceBinder onBind(Intent intent)
    {
        return new DeviceBinder();
    }

    @Override
    protected void onRebind()
    {
        // cancel notifications
        cancelNotifications();
    }

    @Override
    protected void onUnbind()
    {
        if (mIsActivityFinishing) {
            // finishing due to closing activity
            createBackgroundNotification();
        }
        else {
            // activity still exists
            // don't do anything special
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must come before anything that posts a notification, since it sets mNotificationManager
        // and creates the channel.
        createNotificationPrerequisites();
        mDatabaseHandler = new DatabaseHandler(getApplicationContext());

        // Handles the Disconnect action of device notifications. It must stay paired with the
        // unregisterReceiver call in onDestroy. Only senders holding the app's own signature
        // permission, that is the app's notifications, reach it.
        registerReceiver(mNotificationDisconnectReceiver, new IntentFilter("ACTION_DISCONNECT"), getPackageName() + ".DISCONNECT", null);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // super.onDestroy runs first; this unregister balances the registerReceiver call in
        // onCreate.
        unregisterReceiver(mNotificationDisconnectReceiver);
    }

    private void createNotificationPrerequisites()
    {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 (API 26) on. Below that,
        // NotificationCompat ignores the channel id set on builders.
        if (Utils.checkIfVersionIsOreoOrAbove())
        {
            if (mNotificationChannelGroup == null)
                mNotificationChannelGroup = new NotificationChannelGroup(PRIMARY_GROUP_ID, PRIMARY_GROUP);
            if (mNotificationChannel == null)
                mNotificationChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_LOW/*No Sound for Activity */);
            // Creating a channel whose id already exists does not add a second channel, so calling
            // this on every onCreate is fine.
            mNotificationManager.createNotificationChannel(mNotificationChannel);
        }
    }
    private void createNotificationForConnectedDevice(BluetoothDevice device, String deviceName)
    {
        NotificationCompat.Builder builder = getBackgroundNotificationBuilder();
        builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
        // setDefaults(0) turns off default sound, vibration and lights. Not being ongoing lets the
        // user swipe the notification away.
        builder.setDefaults(0).setOngoing(false);
        builder.setGroup(PRIMARY_GROUP_ID).setGroupSummary(true);
        builder.setContentTitle(deviceName+" is still connected");
        Intent disconnectIntent = new Intent("ACTION_DISCONNECT");
        disconnectIntent.putExtra("EXTRA_DEVICE", device);
        // PendingIntents are matched by request code and by the intent without its extras. With
        // one shared code, the first device's PendingIntent, carrying its EXTRA_DEVICE, would be
        // handed back for every device. Offsetting by the device's hashCode gives each device its
        // own; a hashCode of 1000 gives code 1501, and int addition wraps on overflow.
        PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(this, 501 + device.hashCode(), disconnectIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action disconnect = new NotificationCompat.Action(R.drawable.render, "Disconnect", disconnectPendingIntent);
        builder.addAction(disconnect);
        // Orders the notifications within the group by name, with the address breaking ties
        // between devices that share a name.
        builder.setSortKey(deviceName + device.getAddress());
        Notification note = builder.build();
        // The address tag plus id 502 identifies one device's notification; cancelNotification and
        // cancelNotifications use the same pair.
        mNotificationManager.notify(device.getAddress(), 502, note);
    }

    private NotificationCompat.Builder getBackgroundNotificationBuilder()
    {
        Intent resultIntent = new Intent(this, getNotificationTarget());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every notification uses request code 503 and the same plain intent, so they all share
        // one PendingIntent that opens MainActivity in a new task.
        PendingIntent contentIntent = PendingIntent.getActivities(this, 503, new Intent[]{resultIntent}, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // Auto-cancel removes the notification when its body is tapped; the Disconnect action does
        // not trigger this.
        builder.setContentIntent(contentIntent).setAutoCancel(true);
        builder.setSmallIcon(R.drawable.render);
        builder.setChannelId(PRIMARY_CHANNEL_ID);
        return builder;
    }
    private NotificationCompat.Builder getSummaryNotificationBuilder()
    {
        Intent resultIntent = new Intent(this, getNotificationTarget());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivities(this, 503, new Intent[]{resultIntent}, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;
        if (Utils.checkIfVersionIsOreoOrAbove())
        {
            builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setContentIntent(contentIntent).setAutoCancel(true);
            builder.setSmallIcon(R.drawable.render);
            if (mNotificationChannel == null)
            {
                mNotificationChannel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_LOW/*No Sound for Connections */);
                builder.setChannelId(PRIMARY_CHANNEL_ID);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mNotificationChannel);
            }
        }
        else {
            builder = new NotificationCompat.Builder(this);
            builder.setContentIntent(contentIntent).setAutoCancel(true);
            builder.setSmallIcon(R.drawable.render);
        }

        return builder;
    }

    private void createSummaryNotification()
    {

        NotificationCompat.Builder builder = getBackgroundNotificationBuilder();

        builder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));


        builder.setShowWhen(false);
        builder.setDefaults(0).setOngoing(false);
        builder.setGroup("DEVICE_GROUP_ID").setGroupSummary(true);

        ArrayList<Device> devicesArray = mDatabaseHandler.getSavedDevices();

        //No devices are connected,
        if(mDevices!=null && mDevices.isEmpty())
        {
            int numDisconnectedDevices = devicesArray.size();
            if(numDisconnectedDevices == 1)
                builder.setContentTitle(getString(R.string.one_disconnected, devicesArray.get(0).getDeviceName()));

            else
                builder.setContentTitle(getString(R.string.two_disconnected, numDisconnectedDevices));

        }
        else {
            int numConnectedDevices = mDevices.size();
            if (numConnectedDevices == 1)
                builder.setContentTitle(getString(R.string.one_connected, getDeviceName(mDevices.get(0))));
            else
                builder.setContentTitle(getString(R.string.two_connected, numConnectedDevices));

            builder.setNumber(numConnectedDevices);
            int disconnectedDeviceCount = devicesArray.size() - numConnectedDevices;
            if (disconnectedDeviceCount == 1) {
                for (Device device : devicesArray) {
                    if (!isConnected(device ,mDevices)) {
                        String deviceName = device.getDeviceName();
                        builder.setContentText(getResources().getQuantityString(R.plurals.sensor_notification_text_nothing_connected, disconnectedDeviceCount, deviceName));
                        break;
                    }
                }
            } else if (disconnectedDeviceCount > 1) {
                builder.setContentText(getResources().getQuantityString(R.plurals.sensor_notification_text_nothing_connected, disconnectedDeviceCount, disconnectedDeviceCount));
            }
        }

        Notification note =  builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // notification permission not granted
            return;
        }
        notificationManager.notify(502, note);
    }

    private String getDeviceName(BluetoothDevice deviceToConnect) {
        if(deviceToConnect != null) {
            //Get BLE name.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // bluetooth connect permission not granted
                return "TODO";
            }
            // A null device, or a device whose name is empty, falls through to the
            // default_device_name string.
            String name = deviceToConnect.getName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        //Empty name
        return getString(R.string.default_device_name);
    }

    private boolean isConnected(Device device, ArrayList<BluetoothDevice> connectedDevices)
    {
        for (BluetoothDevice connectedDevice : connectedDevices)
        {
            if(device.getDeviceAddress().equals(connectedDevice.getAddress()))
                return true;
        }
        return false;
    }

    private void createBackgroundNotification()
    {
        // This is the same list as mDevices, not a copy. An empty list posts nothing, and each
        // device is named through getDeviceName.
        ArrayList<BluetoothDevice> devices = mDevices;
        for(int x = 0; x<devices.size(); x++)
            createNotificationForConnectedDevice(devices.get(x), getDeviceName(devices.get(x)));
    }
    private void cancelNotifications()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(502);
        // Each device's notification is tagged with its address, so each one is cancelled
        // separately; the untagged cancel covers only the notification posted without a tag.
        for(int x = 0; x<mDevices.size(); x++)
            notificationManager.cancel(mDevices.get(x).getAddress(), 502);
    }
    private void cancelNotification(BluetoothDevice device)
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(device.getAddress(), 502);
    }

    private final BroadcastReceiver mNotificationDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent filter already admits only this action; the check repeats it inside the
            // handler.
            if("ACTION_DISCONNECT".equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra("EXTRA_DEVICE");
                if (device != null) {
                    // A device with no entry in mDeviceConnections is ignored and stays in
                    // mDevices.
                    DeviceConnection deviceConnection = mDeviceConnections.get(device);
                    if (deviceConnection != null) {
                        deviceConnection.disconnect();
                        // Removing the device here means a later createBackgroundNotification,
                        // which walks mDevices, no longer posts a notification for it.
                        mDevices.remove(device);
                        }
                    }
                }
            }
        };
}
