/*
 * Routes call audio between external headsets, the earpiece and the loudspeaker, using the
 * communication-device API on SDK 31 and later and the speakerphone flag before that. start sets
 * communication mode and prefers the first external device found, otherwise falling back to
 * speaker; stop clears the routing and restores normal mode, so the two bracket a call. isSpeaker
 * reads the current route the same way for each SDK level.
 */
package chat.oldy;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

final class CallAudio {
  /**
   * BLE headsets count only on SDK 31 and later, where that device type is checked.
   */
  static boolean external(int type) {
    return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        || type == AudioDeviceInfo.TYPE_USB_HEADSET
        || type == AudioDeviceInfo.TYPE_USB_DEVICE
        || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || Build.VERSION.SDK_INT >= 31
            && type == AudioDeviceInfo.TYPE_BLE_HEADSET;
  }

  static void start(Context context) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    if (Build.VERSION.SDK_INT >= 31) {
      for (AudioDeviceInfo device :
          audio.getAvailableCommunicationDevices())
        if (external(device.getType())) {
          select(audio, device);
          return;
        }
    } else {
      for (AudioDeviceInfo device : audio.getDevices(
          AudioManager.GET_DEVICES_OUTPUTS))
        if (external(device.getType())) {
          // Below SDK 31 no device is chosen directly; turning speakerphone off leaves the system
          // to route to the connected headset.
          audio.setSpeakerphoneOn(false);
          return;
        }
    }
    speaker(context, true);
  }

  static boolean speaker(Context context, boolean enabled) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo target = null;
      for (AudioDeviceInfo device :
          audio.getAvailableCommunicationDevices()) {
        // When switching the speaker off, an external device wins at once; otherwise the last
        // matching built-in device in the list is kept.
        if (!enabled && external(device.getType())) {
          target = device;
          break;
        }
        if (device.getType() == (enabled
            ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))
          target = device;
      }
      // False when no matching device is listed or the selection is refused.
      return target != null && select(audio, target);
    }
    audio.setSpeakerphoneOn(enabled);
    // Reads the flag back so the caller learns whether the change took effect.
    return audio.isSpeakerphoneOn() == enabled;
  }

  static boolean isSpeaker(Context context) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (Build.VERSION.SDK_INT >= 31) {
      AudioDeviceInfo current = audio.getCommunicationDevice();
      return current != null && current.getType()
          == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }
    return audio.isSpeakerphoneOn();
  }

  static boolean select(AudioManager audio, AudioDeviceInfo device) {
    if (Build.VERSION.SDK_INT < 31) return false;
    try {
      return audio.setCommunicationDevice(device);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  static void stop(Context context) {
    AudioManager audio = context.getSystemService(AudioManager.class);
    if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
    else audio.setSpeakerphoneOn(false);
    audio.setMode(AudioManager.MODE_NORMAL);
  }
}
