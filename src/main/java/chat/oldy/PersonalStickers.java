/*
 * Builds the personal sticker sheet: it opens the editor activity, lists the locally stored
 * collection in a three-column grid grouped by pack, and then syncs with the server's collection
 * to fetch stickers missing on disk. Background work runs on two small thread pools, loader for
 * disk reads and decoding and sync for the network refresh, and every view change is posted back
 * through runOnUiThread. Most callbacks capture the Vault active when they began and drop their
 * results if activity.vault has changed since. Sending writes the image to a temporary webp file
 * for CloudMedia.attach, while render and load draw received sticker messages.
 */
package chat.oldy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

// Personal sticker creation, local collection, pack management and sending.
final class PersonalStickers {
    /**
     * loader serves store reads and image decoding, and sync serves the server refresh, so a slow
     * network call does not delay opening the sheet or decoding images; each pool has two threads.
     */
    static final ExecutorService loader = Executors.newFixedThreadPool(2), sync = Executors.newFixedThreadPool(2);
    /**
     * Nicks whose collection sync is running; show adds the nick before syncing and removes it in
     * finally, so reopening the sheet mid-sync starts no second sync for the same owner.
     */
    static final Set<String> syncing = ConcurrentHashMap.newKeySet();
    /**
     * Request code passed with the editor intent, identifying results that come back from the
     * sticker editor.
     */
    static final int EDITOR = 720;

    /**
     * Photo and text mode are always opposite flags; the target is the open chat only when the
     * screen is "chat", otherwise it is empty.
     */
    static void create(MainActivity activity, boolean photo) {
        activity.startActivityForResult(new Intent(activity, StickerEditorActivity.class)
            .putExtra("pick_photo", photo).putExtra("text_mode", !photo)
            .putExtra("target", activity.screen.equals("chat") ? activity.chat : ""), EDITOR);
    }

    static void show(MainActivity activity) { show(activity, null); }

    /**
     * A null filterPack shows the whole collection with one button per pack; "new" shows every
     * sticker flat, packed or not; any other value shows only stickers whose pack_id equals it.
     */
    static void show(MainActivity activity, String filterPack) {
        LinearLayout page = activity.col();
        if (filterPack != null) page.addView(activity.button("‹ Все мои стикеры", false, () -> show(activity)));
        if (filterPack != null) activity.space(page, 8);
        // Creating from inside a real pack passes its id so the sticker joins it; from the top
        // level or the "new" view the target pack is empty.
        StickerHub.card(activity, page, "sticker", filterPack == null ? "Создать новый стикер" : "Добавить в этот набор",
            "Из фото или по описанию", () -> StickerHub.create(activity, filterPack == null || filterPack.equals("new") ? "" : filterPack));
        if (filterPack == null) {
            StickerHub.card(activity, page, "photo", "Новые стикеры", "Все ваши стикеры · новые сверху", () -> show(activity, "new"));
            StickerHub.card(activity, page, "heart", "Стандартные стикеры", "15 мультяшных эмоций · без лимита", () -> StandardStickers.show(activity));
        }
        activity.space(page, 8);
        // A new CollectionGrid is made on every show, so its visibleLimit paging restarts at 30
        // each time the sheet opens.
        GridLayout grid = new CollectionGrid(activity);
        grid.setColumnCount(3);
        grid.setTag("personal-sticker-grid");
        page.addView(grid);
        activity.sheet(I18n.t("Мои стикеры"), page);

        // Captured so that later background results can be compared with activity.vault and
        // discarded after an account switch.
        final Vault vault = activity.vault;
        loader.execute(() -> {
            try {
                PersonalStickerStore store = new PersonalStickerStore(activity, vault.nick());
                // The local list is rendered first, so the sheet fills without waiting for the
                // server.
                renderCollection(activity, page, grid, vault, store, store.list(), filterPack);
                sync.execute(() -> {
                    String owner = vault.nick();
                    // add returns false when another sync for this owner is already in progress,
                    // and this task then quits.
                    if (!syncing.add(owner)) return;
                    try {
                        JSONArray stickers = MediaService.call(activity, "/stickers/collection", null, vault.token()).getJSONArray("stickers");
                        for (int i = 0; i < stickers.length(); i++) {
                            // Stops mid-loop if the account changed; finally still clears the
                            // owner from syncing.
                            if (activity.vault != vault) return;
                            JSONObject listed = stickers.getJSONObject(i);
                            String id = listed.getString("id");
                            // Only stickers with no local file are fetched in full, with a redraw
                            // after each so they appear one by one; stickers already on disk only
                            // get their pack fields refreshed from the listing.
                            if (!store.path(id).isFile()) {
                                store.restore(MediaService.call(activity, "/stickers/collection/" + id, null, vault.token()));
                                renderCollection(activity, page, grid, vault, store, store.list(), filterPack);
                            } else store.updatePack(listed);
                        }
                        renderCollection(activity, page, grid, vault, store, store.list(), filterPack);
                    } catch (Exception ignored) {
                    } finally { syncing.remove(owner); }
                });
            } catch (Exception e) {
                // Only failures from opening or listing the store reach the user, and only if the
                // account is unchanged; a failing server sync ends quietly with the local list
                // still shown.
                activity.runOnUiThread(() -> { if (activity.vault == vault) activity.error(Api.message(e)); });
            }
        });
    }

