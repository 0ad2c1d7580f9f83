/*
 * Adds audio and video call buttons to a conversation header and starts calls to a single peer.
 * The audio button calls LiveCall.dial directly. The video button goes through video(), which
 * checks the session, the peer name and the block list, reports the first problem via
 * activity.error, and otherwise starts a one-person conference through ConferenceCall.dial.
 */
package chat.oldy;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Collections;

final class DirectCalls {
	private DirectCalls() {
	}

	static void header(MainActivity activity, LinearLayout header, String peer) {
		header.setTag("conversation-header");
		// Builds the audio button first, then the video one. Each ripple keeps the button's
		// existing background as content and uses a rounded white shape as its mask, with the
		// ripple color chosen by theme.
		for (boolean video : new boolean[]{false, true}) {
			String label = I18n.t(video ? "Видеозвонок" : "Аудиозвонок");
			View button = activity.iconButton(video ? "video" : "call", label,
				() -> {
					if (video) video(activity, peer);
					else LiveCall.dial(activity, peer);
				});
			button.setTag(video ? "chat-video-call" : "chat-audio-call");
			button.setTooltipText(label);
			button.setBackground(new RippleDrawable(
				ColorStateList.valueOf(activity.light ? 0x30216ba5 : 0x4099ddff),
				button.getBackground(), activity.shape(0xffffffff, 16)));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				activity.dp(48), activity.dp(48));
			params.setMarginStart(activity.dp(video ? 6 : 2));
			header.addView(button, params);
		}
	}

	static void video(MainActivity activity, String peer) {
		if (activity.vault == null || activity.vault.token().isEmpty()) {
			activity.error("Сначала войдите в аккаунт");
			return;
		}
		// The peer must be 3 to 24 lowercase letters, digits or underscores and must not be the
		// signed-in nick.
		if (peer == null || !peer.matches("[a-z0-9_]{3,24}") || peer.equals(activity.vault.nick())) {
			activity.error("Выберите другого собеседника");
			return;
		}
		if (activity.vault.isBlocked(peer)) {
			activity.error("Сначала разблокируйте собеседника");
			return;
		}
		// Dial failures are shown to the user as a message instead of propagating to the click
		// handler.
		try {
			ConferenceCall.dial(activity, Collections.singletonList(peer));
		} catch (Exception error) {
			activity.error(Api.message(error));
		}
	}
}
