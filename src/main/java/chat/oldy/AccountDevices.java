/*
 * Shows a page listing the account's sessions by posting this device's name and Android version to
 * the sessions endpoint on the worker executor, then rebuilding the page on the UI thread with one
 * row per session. Tapping the current session offers logout, and tapping any other session offers
 * to revoke it and then reloads the page. A 404 shows only this device with a server-update note,
 * while other errors show a connection message; both add a retry button.
 */
package chat.oldy;

import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one-argument overload picks the back target from whether the current screen is "settings".
 */
final class AccountDevices { static void show(MainActivity a){show(a,a.screen.equals("settings"));}
/**
 * Each callback holds the vault v and skips its work if a.vault has changed or the activity is
 * destroyed, so a late reply never edits another account's page. For example, last_seen 1700000000
 * seconds is multiplied by 1000 to get milliseconds, and a value of zero or a missing value shows
 * the unknown-activity text.
 */
static void show(MainActivity a,boolean fromSettings){LinearLayout root=PersonalHub.page(a,"Устройства и сессии",fromSettings?a::settings:()->SettingsHome.own(a));TextView status=a.label("Проверяем активные сессии…",14,a.MUTED);root.addView(status);Vault v=a.vault;a.work.execute(()->{try{JSONArray items=a.api.call("/sessions",new JSONObject().put("device",Build.MANUFACTURER+" "+Build.MODEL).put("platform","Android "+Build.VERSION.RELEASE),v.token()).getJSONArray("items");a.runOnUiThread(()->{if(a.isDestroyed()||a.vault!=v)return;root.removeAllViews();for(int i=0;i<items.length();i++){JSONObject s=items.optJSONObject(i);if(s==null)continue;boolean current=s.optBoolean("current");SettingsHome.row(a,root,"▣",s.optString("device","Устройство")+(current?" · Это устройство":""),s.optLong("last_seen")>0?"Активность: "+PersonalReminders.format(s.optLong("last_seen")*1000):"Время последней активности неизвестно",-9860645,()->(current?a.dialog().setTitle("Выйти на этом устройстве?").setPositiveButton("Выйти",(d,x)->{if(a.vault==v)a.logoutAccount();}):a.dialog().setTitle("Завершить эту сессию?").setPositiveButton("Завершить",(d,x)->a.task(()->{a.api.call("/sessions/revoke",new JSONObject().put("id",s.getString("id")),v.token());a.runOnUiThread(()->{if(a.vault==v)show(a,fromSettings);});}))).setNegativeButton("Отмена",null).show());}});}catch(Exception e){a.runOnUiThread(()->{if(a.isDestroyed()||a.vault!=v)return;status.setText(e instanceof Api.Failure&&((Api.Failure)e).status==404?"Это устройство: "+Build.MANUFACTURER+" "+Build.MODEL+"\nСписок остальных сессий требует обновления сервера чата.":"Не удалось получить список сессий. Проверьте подключение.");root.addView(a.button("Повторить",false,()->show(a,fromSettings)));});}});}}
