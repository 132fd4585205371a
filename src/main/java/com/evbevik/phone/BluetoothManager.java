package com.evbevik.phone;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio over a Bluetooth headset (SCO) while a call runs.
 */
public class BluetoothManager {
    private final AudioManager audioManager;

    public BluetoothManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void stop() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }
}
