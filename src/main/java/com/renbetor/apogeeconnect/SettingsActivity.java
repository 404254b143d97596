package com.renbetor.apogeeconnect;

import static android.widget.Toast.LENGTH_LONG;
import static android.widget.Toast.LENGTH_SHORT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renbetor.apogeeconnect.database.SettingsLogEntry;
import com.renbetor.apogeeconnect.device.DeviceListener;
import com.renbetor.apogeeconnect.device.DeviceListenerHelper;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceService;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.renbetor.apogeeconnect.device.FirmwareConstants;
import com.renbetor.apogeeconnect.fragments.CustomCoefficientsFragment;
import com.renbetor.apogeeconnect.fragments.CustomCoefficientsStackedHorizontallyFragment;
import com.renbetor.apogeeconnect.fragments.CustomCoefficientsStackedVerticallyFragment;
import com.google.android.material.snackbar.Snackbar;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity implements
        DeviceSdkManager.ServiceConnectionListener, ChooseModelListAdapter.onModelChosen {

    /**
     * The activity itself, kept in a field so that anonymous listeners, where "this" is the
     * listener, can still build dialogs and toasts.
     */
    private final Context mContext = this;
    /**
     * True between onStart and onStop. showUpdateFirmwareDialog and showUpdateTimeDialog show
     * nothing while it is false. Because it is static, one value is shared by every instance of
     * this activity.
     */
    public static boolean mActivityAlive;
    /**
     * The coefficients fragment now in the container. setCoefficientFragmentVerticalStack and
     * setCoefficientFragmentHorizontalStack replace it only when the needed layout class changes.
     */
    CustomCoefficientsFragment coeffFrag;
    TextView sampleWarningTextView;
    /**
     * Model of the sensor. loadDetails sets it from the manager and selectModel sets it from the
     * name the user picks. The view-visibility and fragment choices depend on it.
     */
    DeviceUtils.SENSOR_ID sensorID;
    Button modelButton;
    Button updateFirmwareButton;
    Button saveLoggingSettingsButton;
    Button matchCurrentTimeButton;
    EditText darkThresholdEditText;
    TextView darkThresholdDescriptionTextView;
    ConstraintLayout darkThresholdConstraintLayout;
    TextView alphaValueDescriptionTextView;
    ConstraintLayout alphaValueLayout;
    EditText alphaValueEditText;
    EditText aliasEditText;
    EditText waterCorrectionSerialEditText;
    TextView sensorTimeTextView;
    TextView currentTimeTextView;
    ImageButton forgetButton;
    TextView disconnectTextView;
    ImageButton disconnectButton;
    ImageView sensorImage;
    TextView serialNumberTextView;
    ConstraintLayout darkOffsetCalibrationConstraintLayout;
    TextView firmwareVersionTextView;
    TextView hardwareVersionTextView;
    TextView startDateTextView;
    TextView startDateTitleTextView;
    TextView dataLogFullTextView;
    TextView dataLogFullTitleTextView;
    TextView uCacheModelTextView;
    TextView batteryLevelTextView;
    TextView liveAverageTextView;
    TextView liveAverageNoteTextView;
    TextView liveAverageSettlingTimeTextView;
    Button reportDiagnosticsButton;
    ConstraintLayout liveAverageLayout;
    SeekBar liveAverageSeekBar;
    TextView gatewayModeDescription;
    ConstraintLayout gatewayModeLayout;
    Switch gatewayModeSwitch;
    Switch loggingEnabledSwitch;
    Switch autoDumpEnabledSwitch;
    Switch notifyWhenFullEnabledSwitch;
    Switch useDarkOffsetCalibrationSwitch;
    Button darkOffsetCalibrateButton;
    Switch lightSourceCorrectionSwitch;
    Switch waterCorrectionSwitch;
    ConstraintLayout waterCorrectionLayout;
    ConstraintLayout lightSourceCorrectionLayout;
    TextView waterCorrectionTextView;
    TextView lightSourceCorrectionTextView;
    TextView samplesToAverageTextView;

    TextView samplesToAverageTitleTextView;
    TextView samplingIntTextView;
    TextView samplingIntTitleTextView;
    SeekBar samplingIntSeekBar;
    TextView loggingIntTextView;
    TextView loggingIntTitleTextView;
    SeekBar loggingIntSeekBar;
    ConstraintLayout autoDumpLayout;
    Button viewSettingsLogButton;

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on
     * that thread and may touch views directly.
     */
    Handler handler = new Handler();
    /**
     * Rebuilt on every onResume. It reposts itself every second until onPause removes it.
     */
    Runnable timeUpdateRunnable;
    /**
     * False means the next clock tick asks the sensor for its time instead of advancing the stored
     * one. onPause and matchCurrentTime reset it, so a fresh read follows a resume or a clock
     * change.
     */
    boolean timeRead = false;

    /**
     * Read from the "EXTRA_DEVICE" extra. loadDetails calls getAddress on it without a null check,
     * so the activity expects that extra on launch.
     */
    private BluetoothDevice mDevice;
    private DeviceSdkManager sdkManager;
    /**
     * Stays null until onServiceConnected stores the binder. onStop uses it only when it is set.
     */
    private DeviceService.DeviceBinder mBinder;
    /**
     * Non-null while the "attempting connection" dialog is up. The device callbacks use it to tell
     * a finished connect attempt from a later disconnect, and they clear it after popping the
     * dialog.
     */
    private ConnectSensorDialog connectSensorDialog;
    private ScreenOffReceiver screenOffReceiver;

    Calendar calendar;
    private final long mSensorPhoneTimeDifference = 0;
    /**
     * Registered in onStart and removed in onStop. When Bluetooth is switched off while the screen
     * is started, it shows a toast and asks again to turn it on.
     */
    final BroadcastReceiver mBleStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields BluetoothAdapter.ERROR, which matches no case and
                // is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Utils.showToast(SettingsActivity.this, getString(R.string.ble_turned_off));
                        enableBle();
                        break;
                }
            }
        }
    };

    /**
     * Set by showUpdateFirmwareDialog when the prompt is actually shown. loadDetails runs many
     * times, and this flag limits the firmware prompt to one showing per activity instance.
     */
    boolean userNotifiedOfUpdate = false;

    /**
     * While the logging bar is dragged, only the labels follow it. Releasing it also resets the
     * sampling choice.
     */
    final SeekBar.OnSeekBarChangeListener onLoggingIntSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Progress is an index into possibleLoggingIntervals. populateLoggingIntervalList
                // sets the bar's max to size minus 1, so every position has an entry.
                mLoggingInterval = possibleLoggingIntervals.get(progress);
                // Neither bar is moved here. Moving the logging bar would fight the finger that is
                // dragging it.
                updateIntervalUIElements(false, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing the bar resets sampling to the logging interval, meaning one sample per
            // log, and rebuilds the divisor list. For example, releasing on 60 gives the divisors
            // 1 to 30 that divide 60, plus 60, and the sampling bar moves to its last position.
            mSamplingInterval = mLoggingInterval;
            calculatePossibleSampleIntervals(mLoggingInterval);
            updateIntervalUIElements(false, true);
            // Save is enabled only while the screen differs from what the manager has stored.
            saveLoggingSettingsButton.setEnabled(loggingSettingsChanged());
        }
    };

    /**
     * The fixed ascending table from populateLoggingIntervalList. The logging bar's progress is an
     * index into it.
     */
    List<Integer> possibleLoggingIntervals = new ArrayList<>();

    /**
     * Ascending divisors of the current logging interval, rebuilt by
     * calculatePossibleSampleIntervals. The sampling bar's progress is an index into it.
     */
    List<Integer> possibleSamplingIntervals = new ArrayList<>();

    /**
     * Defaults until updateLoggingIntervals reads the sensor. 60 is also used there when the
     * sensor reports a logging interval of 0.
     */
    private int mLoggingInterval = 60;
    private int mSamplingInterval = 30;

    final SeekBar.OnSeekBarChangeListener onSamplingIntSeekBarChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
                // Progress is an index into the current divisor list, whose size sets the sampling
                // bar's max.
                mSamplingInterval = possibleSamplingIntervals.get(progress);
                updateIntervalUIElements(false, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A sampling change leaves the logging interval alone, so only the Save button state
            // needs refreshing.
            saveLoggingSettingsButton.setEnabled(loggingSettingsChanged());
        }
    };

    final CompoundButton.OnCheckedChangeListener onUseDarkOffsetSwitchChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                // Takes effect on the sensor at once, without Save. The calibrate button is usable
                // only while calibration is switched on.
                sdkManager.enableDarkOffsetCalibration(mDevice);
                darkOffsetCalibrateButton.setEnabled(true);
            } else {
                sdkManager.disableDarkOffsetCalibration(mDevice);
                darkOffsetCalibrateButton.setEnabled(false);
            }
        }
    };

    final CompoundButton.OnCheckedChangeListener onLoggingEnabledCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            enableLoggingSettings(isChecked);
            // If logging is switched off and the manager already reports it inactive, there is
            // nothing to save, whatever the interval bars show.
            if(!isChecked && !sdkManager.getLoggingActive(mDevice)){
                saveLoggingSettingsButton.setEnabled(false);
            } else {
                saveLoggingSettingsButton.setEnabled(loggingSettingsChanged());
            }
            // The short-sampling warning shows only for sampling under 10 seconds while logging is
            // switched on.
            updateSampleWarningTextView(mSamplingInterval < 10 && isChecked);
        }
    };

    final SeekBar.OnSeekBarChangeListener onLiveAverageChanged = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Each bar step is two quarter seconds, i.e. half a second. For example, progress 3
            // gives 6 quarter seconds and a label of 1.5 s, and the bar's max of 60 gives 30 s.
            int quarterSecondsToAverage = progress * 2;
            liveAverageTextView.setText(getLiveAverageTimeText(quarterSecondsToAverage));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Each release cancels the pending write and schedules a new one a second later.
            // Releasing on 10 and then on 12 within that second sends only 24 quarter seconds.
            handler.removeCallbacks(updateLiveAverageRunnable);
            int quarterSecondsToAverage = seekBar.getProgress() * 2;
            updateLiveAverageRunnable = getUpdateLiveAverageRunnable(quarterSecondsToAverage);
            handler.postDelayed(updateLiveAverageRunnable, 1000);
        }
    };

    /**
     * The delayed live-average write from the last release. It stays null until the bar is first
     * released.
     */
    private Runnable updateLiveAverageRunnable;

    final View.OnClickListener showSetLoggingIntervalDialog = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Opened by tapping the logging interval label. This is how a value outside the seek
            // bar table can be set.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Set Logging Interval");
            builder.setMessage("Enter a logging interval in seconds");

            final EditText input = new EditText(mContext);
            // Brings up a numeric keyboard for the typed seconds.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setPadding(16, 8, 16, 8);
            builder.setView(input);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        // Any whole number above 0 is accepted as the logging interval, even one
                        // outside the seek bar table. The bar then shows the nearest table entry.
                        // Empty or too-large input throws NumberFormatException and, like 0, leaves
                        // everything unchanged.
                        int typedLoggingInterval = Integer.parseInt(input.getText().toString());
                        if (typedLoggingInterval == 0) return;
                        mLoggingInterval = typedLoggingInterval;
                        // The divisor list is rebuilt from the typed value, and the old sampling
                        // value snaps to its nearest divisor. For example, typing 45 with sampling
                        // 30 gives divisors 1, 3, 5, 9, 15 and 45, and 30 snaps to 45, because in
                        // a tie getClosestValue keeps the last entry.
                        calculatePossibleSampleIntervals(mLoggingInterval);
                        mSamplingInterval = getClosestValue(possibleSamplingIntervals, mSamplingInterval);
                        // Both bars move to their nearest entries, but the label shows the field.
                        // Typing 45 puts the logging bar on 40 (tied with 50), while the label
                        // still reads 45 seconds.
                        updateIntervalUIElements(true, true);
                        saveLoggingSettingsButton.setEnabled(loggingSettingsChanged());
                    } catch(NumberFormatException e){
                        //do nothing
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses the dialog without touching any interval.
                    dialog.cancel();
                }
            });

            builder.show();
        }
    };

    final View.OnClickListener showSetSamplingIntervalDialog = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Set Sampling Interval");
            builder.setMessage("Enter a sampling interval in seconds");

            final EditText input = new EditText(mContext);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setPadding(16, 8, 16, 8);
            builder.setView(input);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        // The typed sampling value snaps to the nearest divisor of the current
                        // logging interval. With logging 60, typing 7 gives 6. Typing 0 gives 1.
                        // Empty input throws and changes nothing.
                        mSamplingInterval = Integer.parseInt(input.getText().toString());
                        mSamplingInterval = getClosestValue(possibleSamplingIntervals, mSamplingInterval);
                        updateIntervalUIElements(true, true);
                        saveLoggingSettingsButton.setEnabled(loggingSettingsChanged());
                    } catch(NumberFormatException e){
                        //do nothing
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }
    };

    final View.OnClickListener onSaveLoggingSettings = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Interval and on/off changes need a live connection. Without one, the Save click only
            // shows a toast.
            if (!sdkManager.isConnected(mDevice)) {
                Toast.makeText(SettingsActivity.this, "Sensor Not Connected. Logging Settings cannot be updated.", LENGTH_LONG).show();
                return;
            }

            boolean loggingEnabled = loggingEnabledSwitch.isChecked();
            int timeBetweenLogs = mLoggingInterval;
            // Logging comes from the field, which may be a typed value not in the table. Sampling
            // comes from the divisor under the bar.
            int samplingInterval = possibleSamplingIntervals.get(samplingIntSeekBar.getProgress());

            // The on/off state is sent as its own call, before the intervals.
            sdkManager.setLoggingActive(mDevice, loggingEnabled);


            Log.d("LOGGING", "Logging interval: "+timeBetweenLogs+"  Sampling Interval: "+samplingInterval);


            // Runs once the manager reports the intervals written. It waits three seconds and then
            // re-reads the start date, intervals and full time. Each view update is wrapped in
            // runOnUiThread, so it runs on the main thread whichever thread calls back.
            Runnable onSettingsSet = new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    Runnable updateTimes = new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateStartDateAndFullDate();
                                                    Toast.makeText(SettingsActivity.this, "Logging Settings Updated.", LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    };

                                    Runnable updateIntervals = new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    updateLoggingIntervals();
                                                }
                                            });
                                        }
                                    };
                                    // updateTimes is given to both the start-date read and the
                                    // time-till-full read, so the date labels and the toast follow
                                    // each of those reads.
                                    sdkManager.readStartDate(mDevice, updateTimes);
                                    sdkManager.readLoggingIntervals(mDevice, updateIntervals);
                                    sdkManager.readTimeTillFull(mDevice, updateTimes);
                                }
                            }, 3000);
                }
            };

            sdkManager.setLoggingIntervals(mDevice, timeBetweenLogs, samplingInterval, onSettingsSet);
            // Save stays disabled until the next change makes loggingSettingsChanged true again.
            saveLoggingSettingsButton.setEnabled(false);
        }
    };

    final CompoundButton.OnCheckedChangeListener onNotifyWhenFullChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The preference is stored per address. Turning it on schedules three alarms from the
            // current time-till-full, and turning it off cancels the same three alarms.
            sdkManager.updateNotifyWhenFull(mDevice.getAddress(), isChecked);
            if(isChecked){
                String deviceName = sdkManager.getDeviceAlias(mDevice);
                setupNotification(deviceName);
            } else {
                clearNotification();
            }
        }
    };

    final CompoundButton.OnCheckedChangeListener onAutoDumpChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stored per address. loadDetails hides the auto-dump layout, so this runs only if
            // that layout is shown again.
            sdkManager.setAutoDump(mDevice.getAddress(), isChecked);

        }
    };

    final CompoundButton.OnCheckedChangeListener onWaterCorrectionChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sdkManager.setWaterCorrection(mDevice, isChecked);
        }
    };

    final CompoundButton.OnCheckedChangeListener onLightSourceCorrectionChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sdkManager.setLightSourceCorrection(mDevice, isChecked);
        }
    };

    final CompoundButton.OnCheckedChangeListener onGatewayModeChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Gateway mode maps to collection rate 1 when on and 0 when off.
            // populateGatewayModeViews treats any rate above 0 as on.
            sdkManager.setCollectionRate(mDevice, isChecked ? 1 : 0);
        }
    };

    private final DeviceListener mDeviceListener = new DeviceListener() {
        @Override
        public void onBatteryLevelChanged(BluetoothDevice bluetoothDevice, int batteryLevel) {
            updateBatteryLevel(batteryLevel);
        }

        @Override
        public void onLiveDataChanged(BluetoothDevice bluetoothDevice, double[] liveData) {

        }

        @Override
        public void onLoggedDataChanged(BluetoothDevice bluetoothDevice, double[] loggedData, int timestamp) {

        }

        @Override
        public void onServiceDiscoveryCompleted(BluetoothDevice device) {
            // Service discovery ends a connect attempt. The connecting dialog was added to the
            // back stack in showConnectSensorDialog, so popping the stack dismisses it.
            if (connectSensorDialog != null) {
                getSupportFragmentManager().popBackStack();
                connectSensorDialog = null;
            }
            Toast.makeText(SettingsActivity.this, "Service Discovery Completed.", LENGTH_SHORT).show();

            Runnable resumeTimeReading = new Runnable() {
                @Override
                public void run() {
                    loadDetails();
                }
            };

            // The screen reloads 1.5 seconds after discovery, not at once.
            handler.postDelayed(resumeTimeReading, 1500);
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, int status) {
            // Reference comparison with mDevice. The manager is asked to disconnect only when it
            // still counts this same device object as connected.
            if (sdkManager.isConnected(device) && device == mDevice) {
                sdkManager.disconnectFromDevice(mDevice);
            }
            // If the connecting dialog is still up, the attempt ended in a disconnect, so it is
            // reported as a failed connection rather than a drop.
            if (connectSensorDialog != null) {
                getSupportFragmentManager().popBackStack();
                connectSensorDialog = null;
                Toast.makeText(SettingsActivity.this, "Connection failed!", LENGTH_SHORT).show();
            } else Toast.makeText(SettingsActivity.this, "Device was disconnected!", LENGTH_SHORT).show();

            // Reloads so the connect label, the enabled buttons and the cached values reflect the
            // disconnected state.
            loadDetails();
        }

        @Override
        public void onDeviceConnected(BluetoothDevice bluetoothDevice, int status) {
            Toast.makeText(SettingsActivity.this, "Device connected! Discovering Services...", LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onPause() {
        // Stops the clock. Clearing timeRead makes the first tick after the next resume read the
        // sensor time again.
        handler.removeCallbacks(timeUpdateRunnable);
        timeRead = false;
        super.onPause();
    }

    private boolean loggingSettingsChanged(){
        // Compares the switch and the table entries under both bars with the stored values. The
        // logging comparison uses the bar's entry, not mLoggingInterval, so a typed value is
        // compared through its nearest table entry.
        if(loggingEnabledSwitch.isChecked() != sdkManager.getLoggingActive(mDevice)) return true;
        else if(possibleSamplingIntervals.get(samplingIntSeekBar.getProgress()) != sdkManager.getSamplingInterval(mDevice)) return true;
        else if(possibleLoggingIntervals.get(loggingIntSeekBar.getProgress()) != sdkManager.getLoggingInterval(mDevice)) return true;
        else return false;
    }

    final TextView.OnEditorActionListener onAliasEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done or Next on the keyboard commits the alias. Returning false leaves the event
            // unconsumed, so the keyboard's default action still runs. If focus then leaves the
            // field, the second updateAlias finds the alias equal and writes nothing.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                updateAlias();
            }
            return false;
        }
    };

    final View.OnFocusChangeListener onAliasFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Leaving the field also commits, so an edit is kept even when Done is never pressed.
            if (!hasFocus) {
                updateAlias();
            }
        }
    };

    final TextView.OnEditorActionListener onDarkThresholdEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                updateDarkThreshold();
            }
            return false;
        }
    };

    final View.OnFocusChangeListener onDarkThresholdFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                updateDarkThreshold();
            }
        }
    };

    final TextView.OnEditorActionListener onAlphaValueEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                updateAlphaValue();
            }
            return false;
        }
    };

    final View.OnFocusChangeListener onAlphaValueFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                updateAlphaValue();
            }
        }
    };

    final TextView.OnEditorActionListener onWaterCorrectionSerialEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                updateWaterCorrectionSerial();
            }
            return false;
        }
    };

    final View.OnFocusChangeListener onWaterCorrectionSerialFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                updateWaterCorrectionSerial();
            }
        }
    };


    private void updateAlias() {
        // The alias needs a live connection. The threshold, alpha and serial edits write without
        // this check.
        if (!sdkManager.isConnected(mDevice)) {
            Toast.makeText(SettingsActivity.this, "Sensor Not Connected. Alias cannot be updated.", LENGTH_LONG).show();
            return;
        }
        String alias = aliasEditText.getText().toString();
        String existingAlias = sdkManager.getDeviceAlias(mDevice);
        // Writes only when the text differs from the stored alias, so repeated commits of the same
        // text cost nothing.
        if (!alias.equals(existingAlias)) {
            sdkManager.setDeviceAlias(mDevice, alias);
        }
    }

    private void updateDarkThreshold(){
        String threshold = darkThresholdEditText.getText().toString();
        // Stored as text per address and compared as raw strings, so "1.0" against a stored "1"
        // counts as a change and is written.
        String existingThreshold = sdkManager.getDarkThreshold(mDevice.getAddress());
        if(!threshold.equals(existingThreshold)){
            sdkManager.updateDarkThreshold(mDevice.getAddress(), threshold);
        }
    }

    private void updateAlphaValue(){
        // Text that cannot be parsed reads as 0. That 0 is written when it differs from the stored
        // alpha.
        double alpha = getDoubleFromEditText(alphaValueEditText);
        double existingAlpha = sdkManager.getAlphaValue(mDevice);
        // Exact double comparison with the stored value.
        if(alpha != existingAlpha){
            sdkManager.setAlphaValue(mDevice, alpha);
        }
    }

    private void updateWaterCorrectionSerial(){
        int serialNum;
        try {
            // Parsed as a decimal int. Text too long for an int also throws and keeps the stored
            // serial.
            serialNum = Integer.parseInt(waterCorrectionSerialEditText.getText().toString());
        } catch (NumberFormatException e) {
            // empty or non-numeric entry, keep the stored serial number
            return;
        }
        int existingSerialNum = sdkManager.getSensorSerialNumber(mDevice);
        // Written only when it differs from the manager's stored serial number.
        if(serialNum != existingSerialNum) {
            sdkManager.setSensorSerialNumber(mDevice, serialNum);
        }
    }

    private static double getDoubleFromEditText(EditText editText){
        double value = 0;
        // Uses the default locale, the same one populateAlphaValueViews formats with, so "0,500"
        // reads back as 0.5 where the comma is the decimal mark. NumberFormat.parse reads a
        // leading number and ignores what follows, so "1.5x" gives 1.5, while empty text throws
        // ParseException and leaves 0.
        NumberFormat numberFormat = NumberFormat.getInstance();
        String text = editText.getText().toString();
        Number number;
        try {
            number = numberFormat.parse(text);
            if(number != null) {
                value = number.doubleValue();
            }
        } catch (NumberFormatException | ParseException e) {
            //do nothing, just allow value of 0 to be returned.
        }
        return value;

    }

    @Override
    protected void onResume() {
        // Clock tick: the first connected tick asks the sensor for its time and sets timeRead.
        // Later ticks advance the stored time with incrementCurrentTime and show it. While
        // disconnected, timeRead stays unchanged, so the first tick after a connection reads
        // again.
        timeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (!timeRead && sdkManager.isConnected(mDevice)) {
                    sdkManager.readCurrentTime(mDevice);
                    timeRead = true;
                    handler.postDelayed(timeUpdateRunnable, 1000);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy HH:mm:ss", Locale.getDefault());
                    if (sdkManager.isConnected(mDevice)) {
                        sdkManager.incrementCurrentTime(mDevice);
                        int sensorTime = sdkManager.getCurrentTime(mDevice);
                        // Sensor time is in seconds. Multiplying by 1000L does the millisecond
                        // conversion in long, so a present-day seconds count cannot overflow int.
                        sensorTimeTextView.setText(String.format("%s %s", getString(R.string.sensor_time), sdf.format(new Date(sensorTime * 1000L))));
                    }
                    currentTimeTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.current_time),
                            sdf.format(new Date(System.currentTimeMillis()))));
                    handler.postDelayed(timeUpdateRunnable, 1000);
                }
            }
        };
        // The first tick runs one second after resume. Each tick then schedules the next.
        handler.postDelayed(timeUpdateRunnable, 1000);
        super.onResume();

        // Reloads every value on each resume, so edits made in other screens show here.
        loadDetails();
    }

    /**
     * Same locale-aware parsing as getDoubleFromEditText, narrowed to float. Empty or unparseable
     * text gives 0.
     */
    private float getFloatFromEditText(EditText editText){
        float value = 0;
        NumberFormat numberFormat = NumberFormat.getInstance();
        String text = editText.getText().toString();
        Number number;
        try {
            number = numberFormat.parse(text);
            if(number != null){
                value = number.floatValue();
            }
        } catch (NumberFormatException | ParseException e) {
            //do nothing, just allow value of 0 to be returned.
        }
        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: setupViews must run before populateLoggingIntervalList (which sets a bar
        // max) and before loadDetails, and linkViews runs last so the first fill-in fires no
        // listeners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // With no extras at all, mDevice stays null.
        if (extras != null) mDevice = extras.getParcelable("EXTRA_DEVICE");

        // Taken from the application context so the manager does not hold this activity.
        sdkManager = DeviceSdkManager.getInstance(getApplicationContext());

        calendar = Calendar.getInstance();

        setupViews();

        // The table must exist before loadDetails, since updateLoggingIntervals looks up bar
        // positions in it.
        populateLoggingIntervalList();

        loadDetails();

        // Attached after the first loadDetails, so its setChecked and setProgress calls write
        // nothing back to the sensor.
        linkViews();

    }

    private void startUpdateFirmwareActivity() {
        Intent firmwareUpdateIntent = new Intent(this, FirmwareUpdateActivity.class);
        // Passes the device under the same "EXTRA_DEVICE" key this activity reads in onCreate.
        firmwareUpdateIntent.putExtra("EXTRA_DEVICE", mDevice);
        startActivity(firmwareUpdateIntent);
    }

    private void startViewSettingsLogActivity(){
        Intent settingsLogIntent = new Intent(this, SettingsLogListActivity.class);
        settingsLogIntent.putExtra("EXTRA_DEVICE", mDevice);
        startActivity(settingsLogIntent);
    }

    final View.OnClickListener onMatchCurrentTimeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            matchCurrentTime();
        }
    };

    void matchCurrentTime() {
        // Phone time in whole seconds since the epoch, truncated to int for the sensor.
        int unixTime = (int) (new Date(System.currentTimeMillis()).getTime() / 1000);
        if (sdkManager.isConnected(mDevice)) {
            // Runs only while connected. Clearing timeRead makes the next clock tick read the new
            // sensor time instead of advancing the old count.
            sdkManager.setCurrentTime(mDevice, unixTime);
            timeRead = false;
        }
    }

    /**
     * Captures the value at release time. A later release builds a new runnable, and the old one
     * is cancelled before it can run.
     */
    private Runnable getUpdateLiveAverageRunnable(final int quarterSecondsToAverage){
        return new Runnable() {
            @Override
            public void run() {
                // The sensor receives quarter seconds, for example 24 for a 6-second average.
                sdkManager.setLiveAverage(mDevice, quarterSecondsToAverage);
                Toast.makeText(mContext, R.string.live_data_averaging_updated_note, LENGTH_LONG).show();
            }
        };
    }

    private void linkViews() {
        // Every listener is attached here, after the first load. The model button and the sensor
        // image share onModelButtonClicked.
        aliasEditText.setOnEditorActionListener(onAliasEditorActionListener);
        aliasEditText.setOnFocusChangeListener(onAliasFocusChangeListener);
        darkThresholdEditText.setOnEditorActionListener(onDarkThresholdEditorActionListener);
        darkThresholdEditText.setOnFocusChangeListener(onDarkThresholdFocusChangeListener);
        modelButton.setOnClickListener(onModelButtonClicked);
        disconnectButton.setOnClickListener(onDisconnectConnectButton);
        forgetButton.setOnClickListener(onForgetButton);
        loggingEnabledSwitch.setOnCheckedChangeListener(onLoggingEnabledCheckedChange);
        loggingIntSeekBar.setOnSeekBarChangeListener(onLoggingIntSeekBarChanged);
        samplingIntSeekBar.setOnSeekBarChangeListener(onSamplingIntSeekBarChanged);
        saveLoggingSettingsButton.setOnClickListener(onSaveLoggingSettings);
        notifyWhenFullEnabledSwitch.setOnCheckedChangeListener(onNotifyWhenFullChanged);
        autoDumpEnabledSwitch.setOnCheckedChangeListener(onAutoDumpChanged);
        matchCurrentTimeButton.setOnClickListener(onMatchCurrentTimeClicked);
        updateFirmwareButton.setOnClickListener(onUpdateFirmwareButtonClicked);
        darkOffsetCalibrateButton.setOnClickListener(onCalibrateDarkOffsetClicked);
        useDarkOffsetCalibrationSwitch.setOnCheckedChangeListener(onUseDarkOffsetSwitchChanged);
        waterCorrectionSwitch.setOnCheckedChangeListener(onWaterCorrectionChanged);
        lightSourceCorrectionSwitch.setOnCheckedChangeListener(onLightSourceCorrectionChanged);
        liveAverageSeekBar.setOnSeekBarChangeListener(onLiveAverageChanged);
        samplingIntTextView.setOnClickListener(showSetSamplingIntervalDialog);
        loggingIntTextView.setOnClickListener(showSetLoggingIntervalDialog);
        gatewayModeSwitch.setOnCheckedChangeListener(onGatewayModeChanged);
        reportDiagnosticsButton.setOnClickListener(onReportDiagnosticsClicked);
        sensorImage.setOnClickListener(onModelButtonClicked);
        viewSettingsLogButton.setOnClickListener(onViewSettingsLogClicked);
        alphaValueEditText.setOnEditorActionListener(onAlphaValueEditorActionListener);
        alphaValueEditText.setOnFocusChangeListener(onAlphaValueFocusChangeListener);
        waterCorrectionSerialEditText.setOnEditorActionListener(onWaterCorrectionSerialEditorActionListener);
        waterCorrectionSerialEditText.setOnFocusChangeListener(onWaterCorrectionSerialFocusChangeListener);
    }

    private String getDiagnosticEmailBody(){
        // The body has blank name and contact lines for the user to fill in, then the diagnostic
        // block. The block uses view texts that already carry their labels, followed by values
        // read straight from the manager.
        StringBuilder body = new StringBuilder();
        body.append("Customer Name:        \n");
        body.append("Customer Contact Information:          \n\n");
        body.append("Please provide a brief description of the problem and describe the environmental conditions in" +
                " which your microCache was used.\n\n\n --- Begin Diagnostic Information --- \n");

        // model text view
        body.append(uCacheModelTextView.getText());
        body.append("\n");

        // serial number text view
        body.append(serialNumberTextView.getText());
        body.append("\n");

        // hardware version text view
        body.append(hardwareVersionTextView.getText());
        body.append("\n");

        // firmware version text view
        body.append(firmwareVersionTextView.getText());
        body.append("\n");

        // battery level text view
        body.append(batteryLevelTextView.getText());
        body.append("\n");

        body.append("Sensor ID Name: ");
        body.append(sdkManager.getSensorId(mDevice).getName());
        body.append("\n");

        body.append("Sensor Alias: ");
        body.append(sdkManager.getDeviceAlias(mDevice));
        body.append("\n");

        body.append("Live Data Control: ");
        body.append(sdkManager.getLiveAverage(mDevice));
        body.append("\n");

        // sensor time text view
        body.append(sensorTimeTextView.getText());
        body.append("\n");

        body.append("Data Log Full Time: ");
        DateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault());
        // Time-till-full is in seconds. It is shown in the "MMM d, yyyy HH:mm" format of the
        // default locale.
        body.append(sdf.format(new Date(sdkManager.getTimeTillFull(mDevice) * 1000L)));
        body.append("\n");

        body.append("Number of Entries Available: ");
        body.append(sdkManager.getLogEntriesAvailable(mDevice));
        body.append("\n");

        body.append("Oldest Timestamp in Data Log: ");
        body.append(sdf.format(new Date(sdkManager.getLastTimeInDeviceLog(mDevice) * 1000L)));
        body.append("\n");

        body.append("Total Logs on Device: ");
        body.append(sdkManager.getTotalLogsOnDevice(mDevice));
        body.append("\n");

        body.append("Latest Timestamp Transferred: ");
        body.append(sdf.format(new Date(sdkManager.getLastTimeTransferred(mDevice) * 1000L)));
        body.append("\n");

        body.append("Data Logging Enabled: ");
        body.append(sdkManager.getLoggingActive(mDevice) ? "True" : "False");
        body.append("\n");

        body.append("Logging Interval: ");
        body.append(sdkManager.getLoggingInterval(mDevice));
        body.append("\n");

        body.append("Sampling Interval: ");
        body.append(sdkManager.getSamplingInterval(mDevice));
        body.append("\n");

        body.append("Data Log Start Time: ");
        body.append(sdf.format(new Date(sdkManager.getStartDate(mDevice) * 1000L)));
        body.append("\n");

        body.append("Data Log Collection Rate: ");
        // Printed as at least two upper-case hex digits, e.g. 1 as "01" and 26 as "1A". The
        // newline is part of the format string.
        body.append(String.format("%02X\n", sdkManager.getCollectionRate(mDevice)));

        body.append("Calibration: ");
        body.append(String.format("%02X\n", sdkManager.getDarkOffsetCalibration(mDevice)));

        // One numbered line per coefficient, starting from 1. A null entry is appended as the text
        // "null".
        Float[] coefficients = sdkManager.getCoefficients(mDevice);
        int coeffNum = 1;
        for(Float c : coefficients){
            body.append("Coefficient ");
            body.append(coeffNum);
            body.append(": ");
            body.append(c);
            body.append("\n");
            coeffNum++;
        }
        body.append(" --- End Diagnostic Information --- \n");

        return body.toString();
    }

    private void reportDiagnostics(){

        Intent emailActivity = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        emailActivity.setType("message/rfc822");
        emailActivity.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@sensor-vendor.example"});
        emailActivity.putExtra(Intent.EXTRA_SUBJECT, "Diagnostic information for \u00b5Cache, " + serialNumberTextView.getText());
        emailActivity.putExtra(Intent.EXTRA_TEXT, getDiagnosticEmailBody());
        // If no activity can take the chooser intent, a snackbar stays up until its OK action
        // dismisses it.
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(emailActivity, "Send diagnostic information..."));
        } catch (ActivityNotFoundException ex) {
            Snackbar snack = Snackbar.make(reportDiagnosticsButton,
                    "There are no email clients installed.", Snackbar.LENGTH_INDEFINITE);
            snack.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snack.dismiss();
                }
            });
            snack.show();
        }

    }

    private void updateStartDateAndFullDate(){
        // Both values are in seconds. A start date of 0 means not logging, and then both rows show
        // that text whatever the full date is.
        int startDate = sdkManager.getStartDate(mDevice);
        int fullDate = sdkManager.getTimeTillFull(mDevice);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault());
        if(startDate == 0) {
            startDateTextView.setText(R.string.not_logging);
            dataLogFullTextView.setText(R.string.not_logging);
        } else {
            // Seconds to milliseconds in long arithmetic, formatted in the default locale.
            Date date = new Date(startDate * 1000L);
            startDateTextView.setText(sdf.format(date));
            date = new Date(fullDate * 1000L);
            dataLogFullTextView.setText(sdf.format(date));
        }
    }

    /**
     * The allowed sampling values are computed from the interval after the 0 fallback is applied.
     * A sampling value of 0, or one larger than the logging interval, is clamped to the logging
     * interval, which means one sample per log entry.
     */
    private void updateLoggingIntervals(){
        mLoggingInterval = sdkManager.getLoggingInterval(mDevice);
        mSamplingInterval = sdkManager.getSamplingInterval(mDevice);
        if(mLoggingInterval == 0) mLoggingInterval = 60;
        calculatePossibleSampleIntervals(mLoggingInterval);
        // For example, a sensor reporting logging 60 with sampling 0 or 90 gives sampling 60.
        // Sampling 7 is kept as 7 even though it does not divide 60.
        if(mSamplingInterval == 0 || mSamplingInterval > mLoggingInterval) mSamplingInterval = mLoggingInterval;
        // Both bars move to their nearest entries, and the labels and the samples count are
        // refreshed.
        updateIntervalUIElements(true, true);
    }

    /**
     * Returns the bar position for the nearest entry. Neither list holds duplicates, so
     * lastIndexOf finds the one match. An empty list gives -1, which setProgress clamps to the
     * bar's minimum.
     */
    private int getIndexOfClosestValue(List<Integer> sortedList, int value){
        int closestValue = getClosestValue(sortedList, value);
        return sortedList.lastIndexOf( closestValue );
    }

    final View.OnClickListener onDisconnectConnectButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles: connected goes to the disconnect confirmation, disconnected starts
            // connecting at once.
            onConnect(!sdkManager.isConnected(mDevice));
        }
    };

    final View.OnClickListener onForgetButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            new AlertDialog.Builder(SettingsActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Warning")
                    .setMessage("Do you want to forget this sensor? This will erase all data for this device.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Disconnects first if needed, then removes the device's stored data
                            // by address. MainActivity is started with CLEAR_TOP, which closes the
                            // activities above an existing main screen in the task, this one
                            // included.
                            if (sdkManager.isConnected(mDevice))
                                sdkManager.disconnectFromDevice(mDevice);
                            sdkManager.removeDevice(mDevice.getAddress());
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();

        }
    };

    private void loadDetails() {
        // Rebuilds the whole screen from the manager's values. It runs from onCreate, onResume and
        // the device callbacks.
        String address = mDevice.getAddress();

        String firmware = sdkManager.getFirmwareVersion(mDevice);
        // A missing firmware version becomes "0". That shows as the firmware text and parses as 0
        // in the firmware checks below.
        if (firmware == null) firmware = "0";

        boolean loggingEnabled = sdkManager.getLoggingActive(mDevice);

        sensorID = sdkManager.getSensorId(mDevice);

        String alias = sdkManager.getDeviceAlias(mDevice);

        // The connect button label and the buttons that need a live sensor follow the current
        // connection state.
        disconnectTextView.setText(sdkManager.isConnected(mDevice) ? R.string.Disconnect : R.string.Connect);

        matchCurrentTimeButton.setEnabled(sdkManager.isConnected(mDevice));
        darkOffsetCalibrateButton.setEnabled(sdkManager.isConnected(mDevice));

        uCacheModelTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.model), sdkManager.getModel(mDevice)));
        serialNumberTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.serial), sdkManager.getSerial(mDevice)));
        hardwareVersionTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.hardware), sdkManager.getHardwareVersion(mDevice)));
        firmwareVersionTextView.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.firmware), firmware));

        Runnable timeRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        SimpleDateFormat sdf = new SimpleDateFormat("M/dd/yyyy HH:mm:ss", Locale.getDefault());

                        // Runs after the sensor time is read. A gap of more than 30 seconds either
                        // way sets the sensor to phone time. For example, a sensor 45 s behind is
                        // reset, while one 20 s behind is left alone. Sensor values of 1 or below
                        // skip the reset.
                        int timeInSeconds = sdkManager.getCurrentTime(mDevice);
                        sensorTimeTextView.setText(String.format("%s %s", getString(R.string.sensor_time), sdf.format(new Date(timeInSeconds * 1000L))));

                        long currentTimeInSeconds = System.currentTimeMillis() / 1000;

                        long timeDifference = currentTimeInSeconds - timeInSeconds;

                        Log.d("TIME", "Sensor time is: "+timeInSeconds);
                        Log.d("TIME", "Current time is: "+currentTimeInSeconds);
                        Log.d("TIME", "Difference is: "+timeDifference);

                        // matchCurrentTime itself does nothing unless the sensor is connected.
                        if((timeDifference > 30 || timeDifference < -30) && timeInSeconds > 1){
                            matchCurrentTime();
                        }

                    }
                });
            }
        };
        // The read is asynchronous. The comparison above runs in the callback, not here.
        sdkManager.readCurrentTime(mDevice, timeRunnable);

        updateStartDateAndFullDate();

        boolean autoDump = sdkManager.getAutoDump(address);
        boolean notifyWhenFull = sdkManager.getNotifyWhenFull(address);

        // Set before updateLoggingIntervals and enableLoggingSettings, whose warning and
        // visibility depend on the switch.
        loggingEnabledSwitch.setChecked(loggingEnabled);

        // Reads both intervals and moves the bars and labels to match.
        updateLoggingIntervals();

        if(sensorID.supportsDarknessThreshold()){
            darkThresholdConstraintLayout.setVisibility(View.VISIBLE);
            darkThresholdDescriptionTextView.setVisibility(View.VISIBLE);
            // The threshold field is filled only for models that support it. Otherwise it keeps
            // its old text while hidden.
            darkThresholdEditText.setText(sdkManager.getDarkThreshold(address));
        } else {
            darkThresholdConstraintLayout.setVisibility(View.GONE);
            darkThresholdDescriptionTextView.setVisibility(View.GONE);
        }

        modelButton.setText(sensorID.getName());
        aliasEditText.setText(alias);
        sensorImage.setImageResource(sensorID.getImageID());

        // Picks the vertical or horizontal coefficients layout for this model.
        setCoefficientsFragment(sensorID);

        enableLoggingSettings(loggingEnabled);

        autoDumpEnabledSwitch.setChecked(autoDump);
        notifyWhenFullEnabledSwitch.setChecked(notifyWhenFull);

        try {
            String hardwareVersion = sdkManager.getHardwareVersion(mDevice);

            // Both versions must parse as decimal ints. A failure in either disables the update
            // button and skips the prompt. A missing firmware passes as "0", but an empty hardware
            // version throws.
            int firmwareNumber = Integer.parseInt(firmware);
            int hardwareNumber = Integer.parseInt(hardwareVersion);

            boolean canUpdate = FirmwareConstants.canUpdateFirmware(firmwareNumber, hardwareNumber);
            updateFirmwareButton.setEnabled(canUpdate);
            boolean shouldUpdate = FirmwareConstants.shouldUpdateFirmware(firmwareNumber, hardwareNumber);
            // The update prompt appears at most once per instance, and only when
            // showUpdateFirmwareDialog finds the activity started.
            if(shouldUpdate && !userNotifiedOfUpdate){
                showUpdateFirmwareDialog();
            }
        } catch( NumberFormatException e){
            Log.d("Settings Activity", "Attempting to parse integer from empty string.\n" + e.getMessage());
            updateFirmwareButton.setEnabled(false);
        }

        populateDarkOffsetViews();

        updateLightSourceCorrectionViews(sdkManager.getLightSourceCorrection(mDevice), sensorID);
        updateWaterCorrectionViews(sdkManager.getWaterCorrection(mDevice), sdkManager.getSensorSerialNumber(mDevice), sensorID);
        updateBatteryLevel(sdkManager.getBatteryLevel(mDevice));
        populateLiveAverageViews();
        populateGatewayModeViews();
        populateAlphaValueViews();

        // The phone-time row stays hidden, so the clock runnable updates its text out of sight.
        currentTimeTextView.setVisibility(View.GONE);

        // The auto-dump row is hidden on every load, which keeps its switch out of reach.
        autoDumpLayout.setVisibility(View.GONE);
    }


    /**
     * A true flag moves that bar to the entry nearest its field. The labels and the samples count
     * always come from the fields.
     */
    private void updateIntervalUIElements(Boolean updateLoggingSeekbar, Boolean updateSamplingSeekbar){
        if(updateLoggingSeekbar) {
            int index = getIndexOfClosestValue(possibleLoggingIntervals, mLoggingInterval);
            loggingIntSeekBar.setProgress(index);
        }
        if(updateSamplingSeekbar) {
            int index = getIndexOfClosestValue(possibleSamplingIntervals, mSamplingInterval);
            samplingIntSeekBar.setProgress(index);
        }

        String loggingDuration = getLabelFromInterval(mLoggingInterval);
        loggingIntTextView.setText(loggingDuration);

        String samplingInterval = getLabelFromInterval(mSamplingInterval);
        samplingIntTextView.setText(samplingInterval);

        // Samples per log entry, by integer division. For example, 60 and 15 give 4. Callers keep
        // mSamplingInterval at 1 or more, and a non-divisor read from the sensor, such as 7 under
        // 60, shows 8.
        samplesToAverageTextView.setText(String.format(Locale.getDefault(), "%d", mLoggingInterval/mSamplingInterval));

        updateSampleWarningTextView(mSamplingInterval < 10);
    }

    private void populateGatewayModeViews() {
        // The gateway-mode row appears only when "menu_enabled" is set in the "secret_sensor_menu"
        // preferences. The switch can be used only while connected.
        SharedPreferences prefs = getSharedPreferences("secret_sensor_menu", Context.MODE_PRIVATE);
        boolean secretMenuAvailable = prefs.getBoolean("menu_enabled", false);
        int visibility = secretMenuAvailable ? View.VISIBLE : View.GONE;
        gatewayModeLayout.setVisibility(visibility);
        gatewayModeDescription.setVisibility(visibility);
        // Any collection rate above 0 shows as on.
        boolean gatewayMode = sdkManager.getCollectionRate(mDevice) > 0;
        gatewayModeSwitch.setChecked(gatewayMode);
        gatewayModeSwitch.setEnabled(sdkManager.isConnected(mDevice));
    }

    private void populateAlphaValueViews() {
        int visibility = sdkManager.getSensorId(mDevice).getAlphaValueSupported() ? View.VISIBLE : View.GONE;
        alphaValueDescriptionTextView.setVisibility(visibility);
        alphaValueLayout.setVisibility(visibility);
        // Three decimals in the default locale, which getDoubleFromEditText parses back with the
        // same locale.
        alphaValueEditText.setText(String.format(Locale.getDefault(), "%.3f", sdkManager.getAlphaValue(mDevice)));
    }


    private int getClosestValue(List<Integer> sortedList, int value){
        // An empty list gives 0.
        if(sortedList.size() <= 0) return 0;

        // Scanning starts from the last entry, and an entry replaces the current pick only when
        // strictly closer. So a tie with the last entry keeps the last one, and any other tie
        // keeps the smaller value. In the logging table, 45 gives 40.
        Integer closestValue = sortedList.get(sortedList.size()-1);

        for(Integer v : sortedList){
            if(Math.abs(value - v) < Math.abs(value - closestValue)) closestValue = v;
        }

        return closestValue;
    }

    private String getLabelFromInterval(int interval){
        String label = "";

        // Example: 90 gives "1 Minute(s) 30 Second(s)", 3600 gives "60 Minute(s)", and 0 gives an
        // empty label.
        int minutes = interval / 60;
        int seconds = interval - (minutes * 60);

        if(minutes > 0){
            label = String.format(Locale.getDefault(), "%d Minute(s)", minutes);
            if(seconds > 0) label += String.format(Locale.getDefault(), " %d Second(s)", seconds);
        } else {
            if(seconds > 0){
                label = String.format(Locale.getDefault(), "%d Second(s)", seconds);
            }
        }

        return label;
    }

    private void calculatePossibleSampleIntervals(int loggingInterval){
        possibleSamplingIntervals.clear();
        // Collects every divisor up to half the interval, then adds the interval itself. For
        // example, 12 gives 1, 2, 3, 4, 6, 12 and 1 gives just 1. Since no divisor above half
        // exists other than the value itself, the list has no duplicates.
        for(int i = 1; i < (loggingInterval/2)+1; i++){
            if(loggingInterval % i == 0){
                possibleSamplingIntervals.add(i);
            }
        }
        possibleSamplingIntervals.add(loggingInterval);
        // The bar's max tracks the list so every position maps to a divisor.
        samplingIntSeekBar.setMax(possibleSamplingIntervals.size()-1);
    }

    private void populateLiveAverageViews() {
        // 60 steps of half a second, so the bar spans 0 to 30 seconds.
        liveAverageSeekBar.setMax(60);

        // The settling-time row is always hidden.
        liveAverageSettlingTimeTextView.setVisibility(View.GONE);

        if(sdkManager.liveAverageSupported(mDevice)){
            liveAverageLayout.setVisibility(View.VISIBLE);
            liveAverageNoteTextView.setVisibility(View.VISIBLE);
        } else {
            liveAverageLayout.setVisibility(View.GONE);
            liveAverageNoteTextView.setVisibility(View.GONE);
        }

        int quarterSecondsToAverage = sdkManager.getLiveAverage(mDevice);
        // The stored value is in quarter seconds, and halving it rounds an odd value down. For
        // example, 5 puts the bar on 2.
        liveAverageSeekBar.setProgress(quarterSecondsToAverage / 2);
        // Set after setProgress, whose listener may have written the rounded label, so the text
        // shows the exact stored value, e.g. 1.25 s for 5.
        liveAverageTextView.setText(getLiveAverageTimeText(quarterSecondsToAverage));
    }

    public void updateBatteryLevel(int batteryPercentage){
        updateBatteryImage(batteryPercentage);
        updateBatteryText(batteryPercentage);
        // The warning logic lives in DeviceUtils and receives the alias for its message.
        DeviceUtils.showBatteryWarnings(this, batteryPercentage, sdkManager.getDeviceAlias(mDevice));
    }

    private String getLiveAverageTimeText(int quarterSecondsToAverage){
        String liveAverageText;
        if (quarterSecondsToAverage > 0) {
            // Quarter seconds to seconds, e.g. 6 gives 1.5.
            liveAverageText = getString(R.string.live_data_averaging_time, (quarterSecondsToAverage / 4.0));
        } else {
            liveAverageText = getString(R.string.live_data_averaging_time_zero);
        }
        return liveAverageText;
    }

    private void updateSampleWarningTextView(boolean visible){
        // The warning also needs the logging switch on, whatever the caller passes.
        if(visible && loggingEnabledSwitch.isChecked()){
            sampleWarningTextView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the warning's space reserved, so the layout does not shift as it
            // toggles.
            sampleWarningTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateBatteryImage(int batteryPercent){
        int alpha = 255;
        String resName;
        // Bands: above 100 is unknown and drawn at half opacity (128 of 255), 76 to 100 green, 50
        // to 75 yellow, 25 to 49 orange, 2 to 24 red, 0 or 1 the data_distortion image, and
        // negatives the second unknown image.
        if(batteryPercent > 100){
            resName = "battery_performance_unknown";
            alpha = 128;
        } else if (batteryPercent > 75){
            resName = "battery_performance_green";
        } else if (batteryPercent >= 50){
            resName = "battery_performance_yellow";
        } else if (batteryPercent >= 25){
            resName = "battery_performance_orange";
        } else if (batteryPercent > 1) {
            resName = "battery_performance_red";
        } else if( batteryPercent == 0 || batteryPercent == 1){
            resName = "battery_performance_data_distortion";
        } else {
            resName = "battery_performance_unknown2";
        }
        // The drawable is looked up by name at run time. A name with no matching resource gives id
        // 0.
        @SuppressLint("DiscouragedApi") int resid = getResources().getIdentifier(resName, "drawable", "com.renbetor.apogeeconnect");
        ((ImageView)findViewById(R.id.batteryImage)).setImageResource(resid);
        ((ImageView)findViewById(R.id.batteryImage)).setImageAlpha(alpha);
    }

    boolean batteryLevelWarningShown = false;

    private void updateBatteryText(int batteryPercent) {
        // Above 100 shows the unknown text. Everything else is printed as a percentage.
        if(batteryPercent > 100){
            batteryLevelTextView.setText(R.string.battery_level_unknown);
        } else {
            batteryLevelTextView.setText(getResources().getString(R.string.battery_level_known, batteryPercent));
        }

        // Values of 1 and below, negatives included, turn red. Other values take the model label's
        // default color.
        if (batteryPercent > 1) {
            batteryLevelTextView.setTextColor(uCacheModelTextView.getTextColors().getDefaultColor());
        } else {
            batteryLevelTextView.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private void setCoefficientsFragment(DeviceUtils.SENSOR_ID sensorID) {

        // More than four custom coefficients uses the horizontal layout, e.g. 5 goes horizontal
        // and 4 stays vertical.
        if(sensorID.getNumCustomCoefficients() > 4){
            setCoefficientFragmentHorizontalStack();
        } else {
            setCoefficientFragmentVerticalStack();
        }

        // The model is set on the fragment even when it was kept, so a model change reaches the
        // existing fragment.
        coeffFrag.setSensorID(sensorID);
    }

    private void enableLoggingSettings(boolean enable){
        // GONE removes the logging controls from the layout entirely, not just from sight.
        int visibility = enable ? View.VISIBLE : View.GONE;
        samplesToAverageTextView.setVisibility(visibility);
        samplesToAverageTitleTextView.setVisibility(visibility);

        samplingIntTextView.setVisibility(visibility);
        samplingIntTitleTextView.setVisibility(visibility);
        samplingIntSeekBar.setVisibility(visibility);

        loggingIntTitleTextView.setVisibility(visibility);
        loggingIntTextView.setVisibility(visibility);
        loggingIntSeekBar.setVisibility(visibility);

        startDateTitleTextView.setVisibility(visibility);
        startDateTextView.setVisibility(visibility);

        dataLogFullTitleTextView.setVisibility(visibility);
        dataLogFullTextView.setVisibility(visibility);
    }

    private void setupViews() {
        // Every view field is filled here. Listeners and values read these fields, so this must
        // run before populateLoggingIntervalList, loadDetails and linkViews.
        sensorImage = findViewById(R.id.sensorImage);
        aliasEditText = findViewById(R.id.nameEditText);
        modelButton = findViewById(R.id.sensorModelButton);
        disconnectButton = findViewById(R.id.disconnectConnectButton);
        disconnectTextView = findViewById(R.id.disconnectTextView);
        forgetButton = findViewById(R.id.forgetButton);
        loggingEnabledSwitch = findViewById(R.id.loggingEnabledSwitch);

        samplesToAverageTitleTextView = findViewById(R.id.samplesToAverageTitleTextView);
        samplesToAverageTextView = findViewById(R.id.numberOfSamplesTextView);

        samplingIntTitleTextView = findViewById(R.id.samplingIntervalTitleTextView);
        samplingIntTextView = findViewById(R.id.samplingIntervalTextView);
        samplingIntSeekBar = findViewById(R.id.samplingIntervalSeekBar);
        sampleWarningTextView = findViewById(R.id.dataLogSampleWarningTextView);
        loggingIntTitleTextView = findViewById(R.id.loggingIntervalTitleTextView);
        loggingIntTextView = findViewById(R.id.loggingIntervalTextView);
        loggingIntSeekBar = findViewById(R.id.loggingIntervalSeekBar);
        startDateTitleTextView = findViewById(R.id.startDateTitleTextView);
        startDateTextView = findViewById(R.id.startDateTextView);
        dataLogFullTitleTextView = findViewById(R.id.dataLogFullTitleTextView);
        dataLogFullTextView = findViewById(R.id.dataLogFullTextView);
        autoDumpEnabledSwitch = findViewById(R.id.autoDumpSwitch);
        autoDumpLayout = findViewById(R.id.autoDumpConstraintLayout);
        notifyWhenFullEnabledSwitch = findViewById(R.id.notifySwitch);
        uCacheModelTextView = findViewById(R.id.uCacheModelTextView);
        serialNumberTextView = findViewById(R.id.serialNumberTextView);
        hardwareVersionTextView = findViewById(R.id.hardwareVersionTextView);
        firmwareVersionTextView = findViewById(R.id.firmwareVersionTextView);
        sensorTimeTextView = findViewById(R.id.sensorTimeTextView);
        currentTimeTextView = findViewById(R.id.currentTimeTextView);
        matchCurrentTimeButton = findViewById(R.id.matchCurrentTimeButton);
        updateFirmwareButton = findViewById(R.id.updateFirmwareButton);
        saveLoggingSettingsButton = findViewById(R.id.saveLoggingSettings);
        darkThresholdEditText = findViewById(R.id.darkThresholdEditText);
        darkThresholdConstraintLayout = findViewById(R.id.darkThresholdConstraintLayout);
        darkThresholdDescriptionTextView = findViewById(R.id.darkThresholdDescriptionTextView);
        darkOffsetCalibrationConstraintLayout = findViewById(R.id.darkOffsetCalibrationConstraintLayout);
        darkOffsetCalibrateButton = findViewById(R.id.calibrate_dark_offset_button);
        useDarkOffsetCalibrationSwitch = findViewById(R.id.enable_dark_offset_switch);
        lightSourceCorrectionSwitch = findViewById(R.id.lightSourceCorrectionSwitch);
        waterCorrectionSwitch = findViewById(R.id.waterCorrectionSwitch);
        lightSourceCorrectionLayout = findViewById(R.id.lightSourceCorrectionLayout);
        waterCorrectionLayout = findViewById(R.id.waterCorrectionLayout);
        lightSourceCorrectionTextView = findViewById(R.id.lightSourceCorrectionDescriptionTextView);
        waterCorrectionTextView = findViewById(R.id.waterCorrectionDescriptionTextView);
        batteryLevelTextView = findViewById(R.id.uCacheBatteryLevel);
        liveAverageLayout = findViewById(R.id.liveDataAverageSizeConstraintLayout);
        liveAverageSeekBar = findViewById(R.id.liveDataAverageSizeSeekBar);
        liveAverageTextView = findViewById(R.id.liveDataAverageSizeNumTextView);
        liveAverageNoteTextView = findViewById(R.id.liveDataAverageSizeNoteTextView);
        liveAverageSettlingTimeTextView = findViewById(R.id.liveDataAverageSettlingTimeTextView);
        gatewayModeLayout = findViewById(R.id.gatewayModeConstraintLayout);
        gatewayModeDescription = findViewById(R.id.gatewayModeDescriptionTextView);
        gatewayModeSwitch = findViewById(R.id.gatewayModeSwitch);
        reportDiagnosticsButton = findViewById(R.id.reportDiagnosticsButton);
        viewSettingsLogButton = findViewById(R.id.viewSettingsLogButton);
        alphaValueLayout = findViewById(R.id.alphaValueConstraintLayout);
        alphaValueDescriptionTextView = findViewById(R.id.alphaValueDescriptionTextView);
        alphaValueEditText = findViewById(R.id.alphaValueEditText);
        waterCorrectionSerialEditText = findViewById(R.id.waterCorrectionSerialEditText);
    }

    final View.OnClickListener onReportDiagnosticsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reportDiagnostics();
        }
    };

    final View.OnClickListener onModelButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Changing the model needs a live connection.
            if (!sdkManager.isConnected(mDevice)) {
                Toast.makeText(SettingsActivity.this, "Sensor Not Connected. Model cannot be changed.", LENGTH_LONG).show();
                return;
            }
            showChooseModelDialog();
        }
    };

    final View.OnClickListener onUpdateFirmwareButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startUpdateFirmwareActivity();
        }
    };

    final View.OnClickListener onViewSettingsLogClicked= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startViewSettingsLogActivity();
        }
    };

    final View.OnClickListener onClearLogsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearLogsOnDevice();
        }
    };

    private void clearLogsOnDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.clear_logs_dialog_title);
        builder.setMessage(R.string.clear_logs_dialog_message);
        builder.setPositiveButton(R.string.clear_logs_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming sets the last transferred time to -1 through the manager. Cancelling
                // changes nothing.
                sdkManager.setLastTimeTransferred(mDevice, -1);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });
        builder.create().show();
    }

    private boolean isBleEnabled() {
        // True only when both the Bluetooth manager and its adapter exist and the adapter is on.
        boolean enabled = false;
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if(bm!=null) {
            BluetoothAdapter mBtAdapter = bm.getAdapter();
            if(mBtAdapter != null && mBtAdapter.isEnabled()){
                enabled = true;
            }
        }
        return enabled;
    }

    private void setCoefficientFragmentVerticalStack(){
        if (isFinishing()){
            return;
        }
        // A new fragment is made only when there is none or its class differs, so reloads keep the
        // existing fragment and any edits in it.
        if(coeffFrag==null || coeffFrag.getClass() != CustomCoefficientsStackedVerticallyFragment.class) {
            coeffFrag = new CustomCoefficientsStackedVerticallyFragment();

            // Configured before the commit, so the new fragment has its device, model and save
            // button when it starts.
            coeffFrag.showSaveButton = true;

            coeffFrag.setDevice(mDevice);
            coeffFrag.setSensorID(sensorID);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replaces when the manager already holds any fragment, and otherwise adds.
            if (getSupportFragmentManager().getFragments().size() > 0) {
                ft.replace(R.id.custom_coefficients_container, coeffFrag);
            } else {
                ft.add(R.id.custom_coefficients_container, coeffFrag);
            }
            ft.commit();
        }
    }

    public boolean isLocationEnabled() {
        // From Marshmallow on, the location mode setting is read, and a missing setting counts as
        // off. On older versions location is reported as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // treated as location off
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        return true;
    }

    private void enableLocationServices() {
        // Opens the system location settings. No result is checked, and onStart checks again the
        // next time.
        Intent enableLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(enableLocation);
    }

    private void setCoefficientFragmentHorizontalStack(){
        if (isFinishing()){
            return;
        }
        if(coeffFrag==null || coeffFrag.getClass() != CustomCoefficientsStackedHorizontallyFragment.class) {
            coeffFrag = new CustomCoefficientsStackedHorizontallyFragment();

            coeffFrag.showSaveButton = true;

            coeffFrag.setDevice(mDevice);
            coeffFrag.setSensorID(sensorID);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (getSupportFragmentManager().getFragments().size() > 0) {
                ft.replace(R.id.custom_coefficients_container, coeffFrag);
            } else {
                ft.add(R.id.custom_coefficients_container, coeffFrag);
            }
            ft.commit();
        }
    }

    private void enableBle() {
        Intent enableBle = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Without the BLUETOOTH_CONNECT grant, it returns without showing the enable request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The result is delivered under Utils.REQUEST_ENABLE_BT.
        startActivityForResult(enableBle, Utils.REQUEST_ENABLE_BT);
    }

    private void showUpdateFirmwareDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.firmware_update_title);
        builder.setMessage(getResources().getString(R.string.firmware_update_warning));
        builder.setPositiveButton(R.string.update_firmware, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startUpdateFirmwareActivity();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if(mActivityAlive) {
            // The flag is set only when the dialog is really shown, so a prompt skipped while
            // stopped can be offered by a later loadDetails.
            userNotifiedOfUpdate = true;
            builder.create().show();
        }
    }

    private void showUpdateTimeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.time_mismatch_title);
        builder.setMessage(getResources().getString(R.string.time_mismatch_warning));
        builder.setPositiveButton(R.string.time_mismatch_update_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                matchCurrentTime();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Like the firmware prompt, it shows only while the activity is started.
        if(mActivityAlive) {
            builder.create().show();
        }
    }

    private void showDarkOffsetCalibrationDialog() {
        DarkOffsetCalibrationDialog dialog = new DarkOffsetCalibrationDialog();

        Bundle args = new Bundle();
        // The dialog finds its sensor under the "BluetoothDevice" argument key.
        args.putParcelable("BluetoothDevice", mDevice);
        dialog.setArguments(args);

        // Shown with getFragmentManager, not with the support manager used by the other dialogs
        // here.
        dialog.show(getFragmentManager(), "DarkOffsetCalibrationDialog");
    }

    final View.OnClickListener onCalibrateDarkOffsetClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDarkOffsetCalibrationDialog();
        }
    };

    private void populateDarkOffsetViews(){
        // The calibration row shows only when the manager reports calibration available. Otherwise
        // both controls are disabled and hidden.
        if(sdkManager.isDarkOffsetCalibrationAvailable(mDevice)){
            darkOffsetCalibrationConstraintLayout.setVisibility(View.VISIBLE);
            useDarkOffsetCalibrationSwitch.setEnabled(true);
            // On only when the stored calibration value is exactly 1. The calibrate button then
            // follows the switch.
            useDarkOffsetCalibrationSwitch.setChecked(sdkManager.getDarkOffsetCalibration(mDevice) == 1);
            Log.d("WASLDFOAWJSD", "Dark offset Calibration: "+sdkManager.getDarkOffsetCalibration(mDevice));
            darkOffsetCalibrateButton.setEnabled(useDarkOffsetCalibrationSwitch.isChecked());
        } else {
            darkOffsetCalibrationConstraintLayout.setVisibility(View.GONE);
            useDarkOffsetCalibrationSwitch.setEnabled(false);
            darkOffsetCalibrateButton.setEnabled(false);
        }
    }

    private void updateLightSourceCorrectionViews(boolean lightSourceCorrectionEnabled, DeviceUtils.SENSOR_ID sensorID){
        // The switch state is set even for models that hide the row.
        lightSourceCorrectionSwitch.setChecked(lightSourceCorrectionEnabled);
        if(sensorID.supportsLightSourceCorrection()){
            lightSourceCorrectionTextView.setText(sensorID.getLightSourceCorrectionResourceID());
            lightSourceCorrectionLayout.setVisibility(View.VISIBLE);
            lightSourceCorrectionTextView.setVisibility(View.VISIBLE);
        } else {
            lightSourceCorrectionLayout.setVisibility(View.GONE);
            lightSourceCorrectionTextView.setVisibility(View.GONE);
        }
    }

    private void updateWaterCorrectionViews(boolean waterCorrectionEnabled, int sensorSerialNumber, DeviceUtils.SENSOR_ID sensorID){
        waterCorrectionSwitch.setChecked(waterCorrectionEnabled);
        String serial = String.valueOf(sensorSerialNumber);
        // The serial is shown as plain decimal digits, which updateWaterCorrectionSerial parses
        // back.
        waterCorrectionSerialEditText.setText(serial);
        if(sensorID.getWaterCorrectionSupported()){
            waterCorrectionLayout.setVisibility(View.VISIBLE);
            waterCorrectionTextView.setVisibility(View.VISIBLE);
        } else {
            waterCorrectionLayout.setVisibility(View.GONE);
            waterCorrectionTextView.setVisibility(View.GONE);
        }
    }

    private void connect() {
        // Starts the connection through the device service, marks this device as selected, and
        // shows the waiting dialog. The device listener callbacks dismiss that dialog.
        sdkManager.connectToDevice(this, mDevice, DeviceService.class);
        sdkManager.setSelectedDevice(mDevice);
        showConnectSensorDialog();
    }

    private void showConnectSensorDialog() {
        // An old dialog with the same tag is removed first, so two never stack. The back-stack
        // entry lets the callbacks dismiss the new one with popBackStack.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ATTEMPTING_CONNECTION_DIALOG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        connectSensorDialog = ConnectSensorDialog.newInstance();
        connectSensorDialog.show(ft, "ATTEMPTING_CONNECTION_DIALOG");
    }

    private void disconnect() {
        // The address is added to MainActivity's static mRecentlyDisconnectedDevices before
        // disconnecting.
        MainActivity.mRecentlyDisconnectedDevices.add(mDevice.getAddress());
        sdkManager.disconnectFromDevice(mDevice);
    }

    private void populateLoggingIntervalList(){

        // Ascending seconds from 1 to 3600, 27 entries in all, so the bar's max is 26.
        // getIndexOfClosestValue maps any interval to a position in this list.
        possibleLoggingIntervals.add(1);
        possibleLoggingIntervals.add(2);
        possibleLoggingIntervals.add(3);
        possibleLoggingIntervals.add(4);
        possibleLoggingIntervals.add(5);
        possibleLoggingIntervals.add(6);
        possibleLoggingIntervals.add(10);
        possibleLoggingIntervals.add(12);
        possibleLoggingIntervals.add(15);
        possibleLoggingIntervals.add(18);
        possibleLoggingIntervals.add(20);
        possibleLoggingIntervals.add(25);
        possibleLoggingIntervals.add(30);    //30 sec
        possibleLoggingIntervals.add(40);
        possibleLoggingIntervals.add(50);
        possibleLoggingIntervals.add(60);
        possibleLoggingIntervals.add(80);
        possibleLoggingIntervals.add(90);
        possibleLoggingIntervals.add(120);   //2 min
        possibleLoggingIntervals.add(180);   //3 min
        possibleLoggingIntervals.add(240);  //4 min
        possibleLoggingIntervals.add(300);  //5 min
        possibleLoggingIntervals.add(600);  //10 min
        possibleLoggingIntervals.add(1200); //20 min
        possibleLoggingIntervals.add(1800); //30 min
        possibleLoggingIntervals.add(2400); //40 min
        possibleLoggingIntervals.add(3600); //60 min
        // Must run after setupViews, since it sets the max on the logging bar.
        loggingIntSeekBar.setMax(possibleLoggingIntervals.size()-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set after super.onStart, and cleared again in onStop.
        mActivityAlive = true;

        // Bluetooth and location are each re-checked on every start, and the user is prompted for
        // whichever is off.
        if (!isBleEnabled()) {
            enableBle();
        }
        if (!isLocationEnabled()) {
            enableLocationServices();
        }

        // The binding is asynchronous. onServiceConnected later stores the binder that onStop
        // uses.
        sdkManager.bindService(this, DeviceService.class);
        sdkManager.enableBatteryLevelNotifications(mDevice, true);

        // Registered here and removed in onStop, so device callbacks arrive only while the
        // activity is started.
        DeviceListenerHelper.registerDeviceListener(this, mDeviceListener);

        screenOffReceiver = new ScreenOffReceiver();
        // A new receiver each start, registered on the application context. onStop removes it from
        // that same context.
        getApplicationContext().registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Registered on the activity itself, unlike the screen-off receiver.
        registerReceiver(mBleStateChangedReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    }

    @Override
    protected void onStop() {
        super.onStop();
        mActivityAlive = false;

        // The service is told whether the activity is finishing, and a finishing activity also
        // records its settings in the log.
        if(mBinder != null){
            boolean activityFinishing = isFinishing();
            mBinder.setActivityFinishing(activityFinishing);
            if(activityFinishing) {
                // Runs only when the activity is finishing and the binder is set.
                check_save_settings();
            }
        }

        // Undoes the bindService from onStart.
        sdkManager.unbindService(this);

        unregisterReceiver(mBleStateChangedReceiver);
        DeviceListenerHelper.unregisterDeviceListener(this, mDeviceListener);
        getApplicationContext().unregisterReceiver(screenOffReceiver);
    }

    /**
     * Posts the "almost full" notification built from the alarm's extras. The fixed id
     * FULL_SENSOR_NOTIFICATION_ID makes each new alert replace the previous one, and an intent
     * without extras posts nothing.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alias and subtitle come from the extras that setupNotification put on the alarm
            // intent.
            Bundle extras = intent.getExtras();
            if(extras != null) {
                String deviceAlias = intent.getExtras().getString("EXTRA_DEVICE_NAME");

                String timeRemainingText = intent.getExtras().getString("EXTRA_SUBTITLE");

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MICRO_CACHE");
                // The remaining-time text, such as "1 week left", goes on a new, tab-indented line
                // after the title.
                builder.setContentTitle(String.format("Datalog almost full" + "\n\t" + "%s", timeRemainingText));
                builder.setContentText(String.format("You're almost out of space on your sensor named: %s. Collect it soon to prevent loss of data.", deviceAlias));
                builder.setSmallIcon(R.drawable.micro_cache_120);
                builder.setAutoCancel(true);

                Intent returnIntent = new Intent(context, MainActivity.class);
                // Tapping the notification opens MainActivity. Auto-cancel removes the
                // notification after the tap.
                PendingIntent returnPendingIntent = PendingIntent.getActivity(context, 2, returnIntent, PendingIntent.FLAG_IMMUTABLE);

                builder.setContentIntent(returnPendingIntent);

                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The channel must exist before the notification can be posted on it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        notificationManager.createNotificationChannel(new NotificationChannel(Utils.NOTIFICATION_CHANNEL_ID, "Datalog", NotificationManager.IMPORTANCE_DEFAULT));
                    notificationManager.notify(Utils.FULL_SENSOR_NOTIFICATION_ID, notification);
                }
            }
        }
    }

    public void setupNotification(String deviceName) {

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("EXTRA_DEVICE_NAME", deviceName);
        // This subtitle belongs to the first alarm. The extra is overwritten before each later
        // PendingIntent is made.
        intent.putExtra("EXTRA_SUBTITLE", "1 week left");
        // A serial that cannot be parsed falls back to 1000. Each alarm has its own request code,
        // 505 + 3 * serial and the next two (3505 to 3507 with that fallback), so no alarm of this
        // or another sensor replaces another.
        int serialNumber = 1000;
        try {
            serialNumber = Integer.parseInt(sdkManager.getSerial(mDevice));
        } catch (NumberFormatException ex) {
            // keep the default serial number
        }

        int notificationIdOffset = 505;
        // Read as seconds since the epoch, as the manager stores it.
        long timeTillFull = sdkManager.getTimeTillFull(mDevice);

        // Alarm times in milliseconds: one week (604800 s), one day (86400 s) and one hour (3600
        // s) before the full time. For example, full at 1,000,000 s gives a week alarm at
        // 395,200,000 ms.
        long oneWeekBeforeFull = (timeTillFull - 604800) * 1000;
        long oneDayBeforeFull = (timeTillFull - 86400) * 1000;
        long oneHourBeforeFull = (timeTillFull - 3600) * 1000;

        // Each alarm gets its own request code, so the three PendingIntents stay separate and each
        // keeps its own subtitle.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationIdOffset + 3 * serialNumber, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC alarms do not wake the device and fire when it next wakes. A trigger time
            // already past fires right away.
            alarmManager.set(AlarmManager.RTC, oneWeekBeforeFull, pendingIntent);
            // The extra is changed before the next getBroadcast call, so the day alarm carries "1
            // day left".
            intent.putExtra("EXTRA_SUBTITLE", "1 day left");
            pendingIntent = PendingIntent.getBroadcast(this, notificationIdOffset + 3 * serialNumber + 1, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC, oneDayBeforeFull, pendingIntent);
            intent.putExtra("EXTRA_SUBTITLE", "1 hour left");
            pendingIntent = PendingIntent.getBroadcast(this, notificationIdOffset + 3 * serialNumber + 2, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC, oneHourBeforeFull, pendingIntent);
        }
    }

    /**
     * The request codes and target must match those used in setupNotification. PendingIntent
     * matching ignores extras, so a bare intent here refers to the same alarms.
     */
    public void clearNotification() {

        // Same serial fallback as setupNotification, so the request codes match the ones it
        // scheduled.
        int serialNumber = 1000;
        try {
            serialNumber = Integer.parseInt(sdkManager.getSerial(mDevice));
        } catch (NumberFormatException ex) {
            // keep the default serial number
        }

        Intent intent = new Intent(this, AlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if(alarmManager != null){
            // Each of the three codes is rebuilt, cancelled as a PendingIntent, and removed from
            // AlarmManager.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 505 + 3 * serialNumber, intent, PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            pendingIntent = PendingIntent.getBroadcast(this, 505 + 3 * serialNumber + 1, intent, PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            pendingIntent = PendingIntent.getBroadcast(this, 505 + 3 * serialNumber + 2, intent, PendingIntent.FLAG_IMMUTABLE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }
    }

    public void showChooseModelDialog() {
        // Same remove-then-back-stack pattern as the connect dialog. selectModel pops this entry
        // once a model is picked.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("CHOOSE_MODEL_FRAGMENT");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        String model = sdkManager.getModel(mDevice);
        // The dialog gets the firmware version as an int and the current model name.
        ChooseModelDialog newFragment = ChooseModelDialog.newInstance(sdkManager.getFirmwareVersionAsInt(mDevice),model);
        newFragment.show(ft, "CHOOSE_MODEL_FRAGMENT");
    }


    public void onConnect(boolean connect) {
        if (connect)
            connect();
        else {
            // Disconnecting asks for confirmation, while connect starts at once.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Warning")
                    .setMessage("Do you want to disconnect this sensor?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            disconnect();
                            Toast.makeText(SettingsActivity.this, "Sensor Disconnected!", LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }
    }


    private void check_save_settings(){
        // Records the device's settings in the log when the log is empty or when the entry at
        // index 0 differs from the current settings, so an unchanged state is not logged twice.
        ArrayList<SettingsLogEntry> entries = sdkManager.getSettingsLog(mDevice);
        if(entries.size() > 0) {
            if(!entries.get(0).equals(sdkManager.getSettingsEntryFromDevice(mDevice))){
                sdkManager.addSettingsLogEntry(mDevice);
            }
        } else {
            sdkManager.addSettingsLogEntry(mDevice);
        }
    }

    @Override
    public void selectModel(String name) {
        Log.i("Model Chosen:", name);
        // Pops at once, so the chooser is gone before the views below change.
        getSupportFragmentManager().popBackStackImmediate();
        modelButton.setText(name);
        // The model is rebuilt from its name, and the views below follow the new model before it
        // is saved.
        sensorID = DeviceUtils.SENSOR_ID.getIDFromName(name);
        sensorImage.setImageResource(sensorID.getImageID());

        if(sensorID.supportsDarknessThreshold()){
            darkThresholdConstraintLayout.setVisibility(View.VISIBLE);
            darkThresholdDescriptionTextView.setVisibility(View.VISIBLE);
        }
        else {
            darkThresholdConstraintLayout.setVisibility(View.GONE);
            darkThresholdDescriptionTextView.setVisibility(View.GONE);
        }
        // The manager stores the new model first, and the dependent views are refreshed after it.
        sdkManager.setSensorId(mDevice, sensorID);
        setCoefficientsFragment(sensorID);
        populateDarkOffsetViews();
        populateAlphaValueViews();
        // The correction switches are unchecked and the serial is shown as 1000. If a switch was
        // on, setChecked(false) fires its listener, which writes "off" to the sensor.
        updateWaterCorrectionViews(false,1000,sensorID);
        updateLightSourceCorrectionViews(false,sensorID);
    }

    @Override
    public void onServiceConnected() {
        // Cast from the manager's binder. onStop uses it to report whether the activity is
        // finishing.
        mBinder = (DeviceService.DeviceBinder) sdkManager.getDeviceBinder();
    }
}
