package com.renbetor.apogeeconnect.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renbetor.apogeeconnect.R;
import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * This fragment should not be used directly.
 * Extend this class and inflate and pass in the correct layout for the
 * device type to show the correct number of custom coefficients for a
 * particular Apogee Device.
 */

public abstract class CustomCoefficientsFragment extends Fragment {

    /**
     * Responsible for interacting with connected Apogee BLE (Bluetooth Low Energy) device.
     **/
    private DeviceSdkManager sdkManager;

    DeviceUtils.SENSOR_ID sensorID;

    private BluetoothDevice mDevice;

    // used for over riding the default behavior in a subclass, if the fragment should
    //  not show the save button for the coefficients
    public boolean showSaveButton = true;

    // references to the switch, edit texts and text views in the fragment
    Switch customCalibrationEnabledSwitch;
    Button saveCoefficientsSettingsButton;
    TextView calibrationRequiredNoteTextView;
    EditText mc0EditText;
    EditText mc1EditText;
    EditText mc2EditText;
    EditText bc0EditText;
    EditText bc1EditText;
    EditText bc2EditText;
    TextView mc0TextView;
    TextView mc1TextView;
    TextView mc2TextView;
    TextView bc0TextView;
    TextView bc1TextView;
    TextView bc2TextView;

    // all coefficients of the device, as read from the sdk manager or from the edit texts.
    Float[] coefficients;

    // flag to signify that the views have been initialized
    private boolean mViewsInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is only available from here on, so setDevice called before onCreate stores
        // the device but cannot resolve its sensor ID.
        sdkManager = DeviceSdkManager.getInstance(getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mDevice = args.getParcelable("EXTRA_DEVICE");
            // With no arguments the device and sensor ID stay null, and onResume then skips
            // loading coefficients.
            sensorID = sdkManager.getSensorId(mDevice);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so values reloaded from the manager replace any unsaved edits in
        // the fields.
        if (sensorID != null)
            setupCoefficients();
    }

    /**
     * setupCoefficients does nothing until initializeViews has run, so a device set before the
     * view exists is shown on the next onResume.
     */
    public void setDevice(BluetoothDevice device) {
        mDevice = device;
        if (sdkManager != null) {
            sensorID = sdkManager.getSensorId(mDevice);
        }
        setupCoefficients();
    }

    public void setSensorID(DeviceUtils.SENSOR_ID sensorID){
        // A null ID is ignored, and an unchanged ID does not reload, so edits in progress are
        // kept.
        if (sensorID != null && !sensorID.equals(this.sensorID)) {
            this.sensorID = sensorID;
            setupCoefficients();
        }
    }

    /**
     * The layout passed in must define every one of these IDs, because linkViews and the show and
     * hide logic use each field without null checks.
     */
    protected void initializeViews(View v) {
        customCalibrationEnabledSwitch = (Switch) v.findViewById(R.id.customCalibrationSwitch);
        saveCoefficientsSettingsButton = (Button) v.findViewById(R.id.saveCoefficientSettings);
        calibrationRequiredNoteTextView = (TextView) v.findViewById(R.id.calibrationRequiredNoteTextView);

        mc0EditText = (EditText) v.findViewById(R.id.mc0EditText);
        mc1EditText = (EditText) v.findViewById(R.id.mc1EditText);
        mc2EditText = (EditText) v.findViewById(R.id.mc2EditText);
        bc0EditText = (EditText) v.findViewById(R.id.bc0EditText);
        bc1EditText = (EditText) v.findViewById(R.id.bc1EditText);
        bc2EditText = (EditText) v.findViewById(R.id.bc2EditText);
        mc0TextView = (TextView) v.findViewById(R.id.mc0TextView);
        mc1TextView = (TextView) v.findViewById(R.id.mc1TextView);
        mc2TextView = (TextView) v.findViewById(R.id.mc2TextView);
        bc0TextView = (TextView) v.findViewById(R.id.bc0TextView);
        bc1TextView = (TextView) v.findViewById(R.id.bc1TextView);
        bc2TextView = (TextView) v.findViewById(R.id.bc2TextView);

        mViewsInitialized = true;
    }

