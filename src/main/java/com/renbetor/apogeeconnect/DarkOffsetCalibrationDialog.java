/*
 * Runs a dark offset calibration from a dialog that moves through three states: idle, calibrating
 * and complete. Pressing the positive button while idle reads the Bluetooth device from the
 * fragment arguments, asks DeviceSdkManager to calibrate it with this dialog as the callback, and
 * switches to calibrating. notifyCalibrationComplete then switches to complete, after which the
 * same button closes the dialog. Every state change is drawn by updateViews, which relies on the
 * views and buttons that onResume looks up.
 */
package com.renbetor.apogeeconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renbetor.apogeeconnect.device.DarkOffsetInterface;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;

public class DarkOffsetCalibrationDialog extends DialogFragment implements DarkOffsetInterface
{

    /**
     * Argument key that the caller fills with a BluetoothDevice parcelable before showing the
     * dialog. It is read only when calibration is requested, and a missing device dismisses the
     * dialog instead.
     */
    public static final String BLUETOOTH_DEVICE = "BluetoothDevice";

    /**
     * States only move forward: idle on construction, calibrating after a calibrate click, and
     * complete once the device callback arrives.
     */
    private static final int STATE_IDLE = 0;

    private static final int STATE_CALIBRATING = 1;

    private static final int STATE_CALIBRATION_COMPLETE = 2;

    private BluetoothDevice mDevice;

    private int mState;

    /**
     * Kept so that onResume and updateViews can reach the dialog's buttons and inflated views
     * after it is created.
     */
    private AlertDialog mAlertDialog;

    private TextView mMessageTextView;

    private ProgressBar mProgressBar;


    public DarkOffsetCalibrationDialog()
    {
        mState = STATE_IDLE;

    }

    /**
     * Callback handed to DeviceSdkManager. It turns the positive button into a close button and
     * hides the progress bar through updateViews.
     */
    @Override
    public void notifyCalibrationComplete()
    {
        mState = STATE_CALIBRATION_COMPLETE;
        updateViews();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.dialog_calibrate_dark_offset, null))
                .setPositiveButton(R.string.calibrate_dark_offset_calibrate_button, new DialogInterface.OnClickListener()
                {
                    // Left empty because onResume sets the real handler on the button view itself.
                    // That replaces AlertDialog's default dismiss-on-click, so the dialog stays
                    // open while calibrating.
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                }).setNegativeButton(R.string.calibrate_dark_offset_cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Cancelling closes the dialog in any state, including during calibration.
                DarkOffsetCalibrationDialog.this.getDialog().cancel();
            }
        });

        mAlertDialog = builder.create();
        return mAlertDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        super.show(manager, tag);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Views are looked up here rather than in onCreateDialog because the AlertDialog only
        // builds its content and buttons once it is shown, and that has happened by onResume.
        mMessageTextView = (TextView) mAlertDialog.findViewById(R.id.calibrate_dialog_textview);
        mProgressBar = (ProgressBar) mAlertDialog.findViewById(R.id.calibrate_dialog_progressBar);

        updateViews();

        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // There is no calibrating case: the button is disabled in that state, so no click
                // arrives.
                switch (mState)
                {
                    case STATE_IDLE:
                        sendCalibrateCommand();
                        mState = STATE_CALIBRATING;
                        updateViews();
                        break;

                    case STATE_CALIBRATION_COMPLETE:
                        // In the complete state the button reads close, so a click ends the
                        // dialog.
                        dismiss();
                        break;

                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private void updateViews()
    {

        // Skips the update when the fragment is no longer attached to an activity, for example
        // when the callback arrives after the dialog was dismissed.
        if (getActivity() == null)
        {
            return;
        }

        // Posting to the UI thread lets notifyCalibrationComplete be called from any thread;
        // runOnUiThread runs the block at once when already on that thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                switch (mState)
                {
                    case (STATE_CALIBRATING):
                        mMessageTextView.setText(R.string.calibrate_dark_offset_calibrating_message);
                        mProgressBar.setIndeterminate(true);
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Disabling the button keeps a second calibration command from being sent
                        // while one is running.
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.calibrate_dark_offset_calibrate_button);
                        break;

                    case (STATE_CALIBRATION_COMPLETE):
                        mMessageTextView.setText(R.string.calibrate_dark_offset_calibration_complete_message   );
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mProgressBar.setProgress(100);
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.calibrate_dark_offset_close_button);
                        break;

                    case (STATE_IDLE):
                        mMessageTextView.setText(R.string.calibrate_dark_offset_dialog_message);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mProgressBar.setProgress(0);
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.calibrate_dark_offset_calibrate_button);
                        break;
                }

            }
        });

    }

    private void sendCalibrateCommand()
    {
        // The device is read from the arguments on each calibrate press; without one the dialog
        // simply closes.
        mDevice = getArguments().getParcelable(BLUETOOTH_DEVICE);
        if (mDevice != null)
        {
            // Passing this registers the dialog as the DarkOffsetInterface that later receives
            // notifyCalibrationComplete.
            DeviceSdkManager.getInstance(getActivity()).startDarkOffsetCalibration(mDevice, this);

        } else
        {
            dismiss();
        }

    }
}
