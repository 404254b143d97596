package com.renbetor.apogeeconnect;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ExpandedChartActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_chart);
    }

    /**
     * Opens the data view, tagging the intent with caller type EXPANDED_CHART_ACTIVITY_TYPE under
     * the EXTRA_CALLER_TYPE key.
     */
    private void onViewData()
    {
        Intent intent = new Intent(getApplicationContext(), ViewDataActivity.class);
        intent.putExtra("EXTRA_CALLER_TYPE", Utils.EXPANDED_CHART_ACTIVITY_TYPE);
        startActivity(intent);
    }
}
