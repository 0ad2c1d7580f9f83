/*
 * Shows the sticker-offer sheet and the form for offering a sticker for sale. show builds the
 * sheet, fetches saved offers on a background task and fills the list on the UI thread. offer
 * validates a price, posts the offer, then calls show again so the new list is loaded. money
 * formats minor units for both.
 */
package chat.oldy;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class StickerMarket {
    static void show(MainActivity activity) {
        LinearLayout content = activity.col();
        activity.paragraph(content, I18n.t("Создайте предложение с вашей ценой. Продажи и выплаты появятся после подключения платёжной системы владельцем Oldi. Пока покупка недоступна, деньги не списываются."));
        activity.space(content, 12);
        activity.paragraph(content, I18n.t("Комиссия Oldi — 15%. Комиссии платёжной системы и налоги рассчитываются отдельно."));
        activity.space(content, 12);
        LinearLayout offers = activity.col();
        content.addView(offers);
        activity.sheet(I18n.t("Магазин стикеров"), content);
        // The sheet appears first with an empty offers column; rows are added only after the
        // network call returns, and every view change goes through runOnUiThread.
        activity.task(() -> {
            JSONObject result = activity.api.call("/stickers/offers", null, activity.vault.token());
            JSONArray list = result.optJSONArray("offers");
            activity.runOnUiThread(() -> {
                // optJSONArray yields null when "offers" is missing or not an array, so both that
                // case and an empty list show the hint instead of rows.
                if (list == null || list.length() == 0) {
                    activity.paragraph(offers, I18n.t("Предложений пока нет. Удерживайте свой стикер и выберите «Предложить на продажу»."));
                    return;
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    SettingsHome.row(activity, offers, "▣", item.optString("title"), money(item.optLong("price_minor")) + " · " + I18n.t("Черновик · оплата не подключена"), -6588235, () -> activity.error(I18n.t("Продажи ещё не включены. Это сохранённое предложение, не покупка.")));
                }
            });
        });
    }

    /**
     * Divides by 100 for two decimals, and Locale.ROOT keeps a dot separator: 14985 gives "149.85
     * ₽".
     */
    static String money(long minor) { return String.format(Locale.ROOT, "%.2f ₽", minor / 100.0); }

    static void offer(MainActivity activity, JSONObject sticker) {
        LinearLayout content = activity.col();
        activity.paragraph(content, I18n.t("Изображение, название и цена отправятся серверу Oldi. До подключения оплаты предложение сохранится как ваш черновик и не будет доступно для покупки."));
        activity.space(content, 10);
        EditText price = activity.field(content, I18n.t("Ваша цена, ₽"), false);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        TextView quote = activity.label(I18n.t("Комиссия Oldi — 15%"), 13, activity.MUTED);
        content.addView(quote);
        CheckBox rights = new CheckBox(activity);
        rights.setText(I18n.t("У меня есть права на продажу этого изображения"));
        rights.setTextColor(activity.TEXT);
        content.addView(rights);
        activity.space(content, 12);
        // The click action is attached afterwards because the handler needs send itself, which a
        // lambda cannot reference while send is being initialised.
        TextView send = activity.button(I18n.t("Сохранить предложение"), true, () -> {});
        send.setOnClickListener(view -> {
            if (!rights.isChecked()) { activity.error(I18n.t("Для продажи нужны права на изображение")); return; }
            final long minor;
            try {
                // Commas become dots and the point shifts two places, so "12,5" gives 1250;
                // "12.345" gives 1234.5, which longValueExact rejects, as it does any non-number.
                BigDecimal rubles = new BigDecimal(price.getText().toString().trim().replace(',', '.')).movePointRight(2);
                minor = rubles.longValueExact();
                // Allows 100 to 10 000 000 minor units, that is 1 to 100 000 ₽, which also keeps
                // minor * 1500 far from long overflow.
                if (minor < 100 || minor > 10_000_000) throw new IllegalArgumentException();
            } catch (Exception error) { price.setError(I18n.t("Цена от 1 до 100 000 ₽, не более двух знаков после запятой")); return; }
            // 15% fee with integer division rounding down: 999 gives 149, leaving 850 for the
            // author.
            long fee = minor * 1500 / 10_000;
            quote.setText(I18n.t("Oldi: ") + money(fee) + " · " + I18n.t("Автору до внешних комиссий: ") + money(minor - fee));
            // Disabled against double submits; the finally block re-enables it even when the call
            // or JSON building throws.
            send.setEnabled(false);
            activity.task(() -> {
                try {
                    activity.api.call("/stickers/offers", new JSONObject()
                        .put("id", sticker.getString("id")).put("title", sticker.getString("title"))
                        .put("image", sticker.getString("image")).put("price_minor", minor)
                        .put("currency", "RUB").put("rights_confirmed", true), activity.vault.token());
                    activity.runOnUiThread(() -> show(activity));
                } finally { activity.runOnUiThread(() -> send.setEnabled(true)); }
            });
        });
        content.addView(send);
        activity.sheet(I18n.t("Предложить стикер на продажу"), content);
    }
}
