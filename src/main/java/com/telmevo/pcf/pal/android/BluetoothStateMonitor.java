/*
 * Turns Bluetooth adapter state broadcasts into two fixed events delivered to a single listener.
 * The constructor builds the intent filter and the receiver, onStart registers that receiver with
 * the context and onStop unregisters it, so onStart must come before onStop. Only
 * STATE_TURNING_OFF and STATE_ON produce events; every other state, and every other action, is
 * ignored. addListener replaces any earlier listener, and while none is set, broadcasts are
 * dropped.
 */
package com.telmevo.pcf.pal.android;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.telmevo.commons.event.Event;
import com.telmevo.commons.event.EventReason;
import com.telmevo.commons.event.IEventListener;
import com.telmevo.pcf.core.LinkLifecycle;

/**
 * Monitors bluetooth adapter state changes and reports them as events. 
 */
public final class BluetoothStateMonitor implements LinkLifecycle {
    /**
     * Sent once the adapter reaches STATE_ON; it shares its type and code with UNAVAILABLE_EVENT
     * and differs only in its reason.
     */
    public static final Event AVAILABLE_EVENT = 
        new Event(300, 1, new EventReason(902, "BLUETOOTH AVAILABLE"));

    public static final Event UNAVAILABLE_EVENT = 
        new Event(300, 1, new EventReason(903, "BLUETOOTH UNAVAILABLE"));

    private Context context;
    private IntentFilter intentFilter;
    private BroadcastReceiver receiver;
    /**
     * Holds a single listener; the receiver checks it for null on each broadcast, so events that
     * arrive before addListener are lost.
     */
    private IEventListener listener;

    /**
     * Create an instance.
     * @param context the context, activity, or service that this instance is operating in.
     */
    public BluetoothStateMonitor(Context context) {
        this.context = context;
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        receiver = new BroadcastReceiver() {
            public final void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A broadcast without the extra defaults to STATE_OFF, which matches neither
                    // branch below, so no event is sent.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

                    // Unavailability is reported as soon as shutdown begins rather than at
                    // STATE_OFF, while availability waits for STATE_ON.
                    if(state == BluetoothAdapter.STATE_TURNING_OFF) { 
                        if (listener != null) {
                            listener.onEvent(UNAVAILABLE_EVENT);
                        }
                    }
                    else if(state == BluetoothAdapter.STATE_ON) { 
                        if (listener != null) {
                            listener.onEvent(AVAILABLE_EVENT);
                        }
                    }
                }
            }
        };
    }

    public final void onStart() {
        // Broadcasts reach the receiver only after this call; Android's unregisterReceiver throws
        // IllegalArgumentException if onStop runs without a prior onStart.
        context.registerReceiver(receiver, intentFilter);
    }

    public final void onStop() {
        context.unregisterReceiver(receiver);
    }

    public final void addListener(IEventListener listener) {
        this.listener = listener;
    }
}
