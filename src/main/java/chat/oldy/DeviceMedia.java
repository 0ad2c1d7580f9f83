/*
 * Probes the device for a camera and a microphone and pairs each with its runtime permission. It
 * also picks a WebRTC camera enumerator and a default camera, builds a status line, and computes
 * the foreground-service type mask for a call. Both the microphone fallback and the enumerator
 * choice depend on DeviceUi.tv, so a TV configuration changes both answers.
 */
package chat.oldy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import livekit.org.webrtc.Camera1Enumerator;
import livekit.org.webrtc.Camera2Enumerator;
import livekit.org.webrtc.CameraEnumerator;

final class DeviceMedia {
	static boolean permitted(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Any failure while querying the camera service, not only a missing service, is reported as
	 * having no camera.
	 */
	static boolean hasCamera(Context context) {
		try {
			CameraManager manager = context.getSystemService(CameraManager.class);
			return manager != null && manager.getCameraIdList().length > 0;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Accepted input kinds for hasMicrophone. The BLE headset constant only exists from API 31, so
	 * the short-circuit keeps that comparison from running on older releases.
	 */
	static boolean inputType(int type) {
		return type == AudioDeviceInfo.TYPE_BUILTIN_MIC
			|| type == AudioDeviceInfo.TYPE_WIRED_HEADSET
			|| type == AudioDeviceInfo.TYPE_USB_DEVICE
			|| type == AudioDeviceInfo.TYPE_USB_ACCESSORY
			|| type == AudioDeviceInfo.TYPE_USB_HEADSET
			|| type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
			|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET;
	}

	/**
	 * Returns true at the first listed input that is a source of an accepted kind. If the audio
	 * service is missing, lists nothing suitable, or throws a RuntimeException, the package
	 * feature flag decides instead, and on a TV that fallback is always false.
	 */
	static boolean hasMicrophone(Context context) {
		try {
			AudioManager audio = context.getSystemService(AudioManager.class);
			if (audio != null)
				for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS))
					if (device.isSource() && inputType(device.getType()))
						return true;
		} catch (RuntimeException ignored) {
		}
		return !DeviceUi.tv(context) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	static boolean audio(Context context) {
		return hasMicrophone(context) && permitted(context, Manifest.permission.RECORD_AUDIO);
	}

	static boolean video(Context context) {
		return hasCamera(context) && permitted(context, Manifest.permission.CAMERA);
	}

	/**
	 * Camera1 is used only off TV when Camera2 is unsupported; a TV always gets Camera2.
	 */
	static CameraEnumerator cameras(Context context) {
		return !DeviceUi.tv(context) && !Camera2Enumerator.isSupported(context)
			? new Camera1Enumerator(true)
			: new Camera2Enumerator(context);
	}

	/**
	 * Prefers the first front-facing device, otherwise the first listed one, and returns null when
	 * the enumerator lists none.
	 */
	static String cameraName(CameraEnumerator cameras) {
		String[] names = cameras.getDeviceNames();
		for (String name : names)
			if (cameras.isFrontFacing(name))
				return name;
		return names.length == 0 ? null : names[0];
	}

	/**
	 * Camera and microphone are probed once each, and the four combinations map to four messages,
	 * both-present first.
	 */
	static String summary(Context context) {
		boolean hasCamera = hasCamera(context);
		boolean hasMicrophone = hasMicrophone(context);
		if (hasCamera && hasMicrophone)
			return "Камера и микрофон доступны";
		if (hasMicrophone)
			return "Без камеры · доступен голосовой разговор";
		if (hasCamera)
			return "Без микрофона · доступно видео и прослушивание";
		return "Камера и микрофон не подключены · только просмотр и прослушивание звонка";
	}

	/**
	 * The API level is a parameter rather than read from Build. For example, active with audio
	 * only on API 34 gives 512|128 = 640, while an inactive call on API 33 gives 0.
	 */
	static int foregroundTypes(boolean active, boolean audio, boolean video, int api) {
		int types = 0;
		if (api >= 34)
			types |= 512; // REMOTE_MESSAGING, API 34+
		if (active && audio)
			types |= 128; // MICROPHONE
		if (active && video)
			types |= 64; // CAMERA
		return types;
	}
}
