package com.renbetor.apogeeconnect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renbetor.apogeeconnect.device.DeviceSdkManager;
import com.renbetor.apogeeconnect.device.DeviceUtils;
import com.renbetor.apogeeconnect.fragments.CustomCoefficientsFragment;
import com.renbetor.apogeeconnect.fragments.CustomCoefficientsStackedHorizontallyFragment;
import com.renbetor.apogeeconnect.fragments.CustomCoefficientsStackedVerticallyFragment;

import java.util.Locale;

/**
 * @ingroup ApogeeConnect
 * @defgroup SensorSetup SensorSetup package
 *
 * @brief Provides functionality to set up sensors for storage and use within the application.
 *
 * The SensorSetup package uses the SensorSetupActivity class to let the user choose the model,
 * alias and calibration coefficients of a sensor and store them.
 */

/**
 * @ingroup SensorSetup
 * @brief Activity class for setting up a sensor.
 *
 * This activity provides a visual interface for choosing the model of a sensor, renaming it and
 * adjusting its custom coefficients. The settings are stored through the DeviceSdkManager.
 */

public class SensorSetupActivity extends FragmentActivity implements ChooseModelListAdapter.onModelChosen {

    Button saveSetupButton;
    Button cancelSetupButton;
    Button chooseModelButton;

    ImageView sensorImage;
    EditText aliasEditText;
    TextView modelText;

    DeviceSdkManager sdkManager;
    Context mContext = this;
    BluetoothDevice mDevice;

    DeviceUtils.SENSOR_ID sensorID;
    // The sensor id as read from the sensor, which cancel writes back over a model chosen since.
    DeviceUtils.SENSOR_ID readSensorID;

    CustomCoefficientsFragment coeffFrag;
    String deviceName = "";

    /**
     * @ingroup SensorSetup
     * @brief OnClickListener for the cancelSetupButton.
     *
     * Listener used to cancel the setup. This will close the activity without saving any changes.
     */

