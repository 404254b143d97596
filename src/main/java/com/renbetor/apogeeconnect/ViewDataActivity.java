/*
 * Shows rows of logged data as a scrollable list, lets the user delete a row with a long press,
 * and exports the remaining rows as a CSV file through the system share chooser. onCreate picks
 * the row source from the caller type extra: a string list from the meter screen, or the static
 * list held in DatasetUtils. The export button writes the joined rows to the external cache
 * directory and shares them through a FileProvider URI. onActivityResult then schedules deletion
 * of that file ten minutes later, and the file reference survives recreation through the saved
 * state.
 */
package com.renbetor.apogeeconnect;

import static com.renbetor.apogeeconnect.Utils.DATA_TABLE_ACTIVITY_TYPE;
import static com.renbetor.apogeeconnect.Utils.EXPANDED_CHART_ACTIVITY_TYPE;
import static com.renbetor.apogeeconnect.Utils.EXTRA_CALLER_TYPE;
import static com.renbetor.apogeeconnect.Utils.EXTRA_DATA_LIST;
import static com.renbetor.apogeeconnect.Utils.HELD_IN_DATASET_UTILS_TYPE;
import static com.renbetor.apogeeconnect.Utils.METER_ACTIVITY_TYPE;
import static com.renbetor.apogeeconnect.Utils.REQUEST_EXPORT_DATA;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.renbetor.apogeeconnect.configuration.DatasetUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ViewDataActivity extends AppCompatActivity implements StringRecyclerViewAdapter.ItemLongPressedInterface {
    /**
     * This list backs the adapter and is also the export source, so deleted rows are left out of
     * later exports. The adapter keeps the list assigned before it is built.
     */
    ArrayList<String> fileData = new ArrayList<>();
    ArrayAdapter adapter;
    /**
     * The most recently exported file, kept so that the delayed delete can find it.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the chart license once per process before the layout is inflated.
        Utils.setLicense(this);
        setContentView(R.layout.activity_view_data);
        // A screen recreated while the chooser was open still deletes the file it shared.
        if (savedInstanceState != null) file = (File) savedInstanceState.getSerializable("file");

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            int transferType = extras.getInt(EXTRA_CALLER_TYPE);
            // A missing caller type reads as 0 and falls to the empty list. The expanded chart
            // and data table types keep the initial empty list.
            if(transferType == METER_ACTIVITY_TYPE){
                // The meter screen passes the rows as a string list extra under EXTRA_DATA_LIST.
                fileData = extras.getStringArrayList(EXTRA_DATA_LIST);

            } else if(transferType == EXPANDED_CHART_ACTIVITY_TYPE){
                Log.e("View Data Activity", "Deprecated transfer method used.");
            } else if(transferType == DATA_TABLE_ACTIVITY_TYPE){
                Log.e("View Data Activity", "Deprecated transfer method used.");
            } else if(transferType == HELD_IN_DATASET_UTILS_TYPE){
                // Uses the static list itself, not a copy, so deleting rows here also removes them
                // from DatasetUtils.StringDataTransferList.
                fileData = DatasetUtils.StringDataTransferList;
            }
            else{
                fileData = new ArrayList<>();
            }
        } else{
            fileData = new ArrayList<>();
        }

        // The adapter wraps fileData directly, so a removal followed by notifyDataSetChanged
        // refreshes the view.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, fileData);

        ListView listView = findViewById(R.id.viewDataRecyclerView);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        // A long press on a row offers to delete it.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            onItemLongPressed(position);
            return true;
        });

        FloatingActionButton exportDataFloatingActionButton = findViewById(R.id.exportDataButton);
        exportDataFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list exports nothing and opens no chooser.
                if(fileData.size() == 0) return;

                String dataToExport = TextUtils.join("\n", fileData);

                // Each export overwrites the same exportedData.csv in the external cache, and the
                // field points to it for later deletion.
                file = createFileWithContent("exportedData.csv", dataToExport);

                if(file != null){
                    // The authority must match a FileProvider declared for this package, and the
                    // file must lie under one of its configured paths, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(ViewDataActivity.this, getApplicationContext().getPackageName()+".my.package.name.provider", file);
                    Intent txtMessageIntent = new Intent();

                    ViewDataActivity.this.grantUriPermission(getApplicationContext().getPackageName(),
                            uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The read grant on the intent lets the chosen receiver open the content URI.
                    txtMessageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    txtMessageIntent.setAction(Intent.ACTION_SEND);
                    txtMessageIntent.putExtra(Intent.EXTRA_SUBJECT, "Data Log");
                    txtMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    txtMessageIntent.setDataAndType(uri, "text/plain");

                    // Started for a result so that onActivityResult can schedule deletion of the
                    // file when the chooser returns.
                    ViewDataActivity.this.startActivityForResult(Intent.createChooser(txtMessageIntent, "Send file data using:"), REQUEST_EXPORT_DATA);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the chooser schedules the deletion, whatever the result code, including
        // a cancel.
        if (requestCode == REQUEST_EXPORT_DATA) {
            // Remove the exported file after ten minutes
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The file field is read when the delay ends, not when the deletion is
                    // scheduled.
                    file.delete();
                }
            }, 600000);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so the export path survives recreation, and onCreate restores it.
        outState.putSerializable("file", file);
    }

    /**
     * Null or empty content produces an empty file. If the write fails, the user sees a toast and
     * null is returned, which skips sharing.
     */
    private File createFileWithContent(String fileName, String fileContent){
        if(TextUtils.isEmpty(fileContent)) fileContent = "";
        // Slashes in the name would be read as directories
        fileName = fileName.replace("/", "-");

        File file = new File(getExternalCacheDir(), fileName);
        // try-with-resources closes the writer on both paths, so the content is flushed before the
        // file is returned.
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(fileContent);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to write the export file", Toast.LENGTH_LONG).show();
            return null;
        }
    }

    @Override
    public void onItemLongPressed(int position) {

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete Row")
                .setNegativeButton("Delete", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes by index, so the position must still be valid when the user
                        // confirms the dialog.
                        fileData.remove(position);
                        adapter.notifyDataSetChanged();
                    }

                })
                .setPositiveButton("Cancel", null)
                .show();
    }
}
