/*
 * Lets the user choose a dataset, a time range and a timezone for pulling logs off a Bluetooth
 * device, then starts LogCollectorService with those values. onCreate reads the device from the
 * intent extras. setupViews then loads the dataset names, the active dataset, its timezone, its
 * last timestamp and the last transfer time from DeviceSdkManager, and finds, wires and fills the
 * views in that order. Two modes share the form. Append mode reuses an existing dataset, starts at
 * that dataset's last timestamp and disables the time and timezone controls. New mode takes a
 * typed name and the picked start, end and zone. Collect validates the form, stores the timezone
 * for the dataset and starts the service; a failed check shows the error text instead.
 */
package com.renbetor.apogeeconnect;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.LogCollectorService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CollectLogsActivity extends AppCompatActivity {

    private BluetoothDevice mDevice;
    private String mErrorMessage;
    /**
     * Names of the datasets already on the device; used to fill the append picker and to reject a
     * new name that already exists.
     */
    private List<String> mDatasetNames;
    /**
     * Starts in append mode; setAppendMode and setNewMode flip it and redraw the form.
     */
    private boolean mAppendMode = true;
    private String mDatasetName;
    /**
     * Distinct timezone display names, sorted; spinner positions index this list.
     * populateTimezoneSpinner skips names already present, so repeated redraws add no duplicates.
     */
    private ArrayList<String> mTimezoneStrings = new ArrayList<>();
    private TimeZone mTimezone = TimeZone.getDefault();
    /**
     * Start of the range in new mode, seeded in setupViews from the last transfer time.
     */
    private Calendar mStartTimeCalendar = Calendar.getInstance();
    /**
     * End of the range; it holds the time the activity was created until a picker changes it.
     */
    private Calendar mEndTimeCalendar = Calendar.getInstance();
    /**
     * Start of the range in append mode: the last timestamp in the selected dataset.
     */
    private Calendar mLastTimestampInDataset = Calendar.getInstance();

    //These are the formats used for date and time
    final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM, dd, yyyy", Locale.getDefault());
    /**
     * Both formats receive mTimezone in setTimeFields and are reused by the picker callbacks when
     * they write text back.
     */
    final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

    //These are all the class fields that represent UI elements
    private RadioButton appendRadioButton, newDatasetRadioButton;
    private Spinner timezoneSpinner;
    private EditText startDateEditText, startTimeEditText, endDateEditText, endTimeEditText, datasetNameEditText;
    private TextView datasetNameTextView, datasetRangeTextView, startTimeTextView, endTimeTextView, errorMessageTextView;
    private Button collectLogsButton, cancelButton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_logs);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Only missing extras are rejected here; the device itself is read under
            // "EXTRA_DEVICE" on the next step.
            throw new IllegalArgumentException(this.toString() + " must be passed a BluetoothDevice with the intent that starts this activity.");
        }

        mDevice = extras.getParcelable("EXTRA_DEVICE");
        setupViews();
    }

    /**
     * A press outside the focused text field clears its focus and hides the keyboard; the event is
     * always passed on to normal dispatch afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                // Raw coordinates are screen-based, matching the global rectangle taken from the
                // view.
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    void setupViews() {

        final DeviceSdkManager deviceSdkManager = DeviceSdkManager.getInstance(this);

        // These reads must come before populateViews, which shows mDatasetName and formats the
        // start time from these values.
        mDatasetNames = deviceSdkManager.getDatasetNames(mDevice);
        mDatasetName = deviceSdkManager.getActiveDatasetName(mDevice);
        mTimezone = deviceSdkManager.getTimezone(mDevice, mDatasetName);

        mLastTimestampInDataset.setTime(deviceSdkManager.getLastTimeInDataset(mDevice, mDatasetName));

        long lastTransferredLong = deviceSdkManager.getLastTimeTransferred(mDevice);

        /*
        Timestamps are unix seconds; anything before Jan 1 2000
        (946684800) is treated as unset and replaced by two minutes ago
         */
        if(lastTransferredLong < 946684800) {
            lastTransferredLong = System.currentTimeMillis() - 1000*60*2;
        } else {
            lastTransferredLong = lastTransferredLong * 1000; //Convert to milliseconds
        }
        
        // In new mode this is the default start, so a new dataset begins where the last transfer
        // ended, or two minutes ago if no transfer is recorded.
        mStartTimeCalendar.setTimeInMillis(lastTransferredLong);

        // Order matters: views must be found before listeners are attached or text is set,
        // otherwise the fields are still null.
        initializeViews();
        linkViews();
        populateViews();

    }

    /**
     * Binds every widget from activity_collect_logs to its field; this only works after
     * setContentView has run.
     */
    void initializeViews() {

        appendRadioButton = (RadioButton) findViewById(R.id.appendExistingRadioButton);
        newDatasetRadioButton = (RadioButton) findViewById(R.id.createNewRadioButton);
        timezoneSpinner = (Spinner) findViewById(R.id.timezoneSpinner);

        datasetNameEditText = (EditText) findViewById(R.id.datasetNameEditText);
        startDateEditText = (EditText) findViewById(R.id.startDateEditText);
        startTimeEditText = (EditText) findViewById(R.id.startTimeEditText);
        endDateEditText = (EditText) findViewById(R.id.endDateEditText);
        endTimeEditText = (EditText) findViewById(R.id.endTimeEditText);

        datasetNameTextView = (TextView) findViewById(R.id.datasetNameTextView);
        datasetRangeTextView = (TextView) findViewById(R.id.collectOptionsTextView);
        startTimeTextView = (TextView) findViewById(R.id.startTimeLabelTextView);
        endTimeTextView = (TextView) findViewById(R.id.endTimeLabelTextView);
        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);

        collectLogsButton = (Button) findViewById(R.id.collectButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
    }

    void linkViews() {

        appendRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAppendMode(); }
        });

        newDatasetRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewMode(); }
        });

        datasetNameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In append mode a tap opens the dataset list; in new mode populateViews makes the
                // field focusable in touch mode, so a tap starts typing instead.
                if (mAppendMode) {
                    showDatasetSelectionDialog();
                }
            }
        });

        timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mTimezoneStrings, which was added to the adapter in the
                // same sorted order. Those are display names, so the zone is the first ID that
                // bears the chosen name.
                for (String zoneId : TimeZone.getAvailableIDs()) {
                    if (TimeZone.getTimeZone(zoneId).getDisplayName().equals(mTimezoneStrings.get(position))) {
                        mTimezone = TimeZone.getTimeZone(zoneId);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The start fields edit only mStartTimeCalendar; in append mode they are disabled and the
        // start comes from mLastTimestampInDataset.
        startDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(startDateEditText, mStartTimeCalendar);
            }
        });

        startTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(startTimeEditText, mStartTimeCalendar);
            }
        });

        endDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(endDateEditText, mEndTimeCalendar);
            }
        });

        endTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(endTimeEditText, mEndTimeCalendar);
            }
        });

        collectLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // On success the activity closes; otherwise it stays open and shows the message
                // that validateFields recorded.
                if(collectLogs()){
                    finish();
                } else {
                    showErrorMessage();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

    }

    /**
     * Redraws the form for the current mode and dataset. It runs at start-up, on every mode switch
     * and whenever the dataset dialog closes.
     */
    void populateViews() {
        datasetNameEditText.setFocusableInTouchMode(!mAppendMode);
        datasetNameEditText.setText(mDatasetName);
        datasetNameEditText.clearFocus();
        // The time and timezone controls are editable only in new mode.
        setSecondaryOptionsEnabled(!mAppendMode);

        // setTimezone must run before the spinner is filled, because the spinner selects the row
        // matching mTimezone, and before setTimeFields, which formats the times in that zone.
        setTimezone();
        populateTimezoneSpinner();
        // Hides any error left over from an earlier failed collect.
        errorMessageTextView.setVisibility(View.INVISIBLE);
        setTimeFields();
    }

    /**
     * Enables or disables the timezone spinner and all four date and time fields together; the
     * name field and the radio buttons are not touched.
     */
    public void setSecondaryOptionsEnabled(boolean enabled) {
        timezoneSpinner.setEnabled(enabled);
        endDateEditText.setEnabled(enabled);
        endTimeEditText.setEnabled(enabled);
        startDateEditText.setEnabled(enabled);
        startTimeEditText.setEnabled(enabled);
    }

    /**
     * Lets the user pick an existing dataset. The name changes as rows are tapped, so Cancel or
     * backing out restores the name held when the dialog opened. Select reloads the last timestamp
     * for the picked dataset. Every way of closing the dialog ends in populateViews through the
     * dismiss listener.
     */
    public void showDatasetSelectionDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CollectLogsActivity.this);
        dialogBuilder.setTitle(R.string.select_dataset_title_text);

        final String tempDatasetName = mDatasetName;
        // This is -1 when the current name is not in the list, which leaves no row checked.
        final int index = mDatasetNames.indexOf(mDatasetName);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mDatasetNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        dialogBuilder.setSingleChoiceItems(mDatasetNames.toArray(new String[0]), index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDatasetName = mDatasetNames.get(which);
            }
        });

        dialogBuilder.setPositiveButton(R.string.select_dataset_button_text, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Select updates the last timestamp, so the append start time follows the
                // dataset that is actually kept.
                mLastTimestampInDataset.setTime(DeviceSdkManager.getInstance(CollectLogsActivity.this).getLastTimeInDataset(mDevice, mDatasetName));

            }
        });

        dialogBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDatasetName = tempDatasetName;
            }
        });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDatasetName = tempDatasetName;
            }
        });

        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { populateViews(); }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    /**
     * Writes the picked hour and minute into the given calendar, keeping its date, and shows the
     * result in the field. The dialog opens at the calendar's current time, in 12-hour mode
     * because the last argument is false.
     */
    public void showTimePickerDialog(final EditText editText, final Calendar calendar) {

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                editText.setText(TIME_FORMAT.format(calendar.getTime()));
            }
        };

        new TimePickerDialog(this, timeSetListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false).show();
    }

    /**
     * Writes the picked year, month and day into the given calendar, keeping its time of day. The
     * month is zero-based as in Calendar, so picking March stores MONTH 2.
     */
    public void showDatePickerDialog(final EditText editText, final Calendar calendar) {

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                editText.setText(DATE_FORMAT.format(calendar.getTime()));
            }
        };

        new DatePickerDialog(this, dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Builds the spinner list from the display names of every zone the runtime knows, one entry
     * per distinct name, sorted, and selects the row whose name matches mTimezone. Several IDs can
     * share a display name, so the selection listener maps a row back to the first ID with that
     * name, which may differ from the zone the row was drawn from.
     */
    void populateTimezoneSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] timezoneIds = TimeZone.getAvailableIDs();

        for(int i=0; i<timezoneIds.length; i++) {
            if(!mTimezoneStrings.contains(TimeZone.getTimeZone(timezoneIds[i]).getDisplayName())) {
                mTimezoneStrings.add(TimeZone.getTimeZone(timezoneIds[i]).getDisplayName());
            }
        }

        Collections.sort(mTimezoneStrings);
        // The adapter is attached before it is filled, so items added below appear in the spinner.
        timezoneSpinner.setAdapter(adapter);

        for (int i = 0; i < mTimezoneStrings.size(); i++) {
            adapter.add(mTimezoneStrings.get(i));
            if (mTimezone.getDisplayName().equals(mTimezoneStrings.get(i))) {
                timezoneSpinner.setSelection(i);
            }
        }

    }

    /**
     * Runs on every redraw, so switching to new mode resets the zone to the device default and
     * discards an earlier spinner choice.
     */
    void setTimezone() {

        // An existing dataset keeps its stored timezone; a new dataset starts from the device
        // default until a zone is chosen in the spinner.
        if (mAppendMode) {
            mTimezone = DeviceSdkManager.getInstance(this).getTimezone(mDevice, mDatasetName);
        } else {
            mTimezone = TimeZone.getDefault();
        }

    }

    void setAppendMode() {
        mAppendMode = true;
        populateViews();
    }

    void setNewMode() {
        mAppendMode = false;
        populateViews();
    }

    /**
     * Shows the start and end in mTimezone; in append mode the start fields show the dataset's
     * last timestamp.
     */
    void setTimeFields() {

        DATE_FORMAT.setTimeZone(mTimezone);
        TIME_FORMAT.setTimeZone(mTimezone);

        endDateEditText.setText(DATE_FORMAT.format(getEndTime()));
        endTimeEditText.setText(TIME_FORMAT.format(getEndTime()));
        startDateEditText.setText(DATE_FORMAT.format(getStartTime()));
        startTimeEditText.setText(TIME_FORMAT.format(getStartTime()));

    }

    //Helper functions
    private Date getStartTime() {
        // The mode picks which calendar supplies the start: append mode resumes from the dataset's
        // last timestamp.
        Calendar startCalendar = mAppendMode ? mLastTimestampInDataset : mStartTimeCalendar;
        return startCalendar.getTime();
    }

    private Date getEndTime() {
        return mEndTimeCalendar.getTime();
    }

    private long getStartTimeSeconds() {
        // Integer division drops the milliseconds; for example, 12345678 ms gives 12345 s.
        return (mAppendMode ? mLastTimestampInDataset : mStartTimeCalendar).getTimeInMillis() / 1000;
    }

    private long getEndTimeSeconds() {
        return (mEndTimeCalendar.getTimeInMillis()) / 1000;
    }

    /**
     * Returns "" to signal a name that cannot be used, and validateFields treats "" as a failure.
     */
    private String getDatasetName() {

        if (mAppendMode) {
            return mDatasetName;
        } else {
            String name = datasetNameEditText.getText().toString();

            // Commas become hyphens, so "field, north" becomes "field- north"; the duplicate check
            // then runs on the changed name.
            name = name.replace(',', '-');

            // A name that matches an existing dataset after the substitution is rejected, and an
            // empty typed name also yields "", so both fail validation.
            if (mDatasetNames.contains(name)) {
                return "";
            } else {
                return name;
            }
        }
    }


    /**
     * Validates all the fields on this activity and, if they all validate
     * TRUE, then it calls startLogCollector() and passes all the values
     * onto the service that will collect them.
     * @return TRUE if the fields all validate. False if at least one is invalid.
     */
    private boolean collectLogs() {

        // Validation runs first, so nothing is stored and no service starts when a field is
        // invalid.
        if (validateFields()) {
            // A new dataset keeps the zone chosen in the spinner.
            if (mAppendMode) setTimezone();

            // The zone is saved under the dataset name before the service is started.
            DeviceSdkManager.getInstance(this).setTimezone(mDevice, getDatasetName(), mTimezone);

            startLogCollector(getDatasetName(), getStartTimeSeconds(), getEndTimeSeconds());
            return true;
        } else {
            return false;
        }

    }

    /**
     * Boots up the LogCollectorService with all of the dialog values passed in.
     *
     * @param datasetName the name of the dataset to store the collected data in.
     * @param startTime the time (in unixtime seconds) when we want to begin collecting log entries
     * @param endTime the time (in unixtime seconds) when we want to stop collecting log entries.
     */
    public void startLogCollector(String datasetName, long startTime, long endTime) {

        // Set up log collection intent and start the service
        Intent intent = new Intent(getApplicationContext(), LogCollectorService.class);
        intent.putExtra("EXTRA_DEVICE", mDevice);
        intent.putExtra("EXTRA_DATA_FILE_NAME", datasetName);
        intent.putExtra("extra_log_start_timestamp", startTime);
        intent.putExtra("extra_log_end_timestamp", endTime);
        startService(intent);
    }


    /**
     * Performs a basic validation on the fields and populates the mErrorMessage field with
     * an error message if the validation fails.
     * @return boolean indicating whether or not the fields validated
     */
    private boolean validateFields() {

        // The checks run in order and stop at the first failure, so only one message is recorded.
        if("".equals(getDatasetName())) {
            mErrorMessage = "Dataset Name must be unique and must not be blank.";
            return false;
        }

        // Equal start and end times fail too, and the comparison is in whole seconds; for example,
        // a start of 100 s and an end of 100 s is rejected.
        if (getEndTimeSeconds() <= getStartTimeSeconds()) {
            mErrorMessage = "Start Time must come before End Time.";
            return false;
        }

        if (mTimezone == null) {
            mErrorMessage = "Timezone must be selected.";
            return false;
        }

        return true;
    }

    /**
     * Displays the message from the most recent failed validateFields call.
     */
    void showErrorMessage() {
        errorMessageTextView.setVisibility(View.VISIBLE);
        errorMessageTextView.setText(mErrorMessage);
    }

}
