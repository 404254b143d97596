/*
 * Shows the parent's coefficient editor in the horizontally stacked layout; loading, formatting,
 * change tracking and saving of coefficients all happen in the parent class.
 */
package com.renbetor.apogeeconnect.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbetor.apogeeconnect.R;

public class CustomCoefficientsStackedHorizontallyFragment extends com.renbetor.apogeeconnect.fragments.CustomCoefficientsFragment {

    public CustomCoefficientsStackedHorizontallyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_custom_coefficients_horizontal_stack, container, false);
        // Needed before setupCoefficients, which returns early until the views here have been
        // found.
        super.setupViews(v);
        return v;
    }

}
