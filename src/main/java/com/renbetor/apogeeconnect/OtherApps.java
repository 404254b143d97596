package com.renbetor.apogeeconnect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen showing the maker's other apps layout; the title is set in code.
 */
public class OtherApps extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_apps);
        this.setTitle("Other Apps");
    }
}