    final View.OnClickListener onCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("Clicked a button", "Clicked on Cancel");
            if (readSensorID != null && readSensorID != sensorID) {
                sdkManager.setSensorId(mDevice, readSensorID);
            }
            setResult(RESULT_CANCELED);
            dismissSetupDialog(false);
        }
    };

    /**
     * @ingroup SensorSetup
     * @brief OnClickListener for the chooseModelButton.
     *
     * Listener used to open a ChooseModelDialog when the chooseModelButton is clicked.
     */

    final View.OnClickListener onChooseModelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("Clicked a button", "Choose model");
            // The image also opens this listener and stays clickable after the button is hidden
            // for SM models, so this check is what blocks choosing a model for them. deviceName
            // only becomes "SM" in populateViews.
            if(!deviceName.contains("SM")) {
                showChooseModelDialog();
            }
        }
    };

    /**
     * @ingroup SensorSetup
     * @brief OnClickListener for the saveSetup button.
     *
     * Listener used to save all setup information and close the activity.
     */

    final View.OnClickListener onSaveSensor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String alias = aliasEditText.getText().toString();

            // Only an exactly empty alias is rejected; an alias of spaces is not empty and is
            // saved as typed.
            if(alias.equals("")) {
                Toast.makeText(mContext, "Alias cannot be empty", Toast.LENGTH_LONG).show();
                return;
            }else if(sensorID == null || sensorID == DeviceUtils.SENSOR_ID.NO_SENSOR_CHOSEN){
                Toast.makeText(mContext, "You must choose a sensor", Toast.LENGTH_LONG).show();
                return;
            }

            // A device not yet stored is inserted with its Bluetooth name before its settings are
            // written below.
            String address = mDevice.getAddress();
            if (!sdkManager.isExist(address)){
                sdkManager.insertDevice(address, mDevice.getName());
            }
            // The coefficients are read from the fragment at save time, so edits made in it are
            // what get stored.
            Float[] coeffs = coeffFrag.getCoefficients();

            sdkManager.setSensorId(mDevice, sensorID);
            sdkManager.setCoefficients(mDevice, coeffs);
            sdkManager.setDeviceAlias(mDevice, alias);

            // True makes the activity finish with RESULT_OK.
            dismissSetupDialog(true);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @ingroup SensorSetup
     * @brief Inflates the sensor_setup layout.
     *
     * Reads the device from the intent extras and sets up the views.
     *
     * @param savedInstanceState Instance of the Bundle being passed to the activity
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setup);

        // Without extras mDevice stays null; every later step passes it to the manager as it is.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mDevice = bundle.getParcelable("EXTRA_DEVICE");
        }

        // The manager must exist before setupViews, which starts a read through it.
        sdkManager = DeviceSdkManager.getInstance(this);

        setupViews();
    }

    /**
     * @ingroup SensorSetup
     * @brief Opens the ChooseModelDialog.
     *
     * Lets the user choose the model of the current sensor.
     */

    private void showChooseModelDialog()
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = getSupportFragmentManager();

        // Any dialog already shown under this tag is removed in the same transaction, so only one
        // chooser is open at a time.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("CHOOSE_MODEL_FRAGMENT");
        if(prev != null)
            ft.remove(prev);

        // This back stack entry is what popBackStackImmediate undoes in selectModel and
        // dismissSetupDialog.
        ft.addToBackStack(null);

        String name = sdkManager.getModel(mDevice);
        ChooseModelDialog cmDialog = ChooseModelDialog.newInstance(sdkManager.getFirmwareVersionAsInt(mDevice), name);
        cmDialog.show(ft, "CHOOSE_MODEL_FRAGMENT");
    }

    /**
     * Pops any open chooser before finishing; the flag picks RESULT_OK when true and
     * RESULT_CANCELED otherwise.
     */
    private void dismissSetupDialog(boolean shouldSendChosenModel) {
        //Dismiss the ChooseModel Fragment
        getSupportFragmentManager().popBackStackImmediate();

        if(shouldSendChosenModel) {
            setResult(RESULT_OK);
            finish();

        } else {
            setResult(RESULT_CANCELED);
            finish();

        }
    }

    /**
     * @ingroup SensorSetup
     * @brief Callback for the ChooseModelDialog.
     *
     * Gets the name of the currently chosen model and updates the UI.
     *
     * @param chosenModel The sensor chosen in the ChooseModelDialog.
     */

    @Override
    public void selectModel(String chosenModel) {
        Log.i("Model Chosen:", chosenModel);

        // The chooser is popped before the UI is updated so the dialog is gone when the new model
        // shows.
        getSupportFragmentManager().popBackStackImmediate();

        updateUiOnModelChange(chosenModel);
    }

    /**
     * @ingroup SensorSetup
     * @brief Links the clickable views to their respective XML file views.
     *
     * Assigns the views to the activity, then reads the sensor id of the device and fills the
     * views on the UI thread once it has been read.
     */

    private void setupViews() {
        initializeViews();
        linkViews();

        // The callback may come from any thread: runOnUiThread runs at once on the UI thread and
        // posts otherwise, and populateViews touches views.
        Runnable onSensorQueried = new Runnable() {
            @Override
            public void run() {

                SensorSetupActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateViews();
                    }
                });

            }
        };

        // Views are found and listeners linked before the read starts. Until its callback runs,
        // sensorID and coeffFrag stay null.
        sdkManager.readSensorId(mDevice, onSensorQueried);
    }

    /**
     * @ingroup SensorSetup
     * @brief Finds all interactable views and assigns them to an instance of the activity class.
     *
     * All interactable views are linked to their respective XML file IDs.
     */

    private void initializeViews(){
        aliasEditText = (EditText) findViewById(R.id.setupAliasEditText);
        sensorImage = (ImageView) findViewById(R.id.setupModelImage);
        saveSetupButton = (Button) findViewById(R.id.setupAddButton);
        cancelSetupButton = (Button) findViewById(R.id.cancelSetupButton);
        chooseModelButton = (Button) findViewById(R.id.chooseModel);
        modelText = (TextView) findViewById(R.id.setupModelText);
    }

    /**
     * @ingroup SensorSetup
     * @brief Assigns OnClickListener actions to selected Views
     *
     * Many views can also be clicked, thus needing Listeners to be attached. These listeners
     * live in the totality of this class file.
     */

    private void linkViews(){
        cancelSetupButton.setOnClickListener(onCancelListener);
        chooseModelButton.setOnClickListener(onChooseModelListener);
        saveSetupButton.setOnClickListener(onSaveSensor);
        sensorImage.setOnClickListener(onChooseModelListener);
    }

    /**
     * @ingroup SensorSetup
     * @brief Assigns existing data to empty Views.
     *
     * Shows the model name, the image of the sensor (or the green house image if there is none),
     * the alias, and loads the coefficient fragment. For SM models the model cannot be changed.
     */

    private void populateViews(){
        sensorID = sdkManager.getSensorId(mDevice);
        readSensorID = sensorID;
        String name = sensorID.getName();
        modelText.setText( String.format(Locale.getDefault(), "%s%s", getString(R.string.model), name));

        // The check runs on the displayed text, the R.string.model prefix included, not on the
        // name alone.
        if (modelText.getText().toString().contains("SM")) {
            chooseModelButton.setVisibility(View.INVISIBLE);
            // deviceName is never cleared, so once set, model choosing stays blocked for the life
            // of this activity.
            deviceName = "SM";
        }else{
            chooseModelButton.setVisibility(View.VISIBLE);
        }

        // Infer image name from sensor name
        String inferredName = name.replace("-", "").toLowerCase();

        // getIdentifier returns 0 when no drawable has that name, which selects the fallback image
        // below.
        int identifier = getResources().getIdentifier(inferredName, "drawable", "com.renbetor.apogeeconnect");

        if(identifier != 0)
            sensorImage.setImageResource(identifier);
        else {
            sensorImage.setImageResource(R.drawable.greenhousesmall);
        }
        String alias = sdkManager.getDeviceAlias(mDevice);
        aliasEditText.setText(alias);

        // Runs after sensorID is set, because the fragment helpers pass sensorID to a new
        // fragment.
        setFragment(sensorID);
    }

    /**
     * @ingroup SensorSetup
     * @brief Loads custom coefficient fragment.
     *
     * Sensors with more than three custom coefficients get a horizontally stacked fragment,
     * the others a vertically stacked one.
     *
     * @param id SensorId of the desired device.
     */

    private void setFragment(DeviceUtils.SENSOR_ID id) {

        // Exactly three coefficients still get the vertical layout; four or more get the
        // horizontal one.
        if (id.getNumCustomCoefficients() > 3) {
            setCoefficientFragmentHorizontalStack();
        } else {
            setCoefficientFragmentVerticalStack();
        }

        // A fragment of the same class is kept by the helpers, so the id must be set here for a
        // reused one to follow a model change.
        coeffFrag.setSensorID(id);
    }

    /**
     * @ingroup SensorSetup
     * @brief Loads the vertical custom coefficient fragment
     *
     * Custom coefficient fragment is based upon the CustomCoefficientsFragment.
     */

    private void setCoefficientFragmentVerticalStack() {
        // A new fragment is made only when none exists or the layout class has to change.
        if (coeffFrag == null || coeffFrag.getClass() != CustomCoefficientsStackedVerticallyFragment.class) {
            coeffFrag = new CustomCoefficientsStackedVerticallyFragment();
            // The fragment's own save button is hidden because the activity's save button reads
            // its coefficients.
            coeffFrag.showSaveButton = false;
            coeffFrag.setDevice(mDevice);
            coeffFrag.setSensorID(sensorID);

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            // if there is already a configured fragment, replace it
            if( supportFragmentManager.getFragments().size() > 0 ) {
                transaction.replace(R.id.coefficients_fragment_container, coeffFrag);
            } else { // otherwise add a new one
                transaction.add(R.id.coefficients_fragment_container, coeffFrag);
            }

            // commit is asynchronous, but coeffFrag already points at the new instance, so
            // setFragment configures the one that will be attached.
            transaction.commit();
        }
    }

    /**
     * @ingroup SensorSetup
     * @brief Loads the horizontal custom coefficient fragment
     *
     * Custom coefficient fragment is based upon the CustomCoefficientsFragment.
     */

    private void setCoefficientFragmentHorizontalStack() {
        if (coeffFrag == null || coeffFrag.getClass() != CustomCoefficientsStackedHorizontallyFragment.class) {
            coeffFrag = new CustomCoefficientsStackedHorizontallyFragment();
            coeffFrag.showSaveButton = false;
            coeffFrag.setDevice(mDevice);
            coeffFrag.setSensorID(sensorID);
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();

            // if there is already a configured fragment, replace it
            if( supportFragmentManager.getFragments().size() > 0 ) {
                transaction.replace(R.id.coefficients_fragment_container, coeffFrag);
            } else { // otherwise add a new one
                transaction.add(R.id.coefficients_fragment_container, coeffFrag);
            }

            transaction.commit();
        }
    }

    /**
     * @ingroup SensorSetup
     * @brief Updates the UI and sensor based upon current chosen model changes.
     *
     * The sensor id of the device is set to the chosen model, and the UI is updated for
     * accurate display.
     */

    public void updateUiOnModelChange(String model) {
        sensorID = DeviceUtils.SENSOR_ID.getIDFromName(model);
        // The chosen model is stored at once. Cancel stores the model read from the sensor again.
        sdkManager.setSensorId(mDevice, sensorID);

        modelText.setText( String.format(Locale.getDefault(), "%s%s", getString(R.string.model), model));

        // The image here comes from the sensor id, while populateViews derives it from the name.
        sensorImage.setImageResource(sensorID.getImageID());

        setFragment(sensorID);
    }
}
