/*
 * Builds and shows a profile dialog for either a person or a room, laid out as a header, action
 * tiles, status, address, bio, role-dependent actions, media tabs and, for rooms, a member list.
 * The constructor derives one `peer` key, "room:" plus the id for rooms or the nick for people.
 * Chat, notification, call and history lookups all use that key. `show` assembles the view tree
 * and hands it to `activity.sheet`, which sets `activity.activeSheet`. `close` dismisses that
 * dialog, and a ticker keeps the status line current while it is open.
 */
package chat.oldy;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileSheet{
    final MainActivity activity;
    final JSONObject data,community;
    final Vault owner;
    final boolean room;
    final String peer;
    /**
     * Example: a room with id "42" gets peer "room:42", and a person with nick "ann" gets "ann".
     * `owner` is the vault active at construction, so later actions run against that account even
     * if the activity switches vaults.
     */
    ProfileSheet(MainActivity main,JSONObject value,JSONObject parentCommunity,boolean roomSheet){activity=main;owner=main.vault;data=value;community=parentCommunity;room=roomSheet;peer=room?"room:"+data.optString("id"):data.optString("nick");}
    static void person(MainActivity activity,JSONObject data,JSONObject community){new ProfileSheet(activity,data,community,false).show();}
    static void room(MainActivity activity,JSONObject data){new ProfileSheet(activity,data,null,true).show();}
    /**
     * Dismisses whatever dialog the activity currently holds as `activeSheet`, which after `show`
     * is this sheet.
     */
    void close(){if(activity.activeSheet!=null)activity.activeSheet.dismiss();}
    void show(){
        LinearLayout root=activity.col();
        // Clipping to the outline makes the cover art follow the rounded background instead of
        // overflowing its corners.
        FrameLayout hero=new FrameLayout(activity);hero.setBackground(activity.shape(0xFF243B61,22));hero.setClipToOutline(true);
        // A profile without an avatar falls back to "preset:0".
        Art cover=new Art(activity,data.optString("avatar","preset:0"));cover.portrait=true;hero.addView(cover,new FrameLayout.LayoutParams(-1,-1));
        // A three-stop gradient over the cover, from transparent to almost opaque, keeps the white
        // title legible at the bottom of the header.
        View shade=new View(activity);shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00314468,0x88111D34,0xEE0D1627}));hero.addView(shade,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout heroText=activity.col();activity.pad(heroText,18);
        // Rooms read "title" and people read "name"; either falls back to the peer key when
        // absent. Only person titles are passed to `PeerNames.bind`.
        TextView title=activity.label(data.optString(room?"title":"name",peer),26,0xFFFFFFFF);if(!room)PeerNames.bind(activity,title,peer);title.setTypeface(null,Typeface.BOLD);title.setMaxLines(2);heroText.addView(title,new LinearLayout.LayoutParams(-1,-2));activity.space(heroText,4);
        // Rooms show a channel or group label, chosen by `kind`, plus `activity.audience(data)`;
        // people show "@" and their nick.
        String sub=room?I18n.t(data.optString("kind").equals("channel")?"Канал · ":"Группа · ")+activity.audience(data):"@"+peer;heroText.addView(activity.label(sub,13,0xFFD4E8FF),new LinearLayout.LayoutParams(-1,-2));
        hero.addView(heroText,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
        root.addView(hero,new LinearLayout.LayoutParams(-1,activity.dp(235)));activity.space(root,14);
        LinearLayout row=activity.row();
        row.addView(action("chat",I18n.t(room?"Открыть":"Чат"),()->activity.openChat(peer)),new LinearLayout.LayoutParams(0,activity.dp(78),1));
        row.addView(action("bell",I18n.t("Уведомления"),()->NotificationSheet.chat(activity,peer)),new LinearLayout.LayoutParams(0,activity.dp(78),1));
        if(!room){
            View audio=action("call",I18n.t("Аудио"),()->LiveCall.dial(activity,peer));audio.setTag("profile-audio-call");audio.setContentDescription(I18n.t("Аудиозвонок"));row.addView(audio,new LinearLayout.LayoutParams(0,activity.dp(78),1));
            // Tags and content descriptions give the two call tiles stable identifiers distinct
            // from their visible labels.
            View video=action("video",I18n.t("Видео"),()->DirectCalls.video(activity,peer));video.setTag("profile-video-call");video.setContentDescription(I18n.t("Видеозвонок"));row.addView(video,new LinearLayout.LayoutParams(0,activity.dp(78),1));
        }else row.addView(action("share",I18n.t("@адрес"),this::copy),new LinearLayout.LayoutParams(0,activity.dp(78),1));
        root.addView(row);activity.space(root,12);
        // The text is computed once here and refreshed by the ticker registered at the end of
        // `show`. Tapping it closes the sheet first, then opens notification settings.
        TextView status=activity.label(NotificationSheet.status(activity,peer),12,activity.MUTED);status.setGravity(Gravity.CENTER);status.setOnClickListener(v->{close();NotificationSheet.chat(activity,peer);});root.addView(status,new LinearLayout.LayoutParams(-1,activity.dp(28)));activity.space(root,8);
        // Rooms show their "handle" field, not their id, and `copy` puts the same "@" address on
        // the clipboard.
        TextView address=activity.button("@"+(room?data.optString("handle"):peer)+"    ⧉",false,this::copy);address.setGravity(Gravity.CENTER_VERTICAL);root.addView(address,new LinearLayout.LayoutParams(-1,activity.dp(52)));
        IdentityQr.append(activity,root,data,room);
        String bio=data.optString("bio");if(!bio.isEmpty()){activity.space(root,12);activity.paragraph(root,bio);}
        activity.space(root,12);
        if(room){
            ChannelDiscussions.entry(activity,root,data);
            activity.paragraph(root,I18n.t(data.optString("kind").equals("channel")?"Публикации владельца и отдельное обсуждение каждого поста.":"Общение и публикации участников группы."));
            activity.space(root,14);
            // Owner-only controls appear when the room's "owner" equals the current vault's nick.
            if(data.optString("owner").equals(owner.nick())){
                row(root,I18n.t("Оформление и участники"),()->activity.editRoom(data));
                row(root,I18n.t("Изменить фото"),()->activity.avatarPicker(data.optString("id")));
                JSONArray banned=data.optJSONArray("banned");
                // One unban row per banned nick; `kept` is a per-iteration local so each lambda
                // unbans its own entry.
                if(banned!=null)for(int i=0;i<banned.length();i++){String kept=banned.optString(i);row(root,I18n.t("Разблокировать @")+kept,()->activity.roomBan(data,kept,false));}
            }else row(root,I18n.t("Покинуть сообщество"),()->activity.task(()->{activity.api.call("/room/leave",new JSONObject().put("id",data.optString("id")),owner.token());owner.rooms(activity.api.call("/rooms",null,owner.token()).getJSONArray("rooms"));activity.runOnUiThread(()->{if(activity.vault==owner)activity.chats();});}));
            // Deletion is offered to the room owner or to any moderator.
            if(data.optString("owner").equals(owner.nick())||owner.moderator())row(root,I18n.t("Удалить сообщество"),()->activity.deleteRoom(data)).setTextColor(activity.light?0xFFAC3457:0xFFFF9EB1);
        }else{
            row(root,LegalCenter.tr("Пожаловаться на пользователя","Report user"),()->LegalCenter.report(activity,peer,null));
            // The label reflects the block state at build time, while the click reads `isBlocked`
            // again and toggles whatever the state is then.
            row(root,I18n.t(owner.isBlocked(peer)?"Разблокировать в ЛС":"Заблокировать в ЛС"),()->activity.setBlock(peer,!owner.isBlocked(peer))).setTextColor(activity.light?0xFFAC3457:0xFFFF9EB1);
            // The community ban is offered only when the sheet was opened from a community that
            // the current user owns.
            if(community!=null&&community.optString("owner").equals(owner.nick()))row(root,I18n.t("Заблокировать в этом сообществе"),()->activity.roomBan(community,peer,true));
        }
        activity.space(root,12);
        LinearLayout tabs=activity.row();LinearLayout mediaList=activity.col();String[]names={I18n.t("Медиа"),I18n.t("Голосовые"),I18n.t("Ссылки")};
        // `kind` captures the tab index for the listener. A click rebuilds the list for that type
        // and dims every other tab to 0.55 alpha; the first tab starts fully opaque.
        for(int i=0;i<3;i++){int kind=i;TextView tab=activity.label(names[i],12,activity.TEXT);tab.setGravity(Gravity.CENTER);tab.setTypeface(null,Typeface.BOLD);tab.setBackground(activity.shape(activity.light?0xFFE8F2FF:0xFF263D58,14));tabs.addView(tab,new LinearLayout.LayoutParams(0,activity.dp(42),1));tab.setOnClickListener(v->{media(mediaList,kind);for(int j=0;j<tabs.getChildCount();j++)tabs.getChildAt(j).setAlpha(j==kind?1:.55f);});tab.setAlpha(i==0?1:.55f);}
        root.addView(tabs);activity.space(root,10);root.addView(mediaList,new LinearLayout.LayoutParams(-1,-2));media(mediaList,0);
        // Lists each member with a tap to their person menu; the owner's row gets an extra suffix.
        if(room){activity.space(root,18);JSONArray members=data.optJSONArray("members");if(members!=null){activity.paragraph(root,I18n.t(data.optString("kind").equals("channel")?"Подписчики":"Участники")+" · "+members.length());for(int i=0;i<members.length();i++){String member=members.optString(i);row(root,"@"+member+(member.equals(data.optString("owner"))?I18n.t(" · владелец"):""),()->activity.personMenu(member));}}}
        // The dialog is read right after `activity.sheet` creates it, so the ticker is tied to
        // this sheet.
        activity.sheet(I18n.t(room?"Сообщество":"Профиль"),root);Dialog sheet=activity.activeSheet;NotificationSheet.ticker(activity,sheet,()->status.setText(NotificationSheet.status(activity,peer)));
    }
    /**
     * The clipboard gets the same "@" address that the address row displays.
     */
    void copy(){((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(I18n.t("OldЫ Chat"),"@"+(room?data.optString("handle"):peer)));Toast.makeText(activity,I18n.t("Адрес скопирован"),Toast.LENGTH_SHORT).show();}
    /**
     * Builds an icon-and-label tile; tapping closes the sheet before running the action, so any
     * new screen or sheet opens after this one is gone.
     */
    View action(String identifier,String text,Runnable click){LinearLayout tile=activity.col();tile.setGravity(Gravity.CENTER);tile.setBackground(activity.shape(activity.light?0xFFE7F1FF:0xFF263C57,18));tile.addView(new UiIcon(activity,identifier,activity.light?0xFF2163A0:0xFF99DBFF),new LinearLayout.LayoutParams(activity.dp(36),activity.dp(36)));TextView label=activity.label(text,11,activity.TEXT);label.setGravity(Gravity.CENTER);tile.addView(label,new LinearLayout.LayoutParams(-1,-2));tile.setContentDescription(text);tile.setOnClickListener(v->{close();click.run();});return tile;}
    /**
     * Returns the button so callers can recolour it, and adds 7dp of spacing after each row.
     */
    TextView row(LinearLayout parent,String text,Runnable click){TextView value=activity.button(text,false,click);value.setGravity(Gravity.CENTER_VERTICAL);parent.addView(value,new LinearLayout.LayoutParams(-1,-2));activity.space(parent,7);return value;}
    /**
     * Fills `output` from the vault's message history for this peer, newest first, capped at 30
     * matching entries.
     */
    void media(LinearLayout output,int type){
        output.removeAllViews();
        // Messages for other peers and control messages are skipped. Type 0 takes files whose mime
        // is not audio, type 1 any audio mime, and type 2 any message whose text yields a first
        // link. Example: a file with mime "audio/ogg" shows only under tab 1. Titles use the link
        // itself or a kind label with size, where any non-image, non-audio file is labelled video.
        try{JSONArray messages=owner.copy().getJSONArray("messages");int shown=0;for(int i=messages.length()-1;i>=0&&shown<30;i--){JSONObject message=messages.getJSONObject(i);if(!peer.equals(message.optString("peer"))||message.optString("kind").equals("control"))continue;boolean voice=message.optString("mime").startsWith("audio/"),file=message.optString("kind").equals("file");String link=LinkCards.first(message.optString("text"));boolean included=type==0?file&&!voice:type==1?voice:!link.isEmpty();if(!included)continue;shown++;String title=type==2?link:I18n.t(voice?"Голосовое":message.optString("mime").startsWith("image/")?"Фото":"Видео")+" · "+activity.size(message.optLong("size"));TextView tile=activity.button(title,false,()->{if(type==2)activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));else activity.openMedia(message);});tile.setGravity(Gravity.CENTER_VERTICAL);tile.setMaxLines(2);tile.setEllipsize(TextUtils.TruncateAt.END);output.addView(tile,new LinearLayout.LayoutParams(-1,-2));activity.space(output,6);}
        // With no matches, a type-specific placeholder replaces the empty list; any exception
        // while reading history shows an error paragraph instead.
        if(shown==0)activity.paragraph(output,I18n.t(type==0?"Фотографии и видео появятся здесь":type==1?"Здесь будут голосовые сообщения":"Здесь будут ссылки из переписки"));
        }catch(Exception error){activity.paragraph(output,I18n.t("Не удалось открыть историю"));}
    }
}
