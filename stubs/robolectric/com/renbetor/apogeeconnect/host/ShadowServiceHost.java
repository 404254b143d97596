// The phone's part of running the app's own services under Robolectric, which only records
// startService and bindService: a service that startService asks for is created once and given each
// start command, and bindService hands over its binder (onBind once, onUnbind when the last client
// leaves, onRebind when one comes back), as the phone does: one binding per context and connection.
package com.renbetor.apogeeconnect.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl
{
    private static final Map<ComponentName, Running> RUNNING = new HashMap<>();

    private static class Running
    {
        Service service;
        IBinder binder;
        boolean rebind;
        int startId;
        // Each binding is its context (this shadow) with its connection.
        final Set<List<Object>> connections = new HashSet<>();
    }

    /** A new run starts with no service running. */
    public static synchronized void reset()
    {
        RUNNING.clear();
    }

    /** The app's own service the intent names, created when it is not running yet; else null. */
    @SuppressWarnings("unchecked")
    private static synchronized Running running(Intent intent)
    {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        Running running = RUNNING.get(name);
        if (running == null) {
            running = new Running();
            try {
                running.service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()),
                        new Intent(intent)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            RUNNING.put(name, running);
        }
        return running;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service)
    {
        ComponentName name = super.startService(service);
        final Running running = running(service);
        if (running != null) {
            final Intent delivered = new Intent(service);
            final int startId = ++running.startId;
            new Handler(Looper.getMainLooper()).post(() -> running.service.onStartCommand(delivered, 0, startId));
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags)
    {
        Running running = running(service);
        if (running == null) {
            return super.bindService(service, connection, flags);
        }
        final List<Object> binding = Arrays.asList(this, connection);
        synchronized (ShadowServiceHost.class) {
            if (running.binder == null) {
                running.binder = running.service.onBind(service);
            } else if (running.connections.isEmpty() && running.rebind) {
                running.service.onRebind(service);
            }
            running.connections.add(binding);
        }
        final ComponentName name = new ComponentName(running.service, running.service.getClass());
        final IBinder binder = running.binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (running.connections.contains(binding)) {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection)
    {
        synchronized (ShadowServiceHost.class) {
            for (Running running : RUNNING.values()) {
                if (running.connections.remove(Arrays.asList(this, connection))) {
                    if (running.connections.isEmpty()) {
                        running.rebind = running.service.onUnbind(new Intent(running.service, running.service.getClass()));
                    }
                    return;
                }
            }
        }
        super.unbindService(connection);
    }
}
