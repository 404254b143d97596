/*
 * Ties the DFU library's base service to this app: its notifications open DfuNotificationActivity,
 * and debug mode is off.
 */
package com.renbetor.apogeeconnect.device;

import android.app.Activity;

import com.renbetor.apogeeconnect.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService
{
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return DfuNotificationActivity.class;
    }

    @Override
    protected boolean isDebug()
    {
        return false;
    }
}
