/*
 * Shows the app's about screen. It has a version line, three list entries that open the guide, FAQ
 * and other-apps screens, and contact handlers that pass URIs to other apps through ACTION_VIEW
 * intents. Taps on the version text are counted in numberOfTimesClicked, and from the tenth tap
 * on, each tap asks showSecretMenuDialog to open either an enable or a disable dialog, chosen from
 * a boolean kept in private SharedPreferences. The showingSecretMenuDialog flag is set before a
 * dialog opens and cleared by that dialog's dismiss listener, so only one such dialog is up at a
 * time.
 */
package com.renbetor.apogeeconnect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class AboutActivity extends AppCompatActivity {
    /**
     * The enable dialog compares typed text to this with String.equals, so a match must be exact
     * and case-sensitive, with no trimming.
     */
    private static final String SECRET_MENU_PASSWORD = "show me the sensors";
    /**
     * The counter is only ever incremented for this activity instance, so the tenth tap and every
     * later tap reach showSecretMenuDialog.
     */
    private static final int CLICK_THRESHOLD = 10;
    /**
     * Public, so code outside this class can read the same preferences file and key to learn
     * whether the menu is on.
     */
    public static final String SECRET_SENSOR_MENU_PREFERENCES_KEY = "secret_sensor_menu";
    public static final String SECRET_SENSOR_MENU_ENABLED_KEY = "menu_enabled";

    TextView versionTextView;
    ListView listView;
    ArrayAdapter listAdapter;
    // Registered on the application context in onCreate and unregistered from it in onDestroy.
    private final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();

    /**
     * Lives only as long as this activity instance; a new instance starts counting again from
     * zero.
     */
    private int numberOfTimesClicked = 0;
    private boolean showingSecretMenuDialog = false;

    private final Context mContext = this;

    /**
     * Passes a tel: URI to whichever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException if no app does.
     */
    public void onCall(View view){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("tel:15555550100"));
        startActivity(i);
    }

    /**
     * Hands a mailto: URI, with the subject and an empty body in its query, to the app that
     * handles it.
     */
    public void onEmail(View view){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("mailto:support@vendor.example?subject=Android Sensor App app_icon&body= "));
        startActivity(i);
    }

    public void onWeb(View view) {
        String website = "https://www.vendor.example";
        Uri webpage = Uri.parse(website);
        Intent i = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(i);
    }

    /**
     * Example: taps 1 to 9 only raise the count; tap 10 makes it 10, which is at least 10, and
     * opens a dialog; tap 11 tries again but returns early if that dialog is still showing.
     */
    public void onVersionClick(View view) {
        numberOfTimesClicked++;
        if (numberOfTimesClicked >= CLICK_THRESHOLD) {
            showSecretMenuDialog();
        }
    }

    private void showSecretMenuDialog(){
        // The flag is set before the dialog is built and is cleared only in the dismiss listeners,
        // so taps made while a dialog is up do nothing.
        if (showingSecretMenuDialog)
            return;
        showingSecretMenuDialog = true;

        // A missing key reads as disabled.
        SharedPreferences preferences = getSharedPreferences(SECRET_SENSOR_MENU_PREFERENCES_KEY, Context.MODE_PRIVATE);
        boolean menuEnabled = preferences.getBoolean(SECRET_SENSOR_MENU_ENABLED_KEY, false);

        // Offers the opposite of the stored state: enabled leads to the disable dialog, and
        // disabled or never set leads to the passphrase dialog.
        if (menuEnabled){
            showSecretMenuDisableDialog(preferences);
        }
        else {
            showSecretMenuEnableDialog(preferences);
        }
    }

    /**
     * OK stores false and shows a toast, while Cancel has a null listener and only dismisses; both
     * paths end in the dismiss listener that clears the flag.
     */
    private void showSecretMenuDisableDialog(final SharedPreferences preferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.secret_menu_dialog_disable_title);
        builder.setMessage(R.string.secret_menu_dialog_disable_message);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(SECRET_SENSOR_MENU_ENABLED_KEY, false);
                // apply() writes to disk asynchronously but updates the in-memory value at once,
                // so a later getBoolean in this process reads false.
                editor.apply();

                Toast.makeText(mContext, R.string.secret_menu_disabled_toast, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showingSecretMenuDialog = false;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showSecretMenuEnableDialog(final SharedPreferences preferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container; the view is final so
        // the OK listener can find the EditText inside it.
        final View view = inflater.inflate(R.layout.dialog_secret_menu, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = view.findViewById(R.id.secretMenuPassphraseEditText);
                String text = editText.getText().toString();
                // Only an exact match stores true and shows the toast; any other text, empty
                // included, leaves the preference as it was and the dialog just closes.
                if (text.equals(SECRET_MENU_PASSWORD)){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(SECRET_SENSOR_MENU_ENABLED_KEY, true);
                    editor.apply();

                    Toast.makeText(mContext, R.string.secret_menu_enabled_toast, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showingSecretMenuDialog = false;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("About");

        Context appContext = getApplicationContext();
        // Unregistering must use this same application context; unregisterReceiver on a context
        // where the receiver isn't registered throws IllegalArgumentException.
        appContext.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        listView = (ListView) findViewById(R.id.aboutListView);
        // The order of these items fixes the positions the click listener switches on: 0 for the
        // guide, 1 for the FAQ and 2 for other apps.
        ArrayList<String> listStuff = new ArrayList<>();
        listStuff.add("Quick Start Guide");
        listStuff.add("Frequently Asked Questions");
        listStuff.add("Other Apps");
        versionTextView = findViewById(R.id.versionText);
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            // version_text is used as a format string, and versionName fills its argument.
            versionTextView.setText(this.getString(R.string.version_text, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // On failure the resource is shown as it is, with no version filled in.
            versionTextView.setText(R.string.version_text);
        }
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listStuff);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position outside 0 to 2 matches no case and does nothing.
                switch(position) {
                    case 0:
                        //Quick Start Guide
                        Intent intent0 = new Intent(getApplicationContext(), Instructions.class);
                        startActivity(intent0);
                        break;
                    case 1:
                        //FAQ
                        Intent intent1 = new Intent(getApplicationContext(), Definitions.class);
                        startActivity(intent1);
                        break;
                    case 2:
                        //Other Apps
                        Intent intent2 = new Intent(getApplicationContext(), OtherApps.class);
                        startActivity(intent2);
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(screenOffReceiver);
    }
}