    protected void linkViews(View v){
        mc0EditText.setOnFocusChangeListener(onCoefficientEditTextFocusChange);
        mc1EditText.setOnFocusChangeListener(onCoefficientEditTextFocusChange);
        mc2EditText.setOnFocusChangeListener(onCoefficientEditTextFocusChange);
        bc0EditText.setOnFocusChangeListener(onCoefficientEditTextFocusChange);
        bc1EditText.setOnFocusChangeListener(onCoefficientEditTextFocusChange);
        bc2EditText.setOnFocusChangeListener(onCoefficientEditTextFocusChange);
        mc0EditText.setOnEditorActionListener(onCoefficientEditorActionListener);
        mc1EditText.setOnEditorActionListener(onCoefficientEditorActionListener);
        mc2EditText.setOnEditorActionListener(onCoefficientEditorActionListener);
        bc0EditText.setOnEditorActionListener(onCoefficientEditorActionListener);
        bc1EditText.setOnEditorActionListener(onCoefficientEditorActionListener);
        bc2EditText.setOnEditorActionListener(onCoefficientEditorActionListener);
        mc0EditText.addTextChangedListener(coefficientTextWatcher);
        mc1EditText.addTextChangedListener(coefficientTextWatcher);
        mc2EditText.addTextChangedListener(coefficientTextWatcher);
        bc0EditText.addTextChangedListener(coefficientTextWatcher);
        bc1EditText.addTextChangedListener(coefficientTextWatcher);
        bc2EditText.addTextChangedListener(coefficientTextWatcher);

        customCalibrationEnabledSwitch.setOnCheckedChangeListener(onCalibrationSwitchChanged);
        saveCoefficientsSettingsButton.setOnClickListener(onSaveCoefficientsSettings);

    }

    // override this method if you need to populate additional views
    protected void populateViews(View v) {
    }

    /**
     * initializeViews must come first because linkViews attaches listeners to the fields it binds.
     * populateViews runs last so subclasses see bound, linked views.
     */
    protected void setupViews(View v){
        initializeViews(v);
        linkViews(v);
        populateViews(v);
    }

