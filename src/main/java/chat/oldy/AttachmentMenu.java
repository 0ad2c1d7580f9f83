/*
 * Builds the attachment picker for the current chat and turns a picked entry into an action. show
 * reads the chat's room record to set the channel and creator-video flags, items builds the list
 * from them, and the list goes to ReferenceAttachments.show. tile builds a tappable card for one
 * entry; its click closes the active sheet and calls choose. choose records the current chat as
 * the media target, then opens an in-app screen or a system document picker with a request code
 * for that action.
 */
package chat.oldy;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class AttachmentMenu {
    /**
     * Video is action 3 when creatorVideo is set, otherwise action 1 unless this is a channel. For
     * example, channel=true and creatorVideo=false give five entries: sticker, file, photo, round
     * and music.
     */
    static List<Item> items(boolean channel, boolean creatorVideo) {
        List<Item> out = new ArrayList<>();
        out.add(new Item(7, "sticker", "Стикеры из вашего фото",
                "Один персонаж или целая компания"));
        out.add(new Item(10, "file", "Файл", ""));
        out.add(new Item(0, "photo", "Фото", ""));
        if (creatorVideo) {
            out.add(new Item(3, "video", "Видео", ""));
        } else if (!channel) {
            out.add(new Item(1, "video", "Видео", ""));
        }
        out.add(new Item(4, "round", "Видеокружок", ""));
        out.add(new Item(5, "music", "Аудиосообщение", ""));
        return out;
    }

    static void show(MainActivity a) {
        // Both flags start false, and any exception from the room lookup is swallowed, so a
        // failure falls back to the non-channel list with plain video action 1.
        boolean channel=false, creatorVideo=false;
        try {
            JSONObject room=a.chat.startsWith("room:") ? a.vault.room(Conversation.room(a.chat)) : null;
            channel=room!=null&&room.optString("kind").equals("channel");
            // All three must hold: the room exists, the vault-wide creator_video flag is on, and
            // the room owner equals the current nick.
            creatorVideo=room!=null&&a.vault.copy().optBoolean("creator_video")&&room.optString("owner").equals(a.vault.nick());
        } catch(Exception ignored) {}
        ReferenceAttachments.show(a, items(channel, creatorVideo));
    }

    static View tile(MainActivity a, Item item, boolean ai) {
        LinearLayout cell=a.col(); cell.setGravity(Gravity.CENTER); cell.setTag("attachment-"+item.action); a.pad(cell,8);
        // floorMod picks one of five palette colours and keeps the index in 0..4 even for a
        // negative action; action 10 maps to index 0 and action 7 to index 2. The colour is then
        // blended with GREEN.
        int accent=ThemeBackdrop.mix(a.GREEN, new int[]{-10167558,-1468179,-9313851,-16005,-4350473}[Math.floorMod(item.action,5)], 0.45f);
        // Masking with 0xffffff and OR-ing a high byte swaps in a fixed alpha: the top-left stop
        // is CARD tinted 24% toward accent at alpha 0xef, fading to plain CARD.
        GradientDrawable fill=new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{(ThemeBackdrop.mix(a.CARD,accent,0.24f)&0xffffff)|0xef000000,a.CARD});
        fill.setCornerRadius(a.dp(ai?28:24)); fill.setStroke(a.dp(1),(accent&0xffffff)|0xbb000000);
        cell.setBackground(new RippleDrawable(ColorStateList.valueOf((accent&0xffffff)|0x33000000),fill,null)); cell.setElevation(a.dp(ai?5:2));
        // The spot shadow colour setter only exists from API 28.
        if(Build.VERSION.SDK_INT>=28) cell.setOutlineSpotShadowColor(accent);
        UiIcon ic=new UiIcon(a,item.icon,a.light?ThemeBackdrop.mix(a.TEXT,accent,0.23f):accent); ic.scale=0.70f; ic.setFocusable(false);
        cell.addView(ic,new LinearLayout.LayoutParams(a.dp(ai?55:40),a.dp(ai?55:40)));
        TextView t=a.label(item.title,ai?19:12,a.TEXT); t.setTypeface(null,Typeface.BOLD); t.setGravity(Gravity.CENTER); cell.addView(t);
        // Only ai tiles get the detail line, along with the larger radius, elevation, icon and
        // title set above.
        if(ai) { TextView d=a.label(item.detail,12,a.MUTED); d.setGravity(Gravity.CENTER); cell.addView(d); }
        cell.setContentDescription(item.title); cell.setFocusable(true);
        // The open sheet is dismissed before choose, so it is closed before any picker or screen
        // opens.
        cell.setOnClickListener(v-> { if(a.activeSheet!=null)a.activeSheet.dismiss(); choose(a,item.action); });
        return cell;
    }

    static void choose(MainActivity a, int action) {
        // The target chat is set before the action branches, so every action, including the early
        // returns, sees the chat that was open when the entry was picked.
        a.mediaTarget=a.chat;
        if(action==8){PersonalStickers.create(a,false);return;}
        if(action==7){StickerHub.show(a);return;}
        if(action==6){PersonalStickers.show(a);return;}
        // The round entry launches RoundActivity with request code 35 instead of a document
        // picker.
        if(action==4){a.startActivityForResult(new Intent(a,RoundActivity.class),35);return;}
        String mime; int code;
        switch(action){case 0:mime="image/*";code=32;break;case 1:mime="video/*";code=33;break;case 3:mime="video/mp4";code=34;break;
            // Any action with no case here, such as 2 or 9, returns without starting anything.
            case 5:mime="audio/*";code=40;break;case 10:mime="*/*";code=41;break;default:return;}
        Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE);
        // Only action 3 adds the read and persistable URI grant flags to the picker intent.
        if(action==3)i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        a.startActivityForResult(i,code);
    }

    static final class Item {
        final int action; final String icon, title, detail;
        Item(int action, String icon, String title, String detail) { this.action=action; this.icon=icon; this.title=title; this.detail=detail; }
    }
}
