/*
 * Exports part or all of a logged dataset as a CSV file and hands it to a share chooser. onCreate
 * requires intent extras for the device and dataset name, plus DatasetUtils.DataPointTransferList
 * and DatasetTimezone set beforehand, and throws if any is missing. Three radio modes fill a pair
 * of calendars that bound the range: full dataset, since last export, or custom dates picked
 * through dialogs. exportData filters points into that inclusive range, writes them to the
 * external cache, shares the file through a FileProvider URI and advances the device's stored
 * last-export time. onActivityResult then schedules the file's deletion and closes the screen.
 */
package com.renbetor.apogeeconnect;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lets the user select a data export range and shares the dataset as a CSV file.
 */
public class ExportDataActivity extends AppCompatActivity
{
    private BluetoothDevice mDevice;
    private String mDatasetName;
    /**
     * The shared transfer list itself, treated as ordered oldest first: its first and last
     * elements give the full dataset range.
     */
    private List<DatasetUtils.LogDataPoint> mData;
    private TimeZone mDatasetTimezone;
    /**
     * Defaults only apply when the intent has no extras, and onCreate then throws for the missing
     * device. The length of mHeaderNames sets the column count passed to Utils.createDataArray.
     */
    private String[] mHeaderNames = new String[]{"Value"};
    private String[] mHeaderUnits = new String[]{"Units"};

    private EditText startDateEditText;
    private EditText startTimeEditText;
    private EditText endDateEditText;
    private EditText endTimeEditText;
    private TextView startTimeTextView;
    private TextView endTimeTextView;
    private Button cancelButton;
    private Button exportButton;
    private RadioGroup exportTypesRadioGroup;
    private RadioButton fullDatasetRadioButton;
    private RadioButton sinceLastRadioButton;
    private RadioButton customRangeRadioButton;

    /**
     * Held in a field because onActivityResult, which runs after the chooser returns, schedules
     * its deletion.
     */
    private File mFile;

    /**
     * Both bounds are inclusive in exportData. They are overwritten by the radio handlers and
     * edited field by field by the pickers.
     */
    private Calendar mStartTimeCalendar = Calendar.getInstance();
    private Calendar mEndTimeCalendar = Calendar.getInstance();
    /**
     * Both formats use the device's default time zone, the same zone as the calendars, not
     * mDatasetTimezone. For example, a time formats as 09:05 PM.
     */
    final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
    final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm aa", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_data);
        // A screen recreated while the chooser was open still deletes the file it shared.
        if (savedInstanceState != null) mFile = (File) savedInstanceState.getSerializable("file");

        // When extras exist, a missing header array is replaced with a one-element default rather
        // than left null.
        Bundle b = getIntent().getExtras();
        if (b != null)
        {
            mDevice = b.getParcelable("EXTRA_DEVICE");
            mDatasetName = b.getString("EXTRA_DATA_FILE_NAME");
            mHeaderNames = b.getStringArray("EXTRA_DATA_FILE_HEADER_NAMES");
            if (mHeaderNames == null)
            {
                mHeaderNames = new String[]{"Values"};
            }
            mHeaderUnits = b.getStringArray("EXTRA_DATA_FILE_HEADER_UNITS");
            if (mHeaderUnits == null)
            {
                mHeaderUnits = new String[]{"Units"};
            }

        }

        // The checks run in order and each throws IllegalArgumentException, so a caller that omits
        // any requirement fails when the activity is created.
        if (mDevice == null)
        {
            throw new IllegalArgumentException(toString()
                    + " must be passed a BluetoothDevice with the intent that starts this activity.");
        }

        if ((mDatasetName == null) || (mDatasetName.isEmpty()))
        {
            throw new IllegalArgumentException(toString()
                    + " must be passed a Dataset Name with the intent that starts this activity.");
        }

        // mData refers to the same list object as DatasetUtils, so it is a reference rather than a
        // copy. Because onCreate rejects an empty list, get(0) and get(size - 1) below always have
        // an element.
        mData = DatasetUtils.DataPointTransferList;
        if ((mData == null) || mData.isEmpty())
        {
            throw new IllegalArgumentException(toString()
                    + " requires DatasetUtils.DataPointTransferList to be set before this activity is started.");
        }

        mDatasetTimezone = DatasetUtils.DatasetTimezone;
        if (mDatasetTimezone == null)
        {
            throw new IllegalArgumentException(toString()
                    + " requires DatasetUtils.DatasetTimezone to be set before this activity is started.");
        }

