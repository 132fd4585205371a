package com.evbevik.phone;

import android.content.Context;
import android.media.AudioManager;

public class PhoneSettings {

    /**
     * The ear gain is the voice call volume as a share of its maximum. It is applied to the music
     * stream, whose volume Phone.ringback saves before and restores after.
     */
    public static float applyEarGain(Phone phone) {
        AudioManager am = (AudioManager) phone.context.getSystemService(Context.AUDIO_SERVICE);
        // Example: voice call volume 5 of a maximum of 10 gives gain 0.5; with a music maximum of
        // 15 the music volume becomes round(7.5) = 8.
        float gain = (float) am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                / am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(gain * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        return gain;
    }
}
