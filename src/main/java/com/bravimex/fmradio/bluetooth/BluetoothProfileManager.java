/*
 * Asks the default Bluetooth adapter for an A2DP profile proxy and keeps it in a field while that
 * service is connected, clearing it on disconnect. The proxy arrives asynchronously, so a2dpProxy
 * stays null until onServiceConnected runs. The other methods hold no state. They help a broadcast
 * receiver match A2DP and headset connection-state actions and read EXTRA_STATE from the intent.
 */
package com.bravimex.fmradio.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

public class BluetoothProfileManager {

    private BluetoothA2dp a2dpProxy = null;

    private BluetoothAdapter adapter = null;

    public BluetoothProfileManager(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // serviceListener is declared below, but field initializers run before the constructor
        // body, so it is already set here.
        adapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
    }

    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                a2dpProxy = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                a2dpProxy = null;
            }
        }
    };

    public boolean isA2dpConnectionAction(String action) {
        // A null action throws NullPointerException, because equals is called on the argument.
        if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isHeadsetConnectionAction(String action) {
        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            return true;
        }
        return false;
    }

    public boolean isA2dpConnected(Intent intent) {
        // A missing extra defaults to disconnected here, so an intent without a state reads as not
        // connected.
        int currentState = intent
                .getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        return currentState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isA2dpDisconnected(Intent intent) {
        // The default is the opposite of isA2dpConnected's. An intent without EXTRA_STATE, or one
        // in a transitional state such as connecting, makes both methods return false.
        int currentState = intent
                .getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        return currentState == BluetoothProfile.STATE_DISCONNECTED;
    }

    public String getA2dpActionName() {
        return BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED;
    }

    public String getHeadsetActionName() {
        return BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
    }

}
