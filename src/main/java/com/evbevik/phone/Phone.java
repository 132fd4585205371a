/*
 * Drives call audio through Android system services: audio mode, speakerphone, microphone mute,
 * ringtone, vibration, one-shot tones, a continuous ringback tone and headphone detection. The
 * state field is changed only by setState, which also switches the AudioManager mode and starts or
 * stops the Bluetooth manager when one is present. The ringtone, vibrator and ringbackPlayer
 * fields hold whatever is currently playing, so calling with true again does not start a second
 * player, and calling with false stops it and clears the field. The synchronized methods keep
 * these fields consistent across threads.
 */
package com.evbevik.phone;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

public class Phone {
  public final static String TAG        = "Phone";
  /**
   * This numbering is separate from Session.State.toInt, where 5 means Ended rather than an
   * outgoing call.
   */
  public static final int STATE_IDLE = 0;
  public static final int STATE_INCOMING_CALL = 1;
  public static final int STATE_INCALL = 4;
  public static final int STATE_OUTGOING_CALL = 5;
  public static final int STATE_HOLD = 6;


  public int docked     = -1;
  public int headset    = -1;
  public int bluetooth  = -1;
  public  Context context;

  private Ringtone          ringtone;
  private Vibrator          vibrator;
  private ToneGenerator     ringbackPlayer;
  private BluetoothManager  bluetoothManager;
  /**
   * Music-stream volume saved when ringback starts; -1 means nothing is saved.
   */
  private int               oldvol  = -1;

  /**
   * Starts at 0, which is STATE_IDLE, until setState is first called.
   */
  private int                state;

  public Phone(Context context) {
    init(context);
  }

  public void init(Context context) {
    this.context = context;
  }

  public int state(){
      return this.state;
  }

  /**
   * Idle restores normal mode and stops Bluetooth; in-call switches to communication mode and
   * starts Bluetooth; incoming sets ringtone mode. STATE_OUTGOING_CALL and STATE_HOLD are recorded
   * but leave the audio mode unchanged.
   */
  protected void setState(int state){
      this.state = state;
      AudioManager audiomgr   = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
      if (state == STATE_IDLE) {
        audiomgr.setMode(AudioManager.MODE_NORMAL);
        if (bluetoothManager != null) bluetoothManager.stop();
      } else if (state == STATE_INCALL) {
        audiomgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (bluetoothManager != null) bluetoothManager.start();
      } else if (state == STATE_INCOMING_CALL){
        audiomgr.setMode(AudioManager.MODE_RINGTONE);
      }
  }

  public boolean isIdle(){
      TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
      // Is false during a cellular call even when this app's state is idle, because the system
      // telephony call state must also be idle.
      return (this.state == STATE_IDLE && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
  }

  public boolean setSpeakerOn(boolean value) {
    // Bluetooth is stopped before the speaker is turned on, and restarted only after it is turned
    // off, so audio is not routed to both at once. The return value is the requested value, not a
    // fresh reading.
    if (bluetoothManager != null && value) bluetoothManager.stop();
    AudioManager audiomgr   = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audiomgr.setSpeakerphoneOn(value);
    if (bluetoothManager != null && !value) bluetoothManager.start();
    return value;
  }

  public boolean isSpeakerOn() {
    AudioManager audiomgr   = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audiomgr.isSpeakerphoneOn();
  }

  public boolean mute(boolean value) {
    AudioManager audiomgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audiomgr.setMicrophoneMute(value);
    return value;
  }

  public boolean isMuted() {
    AudioManager audiomgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return audiomgr.isMicrophoneMute();
  }

  public synchronized void vibrate(boolean value) {
    AudioManager audiomgr   = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Skipped in silent ringer mode but still runs in vibrate mode. Any earlier vibrator is
    // cancelled first so two patterns never overlap.
    if (value && audiomgr.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
      if (vibrator != null) vibrator.cancel();
      vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      long[] pattern = {600, 600, 200, 600};
      // The pattern waits 600 ms, vibrates 600 ms, pauses 200 ms and vibrates 600 ms. Repeat index
      // 0 loops it from the start until vibrate(false) cancels it.
      vibrator.vibrate(pattern, 0);
    } else if (!value && vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
  }

  public synchronized void ringing(boolean value) {
    // The null check makes repeated ringing(true) calls do nothing while a ringtone plays. If
    // getRingtone returns null, nothing plays and the next call tries again.
    if (value && ringtone == null) {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
      ringtone = RingtoneManager.getRingtone(context,uri);
      if (ringtone != null) ringtone.play();
    } else if (!value && ringtone != null) {
      ringtone.stop();
      ringtone = null;
    }
  }

  public synchronized void hangupTone() {
    // A new generator is created per call; the tone stops on its own after 4000 ms, and the
    // generator is released then.
    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
    toneGen.startTone(ToneGenerator.TONE_SUP_BUSY, 4000);
    new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 4000);
  }

  /**
   * Same lifetime as hangupTone: the tone plays for 4000 ms, and its generator is released on the
   * main looper after 4000 ms. Only the tone type differs.
   */
  public synchronized void busyTone() {
    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
    toneGen.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 4000);
    new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 4000);
  }

  public synchronized void ringback(boolean value) {
    // Saves the music volume, switches to communication mode on the earpiece and applies the ear
    // gain setting. It then plays a tone with no duration, which lasts until ringback(false) stops
    // it.
    if (value && ringbackPlayer == null) {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      oldvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
      am.setSpeakerphoneOn(false);
      PhoneSettings.applyEarGain(this);
      ringbackPlayer = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
      ringbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    } else if (!value && ringbackPlayer != null) {
      ringbackPlayer.stopTone();
      ringbackPlayer.release();
      ringbackPlayer = null;
      // The saved volume is written back only if the phone is idle. If the call has moved on, for
      // example to STATE_INCALL, the volume is left as it is, and oldvol is overwritten at the
      // next start.
      if (state() == STATE_IDLE){
          AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
          am.setStreamVolume(AudioManager.STREAM_MUSIC, oldvol, 0);
          oldvol = -1;
      }
    }
  }

  public boolean usesHeadphones() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return usesHeadphonesByDevices();
    }
    return usesHeadphonesLegacy();
  }

  /**
   * AudioDeviceInfo needs API 23; older devices fall back to usesHeadphonesLegacy.
   */
  @RequiresApi(api = Build.VERSION_CODES.M)
  private boolean usesHeadphonesByDevices() {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // GET_DEVICES_ALL lists both inputs and outputs, so one matching device of any of the four
    // types is enough to return true.
    for (final AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_ALL)) {
      if ((device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
              || (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET)
              || (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET)
              || (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
        return true;
      }
    }
    return false;
  }

  private boolean usesHeadphonesLegacy() {
    final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Before API 23, headphones count as in use if a wired headset is reported or Bluetooth SCO is
    // on.
    return am.isWiredHeadsetOn() || am.isBluetoothScoOn();
  }

}
