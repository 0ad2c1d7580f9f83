package chat.oldy;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** The "Соединение медиа" sheet: the state of the YouTube route and its diagnostics. */
final class YouTubeSettings {
    /** Keys of NetworkDiagnostics.check in reading order, each with its label. */
    static final String[][] LABELS = {
            {"local_tunnel", "Соединение YouTube"}, {"network", "Сеть"}, {"mode", "Маршрут"},
            {"last_error", "Последняя ошибка"}, {"webview_route", "Маршрут страниц"},
            {"webview_connections", "Соединений страниц"}, {"webview_received", "Получено байт"},
            {"webview_rejected", "Отклонено запросов"}, {"webview_error", "Ошибка страниц"},
            {"dns", "DNS"}, {"www.youtube.com_dns", "DNS www.youtube.com"},
            {"googlevideo.com_dns", "DNS googlevideo.com"}, {"youtube_https", "YouTube напрямую"},
            {"googlevideo_https", "Видео напрямую"}, {"youtube_via_local", "YouTube через Oldi"},
            {"tun_tx_bytes", "Отправлено байт"}, {"tun_rx_bytes", "Принято байт"},
            {"scope", "Что идёт через Oldi"}, {"error", "Ошибка проверки"}};

    /**
     * One "label: value" line per key, known keys first in LABELS order, then any others under
     * their own names. Empty values are left out.
     */
    static String format(JSONObject diag) {
        StringBuilder text = new StringBuilder();
        List<String> known = new ArrayList<>();
        for (String[] pair : LABELS) {
            known.add(pair[0]);
            line(text, I18n.t(pair[1]), diag.optString(pair[0]));
        }
        for (Iterator<String> it = diag.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!known.contains(key)) line(text, key, diag.optString(key));
        }
        return text.toString();
    }

    static void line(StringBuilder text, String label, String value) {
        if (value.isEmpty()) return;
        if (text.length() > 0) text.append('\n');
        text.append(label).append(": ").append(value);
    }

    static String summary(MainActivity activity) {
        String error = TunnelStateRepository.lastError(activity);
        return I18n.t("Соединение YouTube") + ": " + TunnelStateRepository.state
                + "\n" + I18n.t("Маршрут") + ": " + TunnelStateRepository.mode(activity)
                + (error.isEmpty() ? "" : "\n" + I18n.t("Последняя ошибка") + ": " + error);
    }

    static void show(MainActivity activity) {
        LinearLayout box = activity.col();
        TextView result = activity.label(summary(activity), 14, activity.TEXT);
        box.addView(result);
        activity.space(box, 8);
        activity.paragraph(box, I18n.t("YouTube использует отдельное соединение Oldi. Переписка работает через прежний сервер."));
        activity.space(box, 8);
        // The check makes network requests, so it runs off the UI thread and replaces the text
        // when done.
        box.addView(activity.button(I18n.t("Проверить соединение"), true, () -> {
            result.setText(I18n.t("Проверяем соединение…"));
            activity.task(() -> {
                String report = format(NetworkDiagnostics.check(activity));
                activity.runOnUiThread(() -> result.setText(report));
            });
        }));
        activity.sheet(I18n.t("Соединение медиа"), box);
    }
}