        setupViews();
    }

    /**
     * initializeViews must come first because linkViews and populateViews use the view fields it
     * sets.
     */
    void setupViews()
    {
        initializeViews();
        linkViews();
        populateViews();
    }

    void initializeViews()
    {
        startDateEditText = (EditText) findViewById(R.id.startDateEditText);
        startTimeEditText = (EditText) findViewById(R.id.startTimeEditText);
        endDateEditText = (EditText) findViewById(R.id.endDateEditText);
        endTimeEditText = (EditText) findViewById(R.id.endTimeEditText);
        startTimeTextView = (TextView) findViewById(R.id.startTimeLabelTextView);
        endTimeTextView = (TextView) findViewById(R.id.endTimeLabelTextView);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        exportButton = (Button) findViewById(R.id.exportButton);
        exportTypesRadioGroup = (RadioGroup) findViewById(R.id.exportOptionsRadioGroup);
        fullDatasetRadioButton = (RadioButton) findViewById(R.id.fullDatasetRadioButton);
        sinceLastRadioButton = (RadioButton) findViewById(R.id.sinceLastRadioButton);
        customRangeRadioButton = (RadioButton) findViewById(R.id.customRangeRadioButton);
    }

    void linkViews()
    {
        exportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exportData();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // The date and time pickers only open in custom range mode, because the other modes
        // disable these fields and disabled views receive no clicks.
        startDateEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePickerDialog(startDateEditText, mStartTimeCalendar);
            }
        });

        startTimeEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTimePickerDialog(startTimeEditText, mStartTimeCalendar);
            }
        });

        endDateEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDatePickerDialog(endDateEditText, mEndTimeCalendar);
            }
        });

        endTimeEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTimePickerDialog(endTimeEditText, mEndTimeCalendar);
            }
        });

        fullDatasetRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setCalendarsForFullDataset();
                setTimeViewsEnabled(false);
            }
        });

        sinceLastRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setCalendarsForLastExported();
                setTimeViewsEnabled(false);
            }
        });

        // Custom range keeps whatever bounds the previous mode set and only unlocks the fields for
        // editing.
        customRangeRadioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setTimeViewsEnabled(true);
            }
        });

    }

    void populateViews()
    {
        // The screen opens on the full dataset range, with the time fields disabled.
        setCalendarsForFullDataset();
    }

    void setCalendarsForFullDataset()
    {
        if (mData == null) return;

        mStartTimeCalendar.setTime(mData.get(0).timestamp);
        mEndTimeCalendar.setTime(mData.get(mData.size() - 1).timestamp);

        setTimeViewsEnabled(false);
        setTimeFields();
    }

    void setCalendarsForLastExported()
    {
        //start just after the last exported time stored in the sdk manager, or at the first point if none
        if (mData == null) return;

        long lastTimeExported = DeviceSdkManager.getInstance(this).getLastTimeExported(mDevice, mDatasetName);
        // A stored 0 means nothing has been exported yet. Otherwise one millisecond is added
        // because the range is inclusive: a stored 5000 gives a start of 5001, so the point at
        // 5000, already exported, is left out.
        if (lastTimeExported == 0){
            lastTimeExported = mData.get(0).timestamp.getTime();
        } else {
            lastTimeExported++;
        }

        mStartTimeCalendar.setTimeInMillis(lastTimeExported);
        mEndTimeCalendar.setTime(mData.get(mData.size() - 1).timestamp);

        setTimeViewsEnabled(false);
        setTimeFields();
    }

    public void showTimePickerDialog(final EditText editText, final Calendar calendar)
    {
        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // Only hour and minute change, and seconds and milliseconds keep their earlier
                // values. For example, a start of 10:02:37 becomes 10:15:37 after picking 10:15,
                // so a point at 10:15:00 falls outside the range.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                editText.setText(TIME_FORMAT.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        tpd.show();
    }

    public void showDatePickerDialog(final EditText editText, final Calendar calendar)
    {
        DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            // The picker's month is zero-based like Calendar.MONTH, so it is stored without
            // adjustment.
            public void onDateSet(DatePicker view, int year, int month, int day)
            {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
                editText.setText(DATE_FORMAT.format(calendar.getTime()));

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dpd.show();
    }

    void setTimeFields()
    {
        endDateEditText.setText(DATE_FORMAT.format(mEndTimeCalendar.getTime()));
        endTimeEditText.setText(TIME_FORMAT.format(mEndTimeCalendar.getTime()));
        startDateEditText.setText(DATE_FORMAT.format(mStartTimeCalendar.getTime()));
        startTimeEditText.setText(TIME_FORMAT.format(mStartTimeCalendar.getTime()));
    }

    void setTimeViewsEnabled(boolean isEnabled)
    {
        startTimeTextView.setEnabled(isEnabled);
        startDateEditText.setEnabled(isEnabled);
        startTimeEditText.setEnabled(isEnabled);
        endTimeTextView.setEnabled(isEnabled);
        endDateEditText.setEnabled(isEnabled);
        endTimeEditText.setEnabled(isEnabled);
    }

    private void exportData()
    {
        // Only the points from the start through the end of the chosen range are exported, one
        // CSV line per element returned by Utils.createDataArray, joined with newlines.
        List<DatasetUtils.LogDataPoint> rangeData = new ArrayList<>();
        for (DatasetUtils.LogDataPoint point : mData)
        {
            // A point is kept when it is neither before the start nor after the end. With a start
            // of 1000 and an end of 2000, points at 1000 and 2000 are both exported.
            if (!point.timestamp.before(mStartTimeCalendar.getTime()) && !point.timestamp.after(mEndTimeCalendar.getTime()))
                rangeData.add(point);
        }
        String csv = TextUtils.join("\n",
                Utils.createDataArray(rangeData, mDatasetTimezone, mHeaderNames.length, mHeaderNames, mHeaderUnits));

        // A name such as a/b becomes a-b-exported-data.csv once createFileWithContent replaces
        // slashes, since a slash would otherwise be taken as a directory.
        String fileName = mDatasetName + "-exported-data.csv";

        if ((mFile = createFileWithContent(fileName, csv)) != null)
        {
            // The file is shared as a FileProvider content URI, with read permission granted to
            // the receiving app, because a plain file path cannot be handed to other apps.
            Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()
                    + ".my.package.name.provider", mFile);
            Intent fileIntent = new Intent();
            fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileIntent.setAction(Intent.ACTION_SEND);
            fileIntent.putExtra(Intent.EXTRA_SUBJECT, "Data Log");
            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
            fileIntent.setType("text/plain");
            // Request code REQUEST_EXPORT_DATA is matched in onActivityResult, where the file's
            // deletion is scheduled.
            startActivityForResult(Intent.createChooser(fileIntent, "Send file data using:"), Utils.REQUEST_EXPORT_DATA);
        }

        // A file that could not be written was not exported, so the export time stays.
        if (mFile == null) return;

        // This runs as soon as the chooser is launched, so the time is advanced whether or not the
        // user completes the share.
        DeviceSdkManager sdkManager = DeviceSdkManager.getInstance(this);

        //update time exported
        long currenttime = sdkManager.getLastTimeExported(mDevice, mDatasetName);
        // The stored export time only moves forward. For example, a stored 5000 and a range end of
        // 3000 keep 5000.
        long maxtime = Math.max(currenttime, mEndTimeCalendar.getTimeInMillis());
        sdkManager.setLastTimeExported(mDevice, mDatasetName, maxtime);
    }

    private File createFileWithContent(String fileName, String csv)
    {
        // TextUtils.isEmpty is also true for null, so a null string is written as an empty file
        // rather than failing.
        if (TextUtils.isEmpty(csv)) csv = "";
        fileName = fileName.replace("/", "-");
        File newFile = new File(this.getExternalCacheDir(), fileName);
        // FileWriter replaces any earlier export of the same name, and try-with-resources closes
        // the writer before the file is returned.
        try (FileWriter fw = new FileWriter(newFile))
        {
            fw.write(csv);
            return newFile;
        } catch (IOException e)
        {
            // Returning null tells exportData to skip sharing and keep the export time.
            e.printStackTrace();
            Toast.makeText(this, "Unable to write the export file", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null mFile is stored as null, so a screen recreated before any export restores no
        // file.
        outState.putSerializable("file", mFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancelled chooser, schedules the deletion and closes the
        // screen.
        if (requestCode == Utils.REQUEST_EXPORT_DATA)
        {
            /*
             * Delete the file 10 mins after returning from the share activity.
             */
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The delayed delete runs against whatever mFile holds when it fires, 600000
                    // ms (10 minutes) later, after this activity has finished.
                    mFile.delete();
                }
            }, 600000L);

            ExportDataActivity.this.finish();
        }
    }
}
