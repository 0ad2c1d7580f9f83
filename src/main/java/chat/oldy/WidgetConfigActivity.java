/*
 * Lets the user pick a chat, channel or news section for a home-screen widget, preview it, and
 * then either save it for an existing widget id or ask the launcher to pin a new widget. onCreate
 * checks login and binding, restores the stored config or saved state, and opens either the
 * chooser list or the detail page. The chooser hands a picked item to detail, which hands it to
 * commit. The fields section, showText, selectedChoice and requested are shared by these screens
 * and survive recreation through onSaveInstanceState. The static manage method builds the in-app
 * page that lists this account's widgets and reopens this activity for one of them.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

// Окно добавления виджета: выбор, вид записи и подтверждение на рабочем столе.
public final class WidgetConfigActivity extends Activity {
    /**
     * -1 means the intent carried no widget id, so commit takes the pin-request path; any other
     * value is an existing widget being configured.
     */
    int widgetId = -1;
    Vault owner;
    String section = "chat", selected = "";
    /**
     * Set when the launcher accepted a pin request; after recreation, detail uses it to show the
     * confirmation hint.
     */
    boolean showText = true, requested;
    JSONObject selectedChoice;
    LinearLayout root, body;

    @Override public void onCreate(Bundle state) {
        // The result is set to cancelled first so that every early finish (no login, unbound id,
        // exception) tells the host the widget was not configured.
        super.onCreate(state); setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        try {
            owner = ChatService.vault(this);
            if (owner.token().isEmpty()) {
                new AlertDialog.Builder(this).setMessage("Сначала войдите в Oldi, затем добавьте виджет.")
                        .setPositiveButton("Открыть Oldi", (_d, _i) -> {
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        })
                        .setOnCancelListener(_d -> finish())
                        .show();
                return;
            }
            // An id that OldiWidgets.bound rejects ends the activity at once, without showing any
            // screen.
            if (widgetId!=-1 && !OldiWidgets.bound(this, widgetId)) {
                finish();
                return;
            }
            JSONObject current = OldiWidgets.config(this, widgetId);
            // A stored config is reused only when it is valid and belongs to the logged-in nick.
            // The section is derived from it: kind "news" gives news, a target such as "room:abc"
            // gives room, and anything else gives chat.
            if (OldiWidgets.valid(current) && owner.nick().equals(current.optString("account"))) {
                selectedChoice = current;
                section = current.optString("kind").equals("news") ? "news" : current.optString("target").startsWith("room:") ? "room" : "chat";
                showText = current.optBoolean("preview");
            }
            // Saved instance state is applied after the stored config and overrides it, so
            // rotation keeps the tab, the toggle and the picked item.
            if (state!=null) {
                section = state.getString("section", section); showText = state.getBoolean("preview", showText);
                String choice = state.getString("choice", ""); if (!choice.isEmpty()) selectedChoice = new JSONObject(choice);
                requested = state.getBoolean("requested");
            }
            if (selectedChoice!=null) detail(selectedChoice); else chooser(section);
        } catch (Exception unused) { finish(); }
    }
    /**
     * The choice is stored as JSON text, and onCreate parses it back into selectedChoice.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putString("section", section); out.putBoolean("preview", showText); out.putBoolean("requested", requested);
        if (selectedChoice!=null) out.putString("choice", selectedChoice.toString());
    }

    /**
     * Rebuilds the whole content view and replaces root and body, so every screen starts with
     * frame before add and gap append to the new body. The header button returns from detail to
     * the chooser, or closes the activity when nothing is selected.
     */
    void frame(String title) {
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF0D1420); int base=dp(18), top=dp(12), bottom=dp(14); root.setPadding(base, top, base, bottom);
        root.setOnApplyWindowInsetsListener((view, inset) -> {
            int safeTop, safeBottom, safeLeft, safeRight;
            // On API 30 and later, system bars and the display cutout both count; older versions
            // use the system window insets. Each side gets its base padding plus the inset.
            if (Build.VERSION.SDK_INT>=30) { Insets safe=inset.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); safeTop=safe.top; safeBottom=safe.bottom; safeLeft=safe.left; safeRight=safe.right; }
            else { safeTop=inset.getSystemWindowInsetTop(); safeBottom=inset.getSystemWindowInsetBottom(); safeLeft=inset.getSystemWindowInsetLeft(); safeRight=inset.getSystemWindowInsetRight(); }
            view.setPadding(base + safeLeft, top + safeTop, base + safeRight, bottom + safeBottom); return inset;
        }); root.addView(button("‹  " + title, () -> { if (selectedChoice!=null) { selectedChoice=null; chooser(section); } else finish(); }));
        ScrollView scroll=new ScrollView(this); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(0, dp(16), 0, 0); scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area fill the space under the header.
        // requestApplyInsets makes the listener run for the newly built root.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root); root.requestApplyInsets();
    }

    void chooser(String type) {
        section=type; selectedChoice=null; frame("Виджеты Oldi"); add(text("Что показать на рабочем столе?", 22, 0xFFF0F4FB));
        LinearLayout tabs=new LinearLayout(this); String[] types={"chat","room","news"}; String[] labels={"Чаты","Каналы","Новости"};
        // Each tab rebuilds the chooser for its kind, and the active tab gets the lighter
        // background. The first two tabs get a 6dp right margin and the last gets none.
        for(int i=0;i<3;i++){ String kind=types[i]; TextView tab=button(labels[i], () -> chooser(kind)); tab.setTag("widget-tab-"+kind); tab.setGravity(Gravity.CENTER); tab.setTextSize(13); tab.setPadding(dp(5),dp(14),dp(5),dp(14)); if(section.equals(kind)) tab.setBackground(shape(0xFF3A6389)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1); p.rightMargin=dp(i<2?6:0); tabs.addView(tab,p); }
        add(tabs);
        EditText search=new EditText(this); search.setSingleLine(true); search.setTextColor(0xFFEFF4FF); search.setHintTextColor(0xFFA8B7CB); search.setHint("Найти " + (section.equals("news") ? "раздел" : section.equals("room") ? "канал или группу" : "переписку")); search.setTag("widget-search"); add(search);
        LinearLayout results=new LinearLayout(this); results.setOrientation(LinearLayout.VERTICAL); body.addView(results);
        ArrayList<JSONObject> choices=new ArrayList<>();
        try {
            // News choices come from the fixed OldiWidgets.NEWS pairs, using element 0 as the
            // target and element 1 as the title.
            if (section.equals("news")) for(String[] source:OldiWidgets.NEWS) choices.add(OldiWidgets.choice(owner.nick(), "news", source[0], source[1], true));
            else {
                // Channels are read from the vault copy's "rooms" and chats from "contacts". Room
                // targets get the "room:" prefix and the "title" field, contacts use "name", and
                // both fall back to the key. Invalid items are dropped. An exception stops the
                // loop and leaves whatever was already collected.
                JSONObject saved=owner.copy(); JSONObject values=saved.optJSONObject(section.equals("room") ? "rooms" : "contacts");
                if(values!=null)for(Iterator<String> keys=values.keys(); keys.hasNext();){ String target=keys.next(); JSONObject entry=values.optJSONObject(target); if(entry==null)continue; String key=section.equals("room") ? "room:"+target : target; JSONObject item=OldiWidgets.choice(owner.nick(), "chat", key, entry.optString(section.equals("room")?"title":"name",target), true); if(OldiWidgets.valid(item)) choices.add(item); }
            }
        } catch (Exception ignored) {}
        // Sorted by title ignoring case, so "anna" and "Boris" stay in alphabetical order.
        choices.sort(Comparator.comparing(item -> item.optString("title"), String.CASE_INSENSITIVE_ORDER));
        Runnable render=() -> {
            // Matching is a lowercase substring test on "title target", so an empty query lists
            // everything and the query "ann" matches the title "Anna".
            results.removeAllViews(); String q=search.getText().toString().trim().toLowerCase(Locale.ROOT);
            for(JSONObject item:choices){ String title=item.optString("title"), target=item.optString("target"); if(!(title+" "+target).toLowerCase(Locale.ROOT).contains(q)) continue; TextView button=button(title,() -> detail(item)); button.setTag("widget-choice-" + target); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.bottomMargin=dp(8); results.addView(button,p); }
            // When no item matches, a single hint line is shown instead; the room section gets a
            // hint about subscribing first.
            if(results.getChildCount()==0) results.addView(text(section.equals("room") ? "Нет подходящих каналов или групп. Сначала подпишитесь на канал в Oldi." : "Ничего не найдено", 14, 0xFFA8B7CB));
        };
        // Each edit of the search field re-runs the filter over the list collected once above.
        search.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int i,int c,int a){} public void onTextChanged(CharSequence s,int i,int b,int c){render.run();} public void afterTextChanged(Editable e){} });
        render.run();
    }

    void detail(JSONObject choice) {
        selectedChoice=choice; frame("Настройка виджета"); add(text(choice.optString("title"), 24, 0xFFF0F4FB));
        add(text("Аккаунт @" + owner.nick(), 13, 0xFFA8B7CB));
        boolean news=choice.optString("kind").equals("news"); LinearLayout preview=new LinearLayout(this); preview.setOrientation(LinearLayout.VERTICAL); preview.setPadding(dp(16),dp(16),dp(16),dp(16)); preview.setBackground(shape(0xFF1A273A)); preview.setTag("widget-config-preview"); add(preview);
        CheckBox toggle=new CheckBox(this); toggle.setText("Показывать текст сообщений"); toggle.setTextColor(0xFFEFF4FF); toggle.setButtonTintList(ColorStateList.valueOf(0xFFA7D5FF)); toggle.setChecked(showText); toggle.setTag("widget-preview-toggle");
        // Writes the preview flag into the choice object itself (always true for news), then
        // builds preview data from OldiWidgets.data. At most two items are shown, each with its
        // text capped at three lines.
        Runnable update=() -> { preview.removeAllViews(); try{choice.put("preview",news||toggle.isChecked());}catch(Exception ignored){} OldiWidgets.Data data=OldiWidgets.data(this,choice); preview.addView(text(data.title,17,0xFFEFF4FF)); if(data.items.isEmpty()){ TextView hint=text(news?"Здесь будут заголовки последних новостей":"Здесь будут имя отправителя и последнее сообщение",14,0xFFA8B7CB); hint.setPadding(0,dp(12),0,0); preview.addView(hint); } else for(int i=0;i<Math.min(2,data.items.size());i++){ OldiWidgets.Item m=data.items.get(i); TextView who=text(m.author+"  ·  "+OldiWidgets.time(m.time),12,0xFFA7D5FF); who.setPadding(0,dp(12),0,dp(4)); preview.addView(who); TextView body=text(m.text,15,0xFFEFF4FF); body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END); preview.addView(body); } };
        // The text toggle exists only for chats and channels. A change updates showText, so
        // onSaveInstanceState keeps it, and redraws the preview.
        if(!news){ add(toggle); add(text("Текст будет виден на рабочем столе. Снимите галочку, чтобы оставить только имя отправителя.",13,0xFFA8B7CB)); toggle.setOnCheckedChangeListener((_b,checked)->{showText=checked;update.run();}); }
        update.run(); gap(6); add(text(news?"Последние новости сверху. Обновление — в фоне и по кнопке ↻.":"Последние 12 сообщений, новые сверху. Нажмите на запись, чтобы открыть переписку.",14,0xFFA8B7CB));
        // With the "floating" extra the page offers the floating window instead of saving.
        // Otherwise the button label depends on whether a widget id is present.
        if(getIntent().getBooleanExtra("floating",false)) add(button("Открыть окно поверх приложений",()->FloatingChatService.open(this,choice)));
        else { TextView save=button(widgetId<0 ? "Добавить на рабочий стол" : "Сохранить виджет",() -> commit(choice)); save.setTag("widget-config-save"); add(save); if(requested) add(text("Подтвердите добавление в окне рабочего стола. Если окно было закрыто, нажмите кнопку ещё раз.",13,0xFFA8B7CB)); }
    }

    void commit(JSONObject choice) {
        try {
            // The vault is compared by reference. The page closes without saving when the vault
            // instance changed, the token is empty, or the choice belongs to another account.
            Vault latest=ChatService.vault(this); if(latest!=owner || latest.token().isEmpty() || !owner.nick().equals(choice.optString("account"))) { finish(); return; }
            if(widgetId<0){
                // Launchers that cannot pin widgets get manual instructions, and nothing is
                // stored.
                AppWidgetManager manager=AppWidgetManager.getInstance(this); if(!manager.isRequestPinAppWidgetSupported()){new AlertDialog.Builder(this).setMessage("На этом рабочем столе добавьте виджет вручную: удерживайте пустое место → Виджеты → Oldi.").setPositiveButton("Понятно",null).show();return;}
                SharedPreferences.Editor cleanup=OldiWidgets.prefs(this).edit();
                // Drops pending entries whose expiry time has passed. Entries that fail to parse
                // are kept.
                for(Map.Entry<String,?> old:OldiWidgets.prefs(this).getAll().entrySet())if(old.getKey().startsWith("pending-"))try{if(new JSONObject(String.valueOf(old.getValue())).optLong("expires")<System.currentTimeMillis())cleanup.remove(old.getKey());}catch(Exception ignored){}
                cleanup.apply();
                // The choice is parked under a fresh nonce with an expiry 600_000 ms (ten minutes)
                // ahead. commit writes it synchronously so the entry is on disk before the
                // launcher's callback can arrive.
                String nonce=UUID.randomUUID().toString(); OldiWidgets.prefs(this).edit().putString("pending-"+nonce,new JSONObject().put("config",choice).put("expires",System.currentTimeMillis()+600_000L).toString()).commit();
                // The nonce in the data URI makes each intent distinct under Intent.filterEquals.
                // With request code 0 and FLAG_UPDATE_CURRENT, an equal intent would reuse one
                // PendingIntent and overwrite its nonce.
                Intent action=new Intent(this,OldiWidgetProvider.class).setAction("chat.oldy.WIDGET_PINNED").setData(Uri.parse("oldi-widget://pin/"+nonce)).putExtra("nonce",nonce);
                // FLAG_MUTABLE on API 31 and later lets the launcher fill in the new widget id
                // when it fires the callback. The preview is rendered with widget id -1.
                int flags=PendingIntent.FLAG_UPDATE_CURRENT|(Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0); PendingIntent done=PendingIntent.getBroadcast(this,0,action,flags); Bundle options=new Bundle(); options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, OldiWidgets.views(this,-1,choice,OldiWidgets.data(this,choice)));
                requested=manager.requestPinAppWidget(OldiWidgets.provider(this),options,done);
                // When the request is accepted the activity closes; when it is refused the page
                // stays open and explains what to do.
                if(requested){Toast.makeText(this,"Подтвердите добавление виджета на рабочем столе",Toast.LENGTH_LONG).show();finish();}
                else new AlertDialog.Builder(this).setMessage("Рабочий стол не принял запрос. Добавьте виджет через список виджетов Android.").setPositiveButton("Понятно",null).show();
                return;
            }
            // An existing id is checked again before saving. Then the config is saved, widgets are
            // told of the change, news refresh is scheduled, and RESULT_OK carries the id back to
            // the host.
            if(!OldiWidgets.bound(this,widgetId)) return;
            OldiWidgets.save(this,widgetId,choice); OldiWidgets.changed(this); WidgetNews.schedule(this,true);
            setResult(RESULT_OK,new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,widgetId));
            finish();
        } catch(Exception e) { new AlertDialog.Builder(this).setMessage("Не удалось добавить виджет. Попробуйте через список виджетов рабочего стола.").setPositiveButton("Понятно",null).show(); }
    }

    /**
     * Rounds to whole pixels, so at density 2.625, 18dp gives 47.25, which becomes 47.
     */
    int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
    TextView text(String value,int size,int color){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(color);return view;}
    GradientDrawable shape(int color){GradientDrawable shape=new GradientDrawable();shape.setColor(color);shape.setCornerRadius(dp(18));return shape;}
    /**
     * Bold, rounded, at least 50dp tall, with a content description equal to its label.
     */
    TextView button(String value,Runnable action){TextView view=text(value,16,0xFFEFF4FF);view.setTypeface(null,android.graphics.Typeface.BOLD);view.setPadding(dp(16),dp(14),dp(16),dp(14));view.setMinHeight(dp(50));view.setBackground(shape(0xFF2B3E58));view.setOnClickListener(_v->action.run());view.setContentDescription(value);return view;}
    /**
     * Adds a 1px-wide spacer whose height is the given dp value.
     */
    void gap(int dp){View v=new View(this);body.addView(v,new LinearLayout.LayoutParams(1,dp(dp)));}
    /**
     * Every added view is full width with a 10dp gap below.
     */
    void add(View view){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.bottomMargin=dp(10);body.addView(view,p);}

    // Страница настроек виджетов внутри приложения: плавающее окно, добавление и список виджетов аккаунта.
    static void manage(MainActivity chat) {
        LinearLayout list=SettingsHome.page(chat,"Виджеты","widgets");
        chat.paragraph(list,"Вынесите переписку, канал или раздел новостей на рабочий стол. У каждого виджета свой источник. Нажатие на запись открывает её в Oldi.");
        chat.space(list,12);
        list.addView(chat.button("Плавающее окно поверх приложений", true, () -> FloatingChatService.manage(chat)));
        chat.space(list,12);
        TextView add=chat.button("Добавить виджет", true, () -> chat.startActivity(new Intent(chat,WidgetConfigActivity.class))); add.setTag("widget-add"); list.addView(add); chat.space(list,12);
        int count=0;
        // Lists only widgets whose stored account matches the current nick, with "Oldi" as the
        // fallback title. Tapping a row reopens this activity with that widget's id.
        for(int id:OldiWidgets.ids(chat)){JSONObject config=OldiWidgets.config(chat,id); if(!config.optString("account").equals(chat.vault.nick()))continue;String title=config.optString("title","Oldi"),subtitle=config.optString("kind").equals("news")?"Новости на рабочем столе":"Сообщения на рабочем столе";SettingsHome.row(chat,list,"▣",title,subtitle,chat.GREEN,()->chat.startActivity(new Intent(chat,WidgetConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id)));count++;}
        // When no widget was counted, the list shows a hint about adding one from the home screen.
        if(count==0)chat.paragraph(list,"Здесь появятся добавленные виджеты. Также можно удержать пустое место на рабочем столе → «Виджеты» → Oldi.");
        chat.space(list,10); chat.paragraph(list,"Сообщения обновляются после доставки на телефон. Новости проверяются в фоне; Android может отложить обновление для экономии батареи. В виджете есть кнопка ↻. Размер меняется на рабочем столе; чтобы убрать виджет, удерживайте его и выберите «Удалить».");
    }
}
