/*
 * Shows a dialog holding a grid of sensor models. newInstance packs a firmware version and a model
 * number into the fragment arguments, and onCreateView reads them back and hands them to
 * ChooseModelListAdapter, which fills the grid. The hosting activity must implement the adapter's
 * onModelChosen callback, because the adapter casts the activity to it.
 */
package com.renbetor.apogeeconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

public class ChooseModelDialog extends DialogFragment{


    private static final String FIRMWARE_VERSION = "choose_model_fw_version_key";
    private static final String MODEL_NUMBER = "choose_model_model_number_key";

    public static ChooseModelDialog newInstance(int firmwareVersion, String modelNumber) {
        ChooseModelDialog fragment = new ChooseModelDialog();
        Bundle args = new Bundle();
        args.putInt(FIRMWARE_VERSION, firmwareVersion);
        args.putString(MODEL_NUMBER, modelNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, the adapter gets firmware version 0 and an empty model number.
        int firmwareVersion = 0;
        String modelNumber = "";
        if (getArguments() != null){
            firmwareVersion = getArguments().getInt(FIRMWARE_VERSION, 0);
            modelNumber = getArguments().getString(MODEL_NUMBER, "");
        }

        // The inflated root is cast straight to GridView, so the layout's root element must be a
        // GridView.
        GridView gridView = (GridView)inflater.inflate(R.layout.fragment_choose_model_dialog, container,false);
        gridView.setAdapter(new ChooseModelListAdapter(getActivity(), firmwareVersion, modelNumber));
        return gridView;
    }
}
