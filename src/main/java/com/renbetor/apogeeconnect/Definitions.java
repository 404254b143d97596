/*
 * Shows the static layout for the frequently asked questions screen and sets its title; it has no
 * other behaviour.
 */
package com.renbetor.apogeeconnect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class Definitions extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_definitions);
        this.setTitle("Frequently Asked Questions");

    }
}
