/*
 * Runs a firmware update over Bluetooth LE for the device passed in the EXTRA_DEVICE extra, using
 * the Nordic DFU library. On each resume and 2000 ms after service discovery,
 * displayFirmwareDetails reads the device's firmware and hardware versions and picks the firmware
 * resource. The start button passes that resource to DeviceSdkManager.initiateDfu, and the
 * returned controller is kept so that abort can stop the transfer. DFU progress callbacks drive
 * the progress bar and the status and speed texts. When the update completes, the device is
 * reconnected.
 */
package com.renbetor.apogeeconnect;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renbetor.apogeeconnect.device.DeviceListener;
import com.renbetor.apogeeconnect.device.DeviceListenerHelper;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import com.renbetor.apogeeconnect.device.FirmwareConstants;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FirmwareUpdateActivity extends Activity {
    /**
     * Stays null when the intent has no extras, and is then passed unchanged to every
     * DeviceSdkManager call.
     */
    private BluetoothDevice mSelectedDevice;

    private Button mStartFirmwareUpdateButton;
    private Button mAbortFirmwareUpdateButton;
    private ProgressBar mFirmwareUpdateProgressBar;
    private TextView mFirmwareUpdateStatusTextView;
    private TextView mFirmwareUpdateSpeedTextView;
    private TextView mFirmwareUpdateTargetTextView;
    private TextView mFirmwareCurrentVersionTextView;
    private TextView mFirmwareDeviceVersionTextView;
    private TextView mFirmwareUpdateVersionTextView;
    private TextView mFirmwareVersionNotesTextView;

    /**
     * Written only by displayFirmwareDetails and read by startFirmwareUpdate, so it holds 0 until
     * the versions have been shown at least once.
     */
    private int mFirmwareResource;

    private boolean mResumed = false;
    /**
     * Record the outcome of an update that ends while the activity is paused; in that case no
     * notification cancel is scheduled.
     */
    private boolean mDfuCompleted = false;
    private String mDfuError = "";

    private Context mContext = this;


    /**
     * Null until the first start click, so abort does nothing before then; each start replaces it.
     */
    private DfuServiceController mDfuController;

    /**
     * Registered only between onStart and onStop, so connection changes while the activity is
     * stopped do not reach the button.
     */
    private DeviceListener mDeviceListener = new DeviceListener() {

        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice, int status) {
        // Together with the check in setDisplay, this allows an update to start only while the
        // device is connected.
        mStartFirmwareUpdateButton.setEnabled(true);

        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, int status) {
        mStartFirmwareUpdateButton.setEnabled(false);
        }

        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice bluetoothDevice) {
        // Refresh the firmware details after a short delay
        Handler h = new Handler();
        // The version read waits 2000 ms after discovery instead of running at once; the Handler
        // posts on the calling thread's looper.
        h.postDelayed(new Runnable() {
            public void run() {
            displayFirmwareDetails();
            }
        }, 2000);
        }

        @Override
        public void onBatteryLevelChanged(BluetoothDevice bluetoothDevice, int batteryLevel) {

        }

        @Override
        public void onLiveDataChanged(BluetoothDevice bluetoothDevice, double[] liveData) {

        }

        @Override
        public void onLoggedDataChanged(BluetoothDevice bluetoothDevice, double[] loggedData, int timestamp) {

        }
    };

    /*
     *  LISTENERS
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        // In the phases before and after the transfer no percentage is known, so the bar is
        // indeterminate until onProgressChanged sets it determinate again.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            mFirmwareUpdateProgressBar.setIndeterminate(true);
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_connecting);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mFirmwareUpdateProgressBar.setIndeterminate(true);
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_starting);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            mFirmwareUpdateProgressBar.setIndeterminate(true);
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_switching_to_dfu);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            mFirmwareUpdateProgressBar.setIndeterminate(true);
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_validating);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            mFirmwareUpdateProgressBar.setIndeterminate(true);
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_disconnecting);
            // The transfer is over at this point, so the speed text is cleared.
            mFirmwareUpdateSpeedTextView.setText("");
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_completed);
            mFirmwareUpdateProgressBar.setIndeterminate(false);
            // The bar is forced to 100 because the last progress callback may have reported less.
            mFirmwareUpdateProgressBar.setProgress(100);
            mFirmwareUpdateSpeedTextView.setText("");
            // The selected device is reconnected through DeviceSdkManager and DeviceService once
            // the update finishes.
            connectToDevice();

            // mResumed is true from onResume to onPause, so this branch is taken while the
            // activity is in the foreground.
            if (mResumed) {
                // Cancel the DFU notification after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the notification that the DFU service posts under
                        // DfuBaseService.NOTIFICATION_ID, 200 ms after this callback.
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            } else {
                // When the activity is paused, only the flag is set and the DFU notification is
                // left in place.
                mDfuCompleted = true;
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // Unlike completion and error, an abort schedules the notification cancel whether or
            // not the activity is resumed.
            mFirmwareUpdateStatusTextView.setText(R.string.dfu_status_aborted);
            mFirmwareUpdateSpeedTextView.setText("");
            // Cancel the DFU notification after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            mFirmwareUpdateProgressBar.setIndeterminate(false);
            // For example, percent 42 sets the bar to 42 and formats 42 into the status text. The
            // speed text shows avgSpeed, not the instantaneous speed.
            mFirmwareUpdateProgressBar.setProgress(percent);
            mFirmwareUpdateStatusTextView.setText(getString(R.string.update_firmware_percentage, percent));
            mFirmwareUpdateSpeedTextView.setText(getString(R.string.update_speed, avgSpeed));
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // The error appears both as a long toast and as the status text.
            showErrorMessage(message);
            mFirmwareUpdateSpeedTextView.setText("");
            if (mResumed) {
                // Cancel the DFU notification after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }, 200);
            } else {
                // The message is kept only when the activity is paused, and the notification is
                // left in place.
                mDfuError = message;
            }
        }
    };

    /** OnClickListeners */
    final View.OnClickListener onStartFirmwareUpdateButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startFirmwareUpdate();
        }
    };

    final View.OnClickListener onAbortButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            abort();
        }
    };


    /** Activity Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Read from the parcelable extra; without extras the device stays null.
            mSelectedDevice = extras.getParcelable("EXTRA_DEVICE");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications need a channel on Android 8.0 (API 26) and later, so the DFU
            // notification channel is created there before any update runs.
            DfuServiceInitiator.createDfuNotificationChannel(this.getApplicationContext());
        }

        /*
         *  Initialize views
         */
        mStartFirmwareUpdateButton = (Button) findViewById(R.id.startFirmwareUpdate);
        mAbortFirmwareUpdateButton = (Button) findViewById(R.id.abortFirmwareUpdate);
        mFirmwareUpdateProgressBar = (ProgressBar) findViewById(R.id.firmwareUpdateProgressBar);
        mFirmwareUpdateStatusTextView = (TextView) findViewById(R.id.firmwareUpdateStatusTextView);
        mFirmwareUpdateTargetTextView = (TextView) findViewById(R.id.firmwareUpdateTargetTextView);
        mFirmwareCurrentVersionTextView = (TextView) findViewById(R.id.firmwareCurrentVersionTextView);
        mFirmwareDeviceVersionTextView = (TextView) findViewById(R.id.firmwareDeviceVersionTextView);
        mFirmwareUpdateVersionTextView = (TextView) findViewById(R.id.firmwareUpdateVersionTextView);
        mFirmwareVersionNotesTextView = (TextView) findViewById(R.id.firmwareVersionNotesTextview);
        mFirmwareUpdateSpeedTextView = (TextView) findViewById(R.id.speedTextView);

        mStartFirmwareUpdateButton.setOnClickListener(onStartFirmwareUpdateButtonListener);
        mAbortFirmwareUpdateButton.setOnClickListener(onAbortButtonListener);

        // Registered in onCreate and removed in onDestroy, so progress keeps updating the views
        // while the activity is stopped; mResumed then decides how completion and errors are
        // handled.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        DeviceListenerHelper.registerDeviceListener(this, mDeviceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Each resume refreshes the versions, which also recomputes mFirmwareResource.
        setDisplay();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, DFU completion and errors leave the notification and record their outcome
        // instead.
        mResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceListenerHelper.unregisterDeviceListener(this, mDeviceListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the register in onCreate.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }


    /** Helper/UI Display Methods */
    private void showErrorMessage(final String message) {
        // The same firmware_error string, formatted with the library's message, is used for both
        // outputs.
        Toast.makeText(this, getString(R.string.firmware_error, message), Toast.LENGTH_LONG).show();
        mFirmwareUpdateStatusTextView.setText(getString(R.string.firmware_error, message));
    }

    private void abort() {
        // Without a controller, that is before any start, the click has no effect.
        if (mDfuController != null)
            mDfuController.abort();
    }

    private void connectToDevice() {
        // Called after a completed update to restore the connection through DeviceService.
        DeviceSdkManager.getInstance(this).connectToDevice(this, mSelectedDevice, DeviceService.class);
    }

    private void setDisplay() {
        displayFirmwareDetails();
        // Any text left from an earlier update is cleared on resume.
        mFirmwareUpdateStatusTextView.setText("");
        mFirmwareUpdateSpeedTextView.setText("");
        mFirmwareUpdateTargetTextView.setText(DeviceSdkManager.getInstance(this).getDeviceAlias(mSelectedDevice));

        // The button state reflects the connection at resume time; the device listener then keeps
        // it in step.
        if (DeviceSdkManager.getInstance(this).isConnected(mSelectedDevice))
            mStartFirmwareUpdateButton.setEnabled(true);
        else
            mStartFirmwareUpdateButton.setEnabled(false);
    }

    private void displayFirmwareDetails() {
        // A null or empty version becomes "0", so an unknown device gives 0. A non-numeric string,
        // such as "1.2", makes Integer.parseInt throw NumberFormatException.
        String firmwareString = DeviceSdkManager.getInstance(this).getFirmwareVersion(mSelectedDevice);
        if (firmwareString == null || firmwareString.equals(""))
            firmwareString = "0";
        Integer firmwareVersionInt = Integer.parseInt(firmwareString);

        String hardwareString = DeviceSdkManager.getInstance(this).getHardwareVersion(mSelectedDevice);
        // Uses the same fallback as the firmware version: null or empty becomes 0.
        if (hardwareString == null || hardwareString.equals(""))
            hardwareString = "0";
        int hardwareVersionInt = Integer.parseInt(hardwareString);
        // Both the firmware and hardware versions choose the resource and the offered update
        // version; the resource is kept for startFirmwareUpdate.
        mFirmwareResource = FirmwareConstants.getFirmware(firmwareVersionInt, hardwareVersionInt);
        int updateVersion = FirmwareConstants.getUpdateVersion(firmwareVersionInt, hardwareVersionInt);

        // The bundled current version is shown next to the device's version, and the offered
        // update is shown below them.
        mFirmwareCurrentVersionTextView.setText(getString(R.string.current_firmware_version_number, FirmwareConstants.CURRENT_FIRMWARE_VERSION));
        mFirmwareDeviceVersionTextView.setText(getString(R.string.device_firmware_version_number, firmwareVersionInt));
        mFirmwareUpdateVersionTextView.setText(getString(R.string.update_firmware_version_number, updateVersion));

        mFirmwareVersionNotesTextView.setText(getString(R.string.firmware_update_notes, updateVersion, FirmwareConstants.CURRENT_FIRMWARE_VERSION));
        // The notes appear only when the offered update is below the current version. At or above
        // it they are hidden but keep their layout space.
        if (updateVersion < FirmwareConstants.CURRENT_FIRMWARE_VERSION)
            mFirmwareVersionNotesTextView.setVisibility(View.VISIBLE);
        else
            mFirmwareVersionNotesTextView.setVisibility(View.INVISIBLE);
    }

    private void startFirmwareUpdate() {
        // Uses the resource chosen by the most recent displayFirmwareDetails, and keeps the
        // returned controller for abort.
        mDfuController = DeviceSdkManager.getInstance(this).initiateDfu(mSelectedDevice, this, mFirmwareResource);
    }
}