    /**
     * Can be called from any thread because all view work is posted to the UI thread; it rebuilds
     * the grid and the tagged page rows from the list it is given without rereading the store.
     */
    static void renderCollection(MainActivity activity, LinearLayout page, GridLayout grid, Vault vault,
            PersonalStickerStore store, List<JSONObject> stickers, String filterPack) {
            activity.runOnUiThread(() -> {
                // A sync can finish after the sheet is dismissed or the account switches; a
                // detached grid or a different vault means nothing is drawn.
                if (activity.vault != vault || !grid.isAttachedToWindow()) return;
                grid.removeAllViews();
                // Drops the previous pack buttons, empty label and more button, all tagged
                // "collection-dynamic"; walking backwards keeps the remaining indexes valid while
                // removing.
                for (int i = page.getChildCount() - 1; i >= 0; i--) if ("collection-dynamic".equals(page.getChildAt(i).getTag())) page.removeViewAt(i);
                if (stickers.isEmpty()) {
                    TextView empty = activity.label("Здесь появятся ваши стикеры. Создайте первый из фото или описания.", 15, activity.MUTED);
                    empty.setTag("collection-dynamic");
                    page.addView(empty);
                }
                // Every sticker in a pack reaches this point, so the set keeps it to one button
                // per pack_id, labelled with the first such sticker's pack_name.
                java.util.Set<String> openedPacks = new HashSet<>();
                int count = 0;
                for (int index = 0; index < stickers.size(); index++) {
                    JSONObject sticker = stickers.get(index);
                    String pack = sticker.optString("pack_id");
                    // At the top level a packed sticker is shown only through its pack button and
                    // is not counted for the grid.
                    if (filterPack == null && !pack.isEmpty()) {
                        if (openedPacks.add(pack)) {
                            TextView packButton = activity.button("▣ " + sticker.optString("pack_name", "Мой набор"), false, () -> show(activity, pack));
                            packButton.setTag("collection-dynamic");
                            packButton.setOnLongClickListener(opened -> { renamePack(activity, pack, sticker.optString("pack_name", "Мой набор")); return true; });
                            // Each button is inserted at the grid's current index, pushing the
                            // grid down, so pack buttons stack above it in list order; a missing
                            // grid gives -1, clamped to 0.
                            page.addView(packButton, Math.max(0, page.indexOfChild(grid)));
                        }
                        continue;
                    }
                    // The "new" view skips no sticker here.
                    if (filterPack != null && !filterPack.equals("new") && !filterPack.equals(pack)) continue;
                    // count keeps rising past the limit, so after the loop it tells whether hidden
                    // stickers remain.
                    int position = count++;
                    if (position >= ((CollectionGrid) grid).visibleLimit) continue;
                    ImageView image = new ImageView(activity);
                    image.setImageBitmap(PersonalStickerStore.image(sticker));
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setContentDescription(sticker.optString("title"));
                    // Row is position / 3 and column position % 3 with weight 1 and zero width, so
                    // three equal columns share the width; position 7, for example, lands in row
                    // 2, column 1.
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(position / 3), GridLayout.spec(position % 3, 1.0F));
                    params.width = 0;
                    params.height = activity.dp(112);
                    params.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                    grid.addView(image, params);
                    image.setOnClickListener(opened -> full(activity, store, sticker,
                        full -> chooseRecipient(activity, full)));
                    image.setOnLongClickListener(opened -> {
                        activity.dialog()
                                .setTitle(sticker.optString("title"))
                                .setItems(new String[]{I18n.t("Отправить стикер"), I18n.t("Удалить из коллекции"), "Добавить в набор"}, (dialog, which) -> {
                            if (which == 2) movePack(activity, store, sticker);
                            if (which == 0) full(activity, store, sticker, full -> chooseRecipient(activity, full));
                            // Only the remove choice goes on to the confirmation dialog.
                            if (which != 1) return;
                            activity.dialog()
                                    .setTitle(I18n.t("Удалить стикер?"))
                                    .setMessage(I18n.t("Уже отправленные сообщения сохранятся у участников."))
                                    .setNegativeButton(I18n.t("Отмена"), null)
                                    .setPositiveButton(I18n.t("Удалить"), (confirmation, answer) -> activity.task(() -> {
                                        // The server removal runs first; if it throws, the rest of
                                        // the task is skipped and the local copy stays.
                                        MediaService.call(activity, "/stickers/collection/remove", new JSONObject().put("id", sticker.getString("id")), vault.token());
                                        store.remove(sticker.optString("id"));
                                        // Reopens the top-level sheet, not the filtered view the
                                        // sticker was removed from.
                                        activity.runOnUiThread(() -> show(activity));
                                    })).show();
                        }).show();
                        return true;
                    });
                }
                // With 45 matching stickers, 30 show first; one tap raises the limit to 60 and
                // re-renders the same list, showing all 45 with no further button.
                if (count > ((CollectionGrid) grid).visibleLimit) {
                    TextView more = activity.button("Показать ещё", false, () -> {
                        ((CollectionGrid) grid).visibleLimit += 30;
                        renderCollection(activity, page, grid, vault, store, stickers, filterPack);
                    });
                    more.setTag("collection-dynamic");
                    page.addView(more);
                }
            });
    }

    /**
     * The new-pack form shows at once, while existing pack buttons and the button to move to the
     * general section are appended later, once the store list has been read on loader.
     */
    static void movePack(MainActivity activity, PersonalStickerStore store, JSONObject sticker) {
        final Vault vault = activity.vault;
        LinearLayout box = activity.col();
        EditText name = activity.field(box, "Название нового набора", false);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        box.addView(activity.button("Создать набор и добавить", true, () -> {
            String title = name.getText().toString().trim();
            if (title.isEmpty()) { name.setError("Введите название"); return; }
            // A new pack gets a random UUID as its id, sent to the server together with the typed
            // title.
            assignPack(activity, store, sticker, UUID.randomUUID().toString(), title);
        }));
        loader.execute(() -> { try {
            List<JSONObject> list = store.list();
            activity.runOnUiThread(() -> { if (activity.vault != vault) return;
                java.util.Set<String> packs = new HashSet<>();
                for (JSONObject item : list) {
                    String id = item.optString("pack_id");
                    if (!id.isEmpty() && packs.add(id)) box.addView(activity.button(item.optString("pack_name", "Мой набор"), false, () -> assignPack(activity, store, sticker, id, "")));
                }
                // An empty pack id takes the sticker out of any pack.
                box.addView(activity.button("Переместить в общий раздел", false, () -> assignPack(activity, store, sticker, "", "")));
            }); } catch (Exception ignored) {}
        });
        activity.sheet("Добавить в набор", box);
    }

    /**
     * The server returns the updated record, which restore writes to the local store before the
     * sheet reopens on the destination pack, or on "new" when the sticker left its pack.
     */
    static void assignPack(MainActivity activity, PersonalStickerStore store, JSONObject sticker, String packId, String packName) {
        final Vault vault = activity.vault;
        activity.task(() -> {
            JSONObject updated = MediaService.call(activity, "/stickers/collection/move-pack", new JSONObject().put("id", sticker.getString("id")).put("pack_id", packId).put("pack_name", packName), vault.token());
            store.restore(updated); activity.runOnUiThread(() -> { if (activity.vault == vault) show(activity, packId.isEmpty() ? "new" : packId); });
        });
    }

    static void renamePack(MainActivity activity, String packId, String current) {
        final Vault vault = activity.vault; LinearLayout box = activity.col();
        EditText name = activity.field(box, "Название набора", false); name.setText(current);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        ParticipantPicker.searchField(activity, name);
        box.addView(activity.button("Сохранить название", true, () -> {
            String title = name.getText().toString().trim(); if (title.isEmpty()) { name.setError("Введите название"); return; }
            // After renaming, the top-level view is reopened because pack names appear there on
            // the pack buttons.
            activity.task(() -> { MediaService.call(activity, "/stickers/collection/rename-pack", new JSONObject().put("id", packId).put("title", title), vault.token()); activity.runOnUiThread(() -> { if (activity.vault == vault) show(activity); }); });
        })); activity.sheet("Название набора", box);
    }

    /**
     * Reads the stored record by id on loader and passes it to opened on the UI thread, only if
     * the account has not changed; read errors are shown instead.
     */
    static void full(MainActivity activity, PersonalStickerStore store, JSONObject sticker, Consumer<JSONObject> opened) {
        final Vault vault = activity.vault;
        loader.execute(() -> { try { JSONObject value = store.read(sticker.getString("id"));
            activity.runOnUiThread(() -> { if (activity.vault == vault) opened.accept(value); });
        } catch (Exception e) { activity.runOnUiThread(() -> { if (activity.vault == vault) activity.error(Api.message(e)); }); } });
    }

    static void chooseRecipient(MainActivity activity, JSONObject sticker) {
        // Inside an open chat the sticker goes straight to that chat; otherwise StickerRecipient
        // asks for a target.
        if (activity.screen.equals("chat") && !activity.chat.isEmpty()) {
            send(activity, sticker, activity.chat); return;
        }
        try { StickerRecipient.show(activity, sticker); }
        catch (Exception e) { activity.error(Api.message(e)); }
    }

    static void send(MainActivity activity, JSONObject sticker, String target) {
        final Vault vault = activity.vault;
        // A sticker whose owner differs from the current nick is silently not sent.
        if (!sticker.optString("owner").equals(vault.nick())) return;
        activity.closeComposerPanels();
        Toast.makeText(activity, I18n.t("Отправляем стикер…"), Toast.LENGTH_SHORT).show();
        activity.mediaSendTask(() -> {
            // Checked again inside the task, because the account can switch between the tap and
            // the task's start.
            if (activity.vault != vault) throw new IOException(I18n.t("Аккаунт изменился"));
            // A random name keeps concurrent sends apart, and finally deletes the file even when
            // attach fails.
            File temp = new File(activity.getCacheDir(), "sticker-send-" + UUID.randomUUID() + ".webp");
            try {
                java.nio.file.Files.write(temp.toPath(), Crypto.un64(sticker.getString("image")));
                // These fields mark the message as a custom sticker; render later reads
                // sticker_author back for the image description.
                JSONObject payload = new JSONObject().put("custom_sticker", true).put("sticker_id", sticker.getString("id")).put("sticker_author", vault.nick());
                CloudMedia.attach(activity, Uri.fromFile(temp), "image/webp", sticker.optString("title", I18n.t("Стикер")),
                        target, "", payload);
                activity.runOnUiThread(() -> {
                    // Opens the target chat when the sticker was sent from outside a chat screen.
                    if (activity.vault == vault && !activity.screen.equals("chat")) activity.openChat(target);
                });
            } finally { temp.delete(); }
        });
    }

    /**
     * Sticker messages draw without a bubble: ICQ smileys take IcqText.edge for their size and
     * their own tag, while other stickers are a fixed 190dp square.
     */
    static void render(MainActivity activity, LinearLayout row, JSONObject message) {
        row.setBackgroundColor(Color.TRANSPARENT);
        StickerImageView image = new StickerImageView(activity);
        image.setContentDescription(message.optBoolean("icq_smiley") ? "Смайл ICQ" : I18n.t("Авторский стикер") + " · @" + message.optString("sticker_author"));
        int side = message.optBoolean("icq_smiley") ? IcqText.edge(activity) : activity.dp(190);
        image.setTag(message.optBoolean("icq_smiley") ? "icq-message-image" : "custom-sticker-image");
        row.addView(image, new LinearLayout.LayoutParams(side, side));
        load(activity, image, message);
    }

    /**
     * Legacy emoji are drawn at once; otherwise a message with no local file but a cloud_blob is
     * downloaded and reread from the vault to pick up its local path, then decoded off the UI
     * thread.
     */
    static void load(MainActivity activity, StickerImageView image, JSONObject message) {
        final Vault vault = activity.vault; final String id = message.optString("id");
        String emoji = IcqText.legacy(activity, message);
        if (!emoji.isEmpty()) { IcqText.image(activity, image, emoji); return; }
        loader.execute(() -> { JSONObject current = message; try {
            if (!current.has("local") && !current.optString("cloud_blob").isEmpty()) {
                CloudMedia.download(activity, vault, current); current = vault.message(id);
            }
            // current is null when the vault no longer holds the message, and nothing is drawn
            // without a local path.
            if (current == null || !current.has("local")) return;
            byte[] data = MediaFiles.bytes(activity, current.getString("local"));
            Drawable decoded = StickerImageView.decode(activity.getResources(), data);
            // The decoded drawable is only set if the account is unchanged and the view is still
            // attached to the window.
            activity.runOnUiThread(() -> { if (activity.vault == vault && image.isAttachedToWindow()) image.decoded(decoded); });
        } catch (Exception ignored) {}
    }); }

    /**
     * Holds the number of grid cells renderCollection may fill, starting at 30 and raised by 30
     * with each tap on the more button.
     */
    static final class CollectionGrid extends GridLayout { int visibleLimit = 30; CollectionGrid(Context context) { super(context); } }
}