    /**
     * Triggered when the switch to enable/disable the use of custom calibration is changed.
     * </p>
     * Enabled shows the stored calibration coefficients.
     * </p>
     * Disabled resets all coefficient fields to zero.
     **/
    final CompoundButton.OnCheckedChangeListener onCalibrationSwitchChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // need to return if views not initialized
            if(!mViewsInitialized)
                return;
            if (isChecked)
                setCoefficientViewsText();
            else {
                // These zeros are compared with the stored coefficients, so turning the switch off
                // enables Save whenever any stored value is non-zero.
                mc0EditText.setText("0.0");
                mc1EditText.setText("0.0");
                mc2EditText.setText("0.0");
                bc0EditText.setText("0.0");
                bc1EditText.setText("0.0");
                bc2EditText.setText("0.0");
            }
            showHideCoefficients();
            saveCoefficientsSettingsButton.setEnabled(coefficientsChanged());
        }
    };

    protected void setupCoefficients() {
        if (!mViewsInitialized)
            return;
        // The array read here is the baseline that coefficientsChanged compares against.
        coefficients = sdkManager.getCoefficients(mDevice);

        // have to do null check, because the coefficients array may be null
        if (coefficients != null) {
            // The array must hold at least six entries, and sensorID must be set whenever the
            // manager returns coefficients. Slots beyond the sensor's count are zeroed, e.g. a
            // count of 2 clears indices 2 to 5.
            for (int i = sensorID.getNumCustomCoefficients() ; i < 6; i++) {
                coefficients[i] = (float)0.0;
            }
        }
        if ((coefficients != null) && (coefficients.length >= 1)) {
            // if calibration is default for the mc0 coefficient, AND the calibration is not required, turn
            // mc0 switch off. Else, turn it on.
            if ((coefficients[0] == 0) && !sensorID.getCustomCalibrationRequirement()) {
                customCalibrationEnabledSwitch.setChecked(false);
                mc0EditText.setVisibility(View.GONE);
                mc1EditText.setVisibility(View.GONE);
                mc2EditText.setVisibility(View.GONE);
                bc0EditText.setVisibility(View.GONE);
                bc1EditText.setVisibility(View.GONE);
                bc2EditText.setVisibility(View.GONE);
                mc0TextView.setVisibility(View.GONE);
                mc1TextView.setVisibility(View.GONE);
                mc2TextView.setVisibility(View.GONE);
                bc0TextView.setVisibility(View.GONE);
                bc1TextView.setVisibility(View.GONE);
                bc2TextView.setVisibility(View.GONE);
            }
            else
                customCalibrationEnabledSwitch.setChecked(true);
            // Runs after setChecked so that the stored values overwrite the zeros the switch
            // listener writes when it turns the switch off.
            setCoefficientViewsText();
            showHideCoefficients();
        }
    }

    protected void setCoefficientViewsText(){
        if (sensorID == null)
            return;

        // Set the text based on the number of coefficients.
        // Note that switch statements "fall through" if the "break" line is missing
        //  (this is deliberate here).
        int[] multIDs = sensorID.getMultiplierResourceIDs();
        // Cases fall through from the highest count down, e.g. length 4 fills bc0, mc2, mc1 and
        // mc0. coefficients must hold at least multIDs.length entries.
        switch (multIDs.length) {
            case 6:
                // Values above 10000 use scientific notation, e.g. 12345.6 becomes "1.2346e+04",
                // and so do nonzero values below 0.1 in size, which three decimals would round
                // away, e.g. 0.0002 becomes "2.0000e-04". Others keep three decimals, e.g. 1.5
                // becomes "1.500". The decimal separator follows the default locale, which matches
                // the parser in getFloatFromEditText.
                String formatString5 = "%.3f";
                //noinspection ConstantConditions
                if (coefficients[5] > 10000 || coefficients[5] != 0 && Math.abs(coefficients[5]) < 0.1)
                    formatString5 = "%.4e";
                bc2EditText.setText(String.format(Locale.getDefault(), formatString5, coefficients[5]));
                bc2TextView.setText(multIDs[5]);
            case 5:
                String formatString4 = "%.3f";
                //noinspection ConstantConditions
                if (coefficients[4] > 10000 || coefficients[4] != 0 && Math.abs(coefficients[4]) < 0.1)
                    formatString4 = "%.4e";
                bc1EditText.setText(String.format(Locale.getDefault(), formatString4, coefficients[4]));
                bc1TextView.setText(multIDs[4]);
            case 4:
                String formatString3 = "%.3f";
                //noinspection ConstantConditions
                if (coefficients[3] > 10000 || coefficients[3] != 0 && Math.abs(coefficients[3]) < 0.1)
                    formatString3 = "%.4e";
                bc0EditText.setText(String.format(Locale.getDefault(), formatString3, coefficients[3]));
                bc0TextView.setText(multIDs[3]);
            case 3:
                String formatString2 = "%.3f";
                //noinspection ConstantConditions
                if (coefficients[2] > 10000 || coefficients[2] != 0 && Math.abs(coefficients[2]) < 0.1)
                    formatString2 = "%.4e";
                mc2EditText.setText(String.format(Locale.getDefault(), formatString2, coefficients[2]));
                mc2TextView.setText(multIDs[2]);
            case 2:
                String formatString1 = "%.3f";
                //noinspection ConstantConditions
                if (coefficients[1] > 10000 || coefficients[1] != 0 && Math.abs(coefficients[1]) < 0.1)
                    formatString1 = "%.4e";
                mc1EditText.setText(String.format(Locale.getDefault(), formatString1, coefficients[1]));
                mc1TextView.setText(multIDs[1]);
            case 1:
                String formatString0 = "%.3f";
                //noinspection ConstantConditions
                if (coefficients[0] > 10000 || coefficients[0] != 0 && Math.abs(coefficients[0]) < 0.1)
                    formatString0 = "%.4e";
                mc0EditText.setText(String.format(Locale.getDefault(), formatString0, coefficients[0]));
                mc0TextView.setText(multIDs[0]);
                break;
            default:
                break;
        }
    }

    /**
     * A count of 6 shows every field whatever the switch state. Counts of 4, 2 and 1 show their
     * fields only while the switch is on. Any other count, including 0, 3 and 5, hides all fields.
     */
    protected void showHideCoefficients() {
        if (sensorID == null)
            return;
        // Depending on the number of custom coefficients, we need to either show individual
        //  coefficients or hide them.
        switch (sensorID.getNumCustomCoefficients()) {
            case 6:
                mc0EditText.setVisibility(View.VISIBLE);
                mc1EditText.setVisibility(View.VISIBLE);
                mc2EditText.setVisibility(View.VISIBLE);
                bc0EditText.setVisibility(View.VISIBLE);
                bc1EditText.setVisibility(View.VISIBLE);
                bc2EditText.setVisibility(View.VISIBLE);
                mc0TextView.setVisibility(View.VISIBLE);
                mc1TextView.setVisibility(View.VISIBLE);
                mc2TextView.setVisibility(View.VISIBLE);
                bc0TextView.setVisibility(View.VISIBLE);
                bc1TextView.setVisibility(View.VISIBLE);
                bc2TextView.setVisibility(View.VISIBLE);
                break;
            case 4:
                mc0EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc1EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc2EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                bc0EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                bc1EditText.setVisibility(View.GONE);
                bc2EditText.setVisibility(View.GONE);
                mc0TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc1TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc2TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                bc0TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                bc1TextView.setVisibility(View.GONE);
                bc2TextView.setVisibility(View.GONE);
                break;
            case 2:
                mc0EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc1EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc2EditText.setVisibility(View.GONE);
                bc0EditText.setVisibility(View.GONE);
                bc1EditText.setVisibility(View.GONE);
                bc2EditText.setVisibility(View.GONE);
                mc0TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc1TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc2TextView.setVisibility(View.GONE);
                bc0TextView.setVisibility(View.GONE);
                bc1TextView.setVisibility(View.GONE);
                bc2TextView.setVisibility(View.GONE);
                break;
            case 1:
                mc0EditText.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc1EditText.setVisibility(View.GONE);
                mc2EditText.setVisibility(View.GONE);
                bc0EditText.setVisibility(View.GONE);
                bc1EditText.setVisibility(View.GONE);
                bc2EditText.setVisibility(View.GONE);
                mc0TextView.setVisibility(customCalibrationEnabledSwitch.isChecked() ? View.VISIBLE : View.GONE);
                mc1TextView.setVisibility(View.GONE);
                mc2TextView.setVisibility(View.GONE);
                bc0TextView.setVisibility(View.GONE);
                bc1TextView.setVisibility(View.GONE);
                bc2TextView.setVisibility(View.GONE);
                break;
            default:
                mc0EditText.setVisibility(View.GONE);
                mc1EditText.setVisibility(View.GONE);
                mc2EditText.setVisibility(View.GONE);
                bc0EditText.setVisibility(View.GONE);
                bc1EditText.setVisibility(View.GONE);
                bc2EditText.setVisibility(View.GONE);
                mc0TextView.setVisibility(View.GONE);
                mc1TextView.setVisibility(View.GONE);
                mc2TextView.setVisibility(View.GONE);
                bc0TextView.setVisibility(View.GONE);
                bc1TextView.setVisibility(View.GONE);
                bc2TextView.setVisibility(View.GONE);
                break;
        }
        if (sensorID.getCustomCalibrationRequirement()) {
            // INVISIBLE rather than GONE keeps the switch's layout space, so the note appears
            // without shifting the other views.
            customCalibrationEnabledSwitch.setVisibility(View.INVISIBLE);
            calibrationRequiredNoteTextView.setVisibility(View.VISIBLE);
        }
        else {
            customCalibrationEnabledSwitch.setVisibility(View.VISIBLE);
            calibrationRequiredNoteTextView.setVisibility(View.GONE);
        }
        // showSaveButton is read only here, so a subclass must set it before coefficients are
        // shown.
        saveCoefficientsSettingsButton.setVisibility(showSaveButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Called when the save calibration button is pressed. If the sensor is connected, it writes
     * the coefficients entered by the user to the device.
     **/
    final View.OnClickListener onSaveCoefficientsSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is written and the baseline is unchanged, so Save stays enabled for a retry.
            if (!sdkManager.isConnected(mDevice)) {
                Toast.makeText(getActivity(), "Sensor Not Connected. Coefficients cannot be updated.", Toast.LENGTH_LONG).show();
                return;
            }
            // The entered values become the new baseline, so Save stays disabled until a field
            // differs from what was just written.
            coefficients = getCoefficients();
            sdkManager.setCoefficients(mDevice, coefficients);
            saveCoefficientsSettingsButton.setEnabled(false);
            Toast.makeText(getActivity(), "Calibration Settings Updated.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Read the coefficients that correspond to each of the six possible Apogee device
     *  coefficients (mc0 - mc2, bc0 - bc2) from the edit texts.
     */
    public Float[] getCoefficients() {
        // Always returns six entries. Hidden fields are still read, and any field that cannot be
        // parsed contributes 0.
        Float[] coefficients = new Float[6];
        coefficients[0] = 0.0f;
        coefficients[1] = 0.0f;
        coefficients[2] = 0.0f;
        coefficients[3] = 0.0f;
        coefficients[4] = 0.0f;
        coefficients[5] = 0.0f;
        coefficients[0] = getFloatFromEditText(mc0EditText);
        coefficients[1] = getFloatFromEditText(mc1EditText);
        coefficients[2] = getFloatFromEditText(mc2EditText);
        coefficients[3] = getFloatFromEditText(bc0EditText);
        coefficients[4] = getFloatFromEditText(bc1EditText);
        coefficients[5] = getFloatFromEditText(bc2EditText);

        return coefficients;
    }

    /**
     * Parse the float that's contained in the editText.
     * @param editText The editText to parse.
     * @return The float that was within the editText (if no float, then it will return 0.0f).
     */
    private static float getFloatFromEditText(EditText editText) {
        float value;
        // Uses the default locale, matching the format used in setCoefficientViewsText. parse
        // reads only the leading number, so "1.5abc" gives 1.5, while empty text throws
        // ParseException and gives 0. parse would stop at the "e" of the scientific notation
        // shown above 10000, so such text is read with parseFloat instead.
        NumberFormat floatNumberFormat = NumberFormat.getInstance();
        String txt = editText.getText().toString();
        try {
            if (txt.matches(".*[eE].*"))
                return Float.parseFloat(txt.replace(',', '.'));
            Number floatNumber = floatNumberFormat.parse(txt);
            if (floatNumber != null)
                value = floatNumber.floatValue();
            else
                value = 0.0f;
        } catch (NumberFormatException | ParseException e) {
            value = 0.0f;
        }
        return value;
    }

    /**
     * When the user finishes editing a coefficient (done or next action), enables the save
     * button if the coefficients differ from the stored ones.
     **/
    final TextView.OnEditorActionListener onCoefficientEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the Done and Next actions recheck. Other editor actions leave the button state
            // as it is.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                saveCoefficientsSettingsButton.setEnabled(coefficientsChanged());
            }
            // Returning false leaves the keyboard's default handling in place, such as moving
            // focus on Next.
            return false;
        }
    };

    /**
     * Float.equals compares exact values and treats 0.0 and -0.0 as different. A value rounded for
     * display, e.g. 1.23456 shown as "1.235", therefore counts as changed. With no baseline loaded
     * this always returns false.
     */
    private boolean coefficientsChanged() {
        Float[] newCoefficients = new Float[6];
        newCoefficients[0] = -1.0f;
        newCoefficients[1] = -1.0f;
        newCoefficients[2] = -1.0f;
        newCoefficients[3] = -1.0f;
        newCoefficients[4] = -1.0f;
        newCoefficients[5] = -1.0f;
        newCoefficients[0] = getFloatFromEditText(mc0EditText);
        newCoefficients[1] = getFloatFromEditText(mc1EditText);
        newCoefficients[2] = getFloatFromEditText(mc2EditText);
        newCoefficients[3] = getFloatFromEditText(bc0EditText);
        newCoefficients[4] = getFloatFromEditText(bc1EditText);
        newCoefficients[5] = getFloatFromEditText(bc2EditText);
        for (int i = 0; i < 6; i++)
            if ((coefficients != null) && (!newCoefficients[i].equals(coefficients[i])))
                return true;
        return false;
    }

    /**
     * Whenever the focus from a particular coefficient edit text is lost, enable the save button
     * if the entered coefficients differ from the stored ones.
     **/
    final View.OnFocusChangeListener onCoefficientEditTextFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only losing focus triggers a recheck. Gaining focus never changes the button.
            if (!hasFocus) {
                saveCoefficientsSettingsButton.setEnabled(coefficientsChanged());
            }
        }
    };

    final TextWatcher coefficientTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every keystroke and also on each programmatic setText, including loading
            // and the switch reset.
            saveCoefficientsSettingsButton.setEnabled(coefficientsChanged());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
