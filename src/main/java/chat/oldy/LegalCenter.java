/*
 * Builds the legal and safety screens: bundled policy documents, the policy-consent dialog, abuse
 * reports, the moderation queue, license texts and account deletion. Document texts come from a
 * JSON asset holding one object per language. Network calls run off the UI thread through ctx.api
 * or a LegalPolicy.Transport, and results return via runOnUiThread. Before touching the UI, those
 * callbacks check that the activity is alive and that the same vault and token are still signed
 * in. Consent state is shared through ctx.policyDialog and the vault's "accepted_policy" entry,
 * which is written under the vault's lock.
 */
package chat.oldy;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class LegalCenter {
  static final String VERSION = "2026-09-29.1";

/**
 * Only the exact language code "en" selects English; every other language gets the Russian text.
 */
static String tr(String ru,String en){return I18n.language().equals("en")?en:ru;}

/**
 * The asset maps "en" and "ru" to objects keyed by document name, and any language other than "en"
 * reads "ru". A missing key throws JSONException, which each caller catches.
 */
static JSONObject documents(MainActivity ctx) throws Exception{
 try(InputStream in=ctx.getAssets().open("legal_texts.json")){
  JSONObject all=new JSONObject(Api.read(in,60_000));
  return all.getJSONObject(I18n.language().equals("en")?"en":"ru");
 }
}

/**
 * Each string in the document's "body" array becomes a selectable paragraph followed by a 14dp
 * gap. An unknown key or unreadable asset is reported through ctx.error instead of opening the
 * dialog.
 */
static void document(MainActivity ctx,String key){
 try{
  JSONObject doc=documents(ctx).getJSONObject(key);
  LinearLayout root=ctx.col();
  ctx.pad(root,18);
  JSONArray body=doc.getJSONArray("body");
  for(int i=0;i<body.length();i++){
   TextView paragraph=ctx.label(body.getString(i),14,ctx.TEXT);
   paragraph.setTextIsSelectable(true);
   paragraph.setLineSpacing(ctx.dp(4f),1f);
   root.addView(paragraph);
   ctx.space(root,14);
  }
  ScrollView scroll=new ScrollView(ctx);
  scroll.addView(root);
  ctx.dialog().setTitle(doc.getString("title")).setView(scroll)
    .setPositiveButton(I18n.t("Закрыть"),null).show();
 }catch(Exception e){ctx.error(Api.message(e));}
}

/**
 * Capturing ctx.root makes the consent's liveness check fail once another screen replaces this
 * one. The completion callback is empty because the signup form reads the result later through
 * signupVersion.
 */
static CheckBox signup(MainActivity ctx,LinearLayout root){
 // The consent controller is kept in the checkbox tag so signupVersion can read it.
 LinearLayout self=ctx.root;LegalConsent consent=new LegalConsent(ctx,root,
 LegalPolicy.transport(ctx.api),()->!ctx.isDestroyed()&&ctx.root==self,()->{});
 consent.checkbox.setTag(consent);consent.load();
 return consent.checkbox;
}
/**
 * Returns the accepted snapshot's version, or "" when the tag holds no LegalConsent or consent is
 * not given, so callers can treat "" as no consent.
 */
static String signupVersion(CheckBox box){Object value=box.getTag();
 return value instanceof LegalConsent c&&c.accepted()?c.snapshot.version:"";}

/**
 * Adds one button per fixed key in this order. A failure stops the loop silently; for example, a
 * missing "community" entry still leaves the privacy and terms buttons in place.
 */
static void links(MainActivity ctx,LinearLayout root){
 try{
  JSONObject docs=documents(ctx);
  for(String key:new String[]{"privacy","terms","community"}){
   Button row=ctx.button(docs.getJSONObject(key).getString("title"),
     false,()->document(ctx,key));
   root.addView(row);ctx.space(root,6);
  }
 }catch(Exception e){}
}

static void show(MainActivity ctx){
 LinearLayout root=SettingsHome.page(ctx,
   tr("Правила и поддержка","Rules and support"),"legal");
 links(ctx,root);
 Button deletion=ctx.button(tr("Удаление данных: как это работает",
  "How account deletion works"),false,()->document(ctx,"delete"));
 root.addView(deletion);ctx.space(root,12);
 TextView contact=ctx.label(tr("Загружаем контакты оператора…",
  "Loading operator contact details…"),13,ctx.MUTED);
 root.addView(contact);
 ctx.task(()->{
  // Contact details are requested with an empty token, so this section loads before sign-in too.
  JSONObject info=ctx.api.call("/legal/info",null,"");
  ctx.runOnUiThread(()->{if(ctx.isDestroyed())return;
   contact.setText(info.optBoolean("configured")?
    info.optString("operator")+"\n"+info.optString("support_email")+"\n"+
     tr("Безопасность детей: ","Child safety: ")+info.optString("child_safety_email")
    :tr("Владелец пока не указал контакты поддержки. Жалобы внутри приложения доступны.",
    "The operator has not configured public support contacts yet. In-app reports are available."));
   // The whole address must have exactly one @ with no spaces, e.g. "a@b" matches but "a b@c" does
   // not; only then is the label made tappable.
   if(info.optString("support_email").matches("[^\\s@]+@[^\\s@]+"))
    contact.setOnClickListener(v->{try{
     // If no app handles mailto, startActivity throws and the address is shown through ctx.error
     // so it can still be copied.
     ctx.startActivity(new Intent(
      android.content.Intent.ACTION_SENDTO,
      Uri.fromParts("mailto",info.optString("support_email"),null)));
    }catch(Exception e){ctx.error(info.optString("support_email"));}});
  });
 });
 root.addView(ctx.button(tr("Лицензии компонентов",
   "Open-source licenses"),false,()->licenses(ctx)));
 // Report lists and re-acceptance need a token, so guests see only the documents, contacts and
 // licenses.
 if(!ctx.vault.token().isEmpty()){
  ctx.space(root,16);
  root.addView(ctx.button(tr("Мои жалобы","My reports"),false,()->reports(ctx,false)));
  if(ctx.vault.moderator()){ctx.space(root,8);
   root.addView(ctx.button(tr("Очередь модерации","Moderation inbox"),true,()->reports(ctx,true)));}
  ctx.space(root,8);
  root.addView(ctx.button(tr("Принять актуальные правила","Accept current rules"),false,
    ()->ask(ctx)));
 }
}

static void check(MainActivity ctx){check(ctx,LegalPolicy.transport(ctx.api));}
/** Stores the accepted policy version reported by the server and asks for
 * consent when the server says it is needed. Failures are ignored. */
static void check(MainActivity ctx,LegalPolicy.Transport policyApi){
 // The token is captured before the request so that the later UI check can skip the dialog if the
 // user logged out or switched accounts meanwhile.
 var vault=ctx.vault;String token=vault.token();if(token.isEmpty())return;
 ctx.work.execute(()->{try{
  JSONObject status=policyApi.call("/legal/status",null,token);
  boolean need=LegalPolicy.needsConsent(status);
  synchronized(vault){
   // The server's accepted version is stored whether or not consent is needed. The vault is locked
   // because the accept path in ask writes the same key from another worker.
   vault.data.put("accepted_policy",status.optString("accepted_version"));
   vault.save();
  }
  ctx.runOnUiThread(()->{
   if(ctx.vault==vault&&vault.token().equals(token)&&
     !ctx.isFinishing()&&!ctx.isDestroyed()&&need)ask(ctx,policyApi);
  });
 }catch(Exception ignored){}});
}

static void ask(MainActivity ctx){ask(ctx,LegalPolicy.transport(ctx.api));}
static AlertDialog ask(MainActivity ctx,LegalPolicy.Transport policyApi){
 // Returns null without showing anything when the activity is ending, nobody is signed in, or a
 // consent dialog is already open.
 if(ctx.isFinishing()||ctx.isDestroyed())return null;
 String token=ctx.vault.token();if(token.isEmpty())return null;
 // This flag keeps a second check or a button tap from stacking dialogs; the dismiss listener
 // clears it.
 if(ctx.policyDialog)return null;ctx.policyDialog=true;
 var self=ctx.vault;LinearLayout root=ctx.col();ctx.pad(root,16);
 ScrollView scroll=new ScrollView(ctx);scroll.addView(root);
 // One-element arrays let the lambdas below reach the dialog and the consent before either
 // variable is assigned.
 AlertDialog[] holder=new AlertDialog[1];
 holder[0]=ctx.dialog().setTitle(tr("Правила Oldi Chat","Oldi Chat rules")).setView(scroll)
  .setNegativeButton(tr("Позже","Later"),null)
  .setPositiveButton(tr("Принять","Accept"),null).create();
 LegalConsent[] consentHolder=new LegalConsent[1];
 var consent=new LegalConsent(ctx,root,policyApi,
   ()->holder[0].isShowing()&&!ctx.isDestroyed()&&ctx.vault==self&&self.token().equals(token),
   ()->{Button positive=holder[0].getButton(AlertDialog.BUTTON_POSITIVE);
    // The null check covers a callback that may arrive before consentHolder is filled at the next
    // assignment.
    if(positive!=null)positive.setEnabled(consentHolder[0]!=null&&consentHolder[0].accepted());});
 consentHolder[0]=consent;
 // Every close path, whether Later, Accept or back, bumps the consent generation, releases the
 // single-dialog flag and reschedules notifications.
 holder[0].setOnDismissListener(d->{consent.generation++;ctx.policyDialog=false;NotificationSetup.schedule(ctx);});
 // Replacing the positive button's click listener after show keeps AlertDialog from dismissing on
 // tap, so the dialog stays open while the request runs. The button starts disabled until the
 // consent callback enables it.
 holder[0].setOnShowListener(d->{Button accept=holder[0].getButton(AlertDialog.BUTTON_POSITIVE);
  accept.setEnabled(false);accept.setOnClickListener(v->{
   if(!consent.accepted()||ctx.vault!=self||!self.token().equals(token))return;
   // The snapshot is taken on the UI thread so the version sent and stored is the one the user
   // actually read.
   var snapshot=consent.snapshot;
   consent.busy(true);
   ctx.work.execute(()->{try{
    // Account identity is checked again on the worker because a logout can happen between the tap
    // and this task starting.
    if(ctx.vault!=self||!self.token().equals(token))return;
    LegalPolicy.accept(policyApi,snapshot,token,true);
    synchronized(self){self.data.put("accepted_policy",snapshot.version);self.save();}
    ctx.runOnUiThread(()->{if(holder[0].isShowing())holder[0].dismiss();});
   }catch(Exception e){ctx.runOnUiThread(()->{if(!holder[0].isShowing()||ctx.vault!=self)return;
    // HTTP 400 means the server rejected this snapshot, so a fresh one is loaded and the button
    // state is rebuilt from it.
    if(e instanceof Api.Failure f&&f.status==HttpURLConnection.HTTP_BAD_REQUEST){
     // A rejected snapshot is reloaded instead of shown as an error.
     consent.load();return;}
    consent.status.setText(Api.message(e));consent.busy(false);
   });}});});
  // Loading starts only once the dialog is shown, because the callback needs the positive button
  // to exist.
  consent.load();
 });
 holder[0].show();return holder[0];
}

static void report(MainActivity ctx,String target,JSONObject message){
 LinearLayout root=ctx.col();ctx.pad(root,16);
 // codes and labels are parallel arrays, and the spinner position indexes codes; reordering either
 // one changes which reason is sent.
 String[] codes={"spam","harassment","violence","sexual_content","child_safety",
  "impersonation","copyright","other"};
 String[] labels;boolean english=I18n.language().equals("en");
 if(english)labels=new String[]{"Spam","Harassment","Violence","Sexual content",
  "Child safety","Impersonation","Copyright","Other"};
 else labels=new String[]{"Спам","Травля","Насилие","Сексуальный контент",
  "Безопасность детей","Выдаёт себя за другого","Авторские права","Другое"};
 Spinner reason=new Spinner(ctx);
 reason.setAdapter(new ArrayAdapter<>(ctx,android.R.layout.simple_spinner_dropdown_item,labels));
 root.addView(reason);
 // A null message means the report is about the user alone, so the text, mid and room are all sent
 // as empty.
 String full=message==null?"":message.optString("text");
 // Only the first 4,000 characters are shown and sent; a 5,000-character message loses its last
 // 1,000.
 String excerpt=full.length()>4_000?full.substring(0,4_000):full;
 TextView preview=ctx.label("@"+target+(excerpt.isEmpty()?"":"\n"+excerpt),14,ctx.TEXT);
 preview.setTextIsSelectable(true);root.addView(preview);
 EditText detail=ctx.field(root,tr("Пояснение (необязательно)","Explanation (optional)"),false);
 detail.setSingleLine(false);detail.setMaxLines(4);detail.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2_000)});
 CheckBox consent=new CheckBox(ctx);consent.setText(tr(
  "Передать модератору мой @ник, этого автора, причину и показанный фрагмент с пояснением",
  "Share my handle, this author, reason and the displayed excerpt/explanation with the moderator"));
 consent.setTextColor(ctx.TEXT);root.addView(consent);
 ctx.paragraph(root,tr("Полная переписка и медиа не прикладываются. Для опасного материала укажите сообщение, не пересылая его.",
  "The full chat and media are not attached. Identify harmful material without re-sharing it."));
 ScrollView scroll=new ScrollView(ctx);scroll.addView(root);
 AlertDialog dialog=ctx.dialog().setTitle(tr("Пожаловаться","Report")).setView(scroll)
  .setNegativeButton(I18n.t("Отмена"),null)
  .setPositiveButton(tr("Отправить жалобу","Send report"),null).create();
 dialog.setOnShowListener(v->{
  Button send=dialog.getButton(AlertDialog.BUTTON_POSITIVE);send.setEnabled(false);
  // Send is enabled only while the sharing checkbox is ticked, which is why share_consent is
  // always sent as true.
  consent.setOnCheckedChangeListener((b,checked)->send.setEnabled(checked));
  send.setOnClickListener(click->{
   int position=reason.getSelectedItemPosition();String note=detail.getText().toString();
   send.setEnabled(false);
   ctx.task(()->{try{
    String peer=message==null?"":message.optString("peer");
    JSONObject body=new JSONObject().put("target",target)
     .put("mid",message==null?"":message.optString("id"))
     .put("room",Conversation.community(peer)?Conversation.room(peer):"")
     .put("reason",codes[position]).put("excerpt",excerpt).put("detail",note)
     .put("share_consent",true);
    ctx.api.call("/reports",body,ctx.vault.token());
    ctx.runOnUiThread(()->{dialog.dismiss();Toast.makeText(ctx,
     tr("Жалоба отправлена модератору","Report sent to the moderator"),Toast.LENGTH_LONG).show();});
   }finally{ctx.runOnUiThread(()->send.setEnabled(true));}});
  });});dialog.show();
}

static void reports(MainActivity ctx,boolean moderation){
 LinearLayout root=SettingsHome.page(ctx,
   moderation?tr("Модерация","Moderation"):tr("Мои жалобы","My reports"),"legal");
 TextView loading=ctx.label(tr("Загружаем…","Loading…"),14,ctx.MUTED);root.addView(loading);
 // The same list view serves both cases. Only the endpoint differs, and both responses are read
 // from a "reports" array.
 ctx.task(()->{JSONArray rows=ctx.api.call(moderation?"/moderation/reports":"/reports/mine",
  null,ctx.vault.token()).getJSONArray("reports");
  ctx.runOnUiThread(()->{loading.setText(rows.length()==0?
   tr("Жалоб пока нет","No reports yet"):tr("Обращений: ","Reports: ")+rows.length());
   for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);
    String text=row.optString("reason")+" · "+row.optString("status");
    root.addView(ctx.button(text,false,()->{if(moderation)review(ctx,row);
     else ctx.error(row.optString("resolution",text));}));
    ctx.space(root,8);} });});
}

static void review(MainActivity ctx,JSONObject row){
 LinearLayout root=ctx.col();ctx.pad(root,16);
 TextView info=ctx.label(tr("Автор: @","Author: @")+row.optString("target")+"\n"+
  row.optString("reason")+"\n\n"+row.optString("excerpt")+"\n"+row.optString("detail"),14,ctx.TEXT);
 info.setTextIsSelectable(true);root.addView(info);
 ctx.paragraph(root,tr("Фрагмент предоставлен заявителем. Проверьте факты перед решением. Жалобы о безопасности детей требуют приоритетной реакции и действий по закону.",
  "The reporter supplied this excerpt. Verify facts before action. Child safety reports require priority review and action under applicable law."));
 String[] actions={"remove_message","restrict_user","restore_user","dismiss","resolve"};
 String[] labels=I18n.language().equals("en")?new String[]{"Remove message","Restrict publishing",
  "Restore publishing","Dismiss report","Mark resolved"}:new String[]{"Удалить сообщение",
  "Ограничить публикации","Вернуть публикации","Отклонить жалобу","Отметить рассмотренной"};
for(int a=0;a<actions.length;a++){String action=actions[a],label=labels[a];
  // Reports with no message id are about a user, so there is no message to remove.
  if(action.equals("remove_message")&&row.optString("mid").isEmpty())continue;
  root.addView(ctx.button(label,false,()->{EditText note=new EditText(ctx);note.setHint(tr("Причина решения","Decision reason"));
   ctx.dialog().setTitle(label+"?").setView(note).setNegativeButton(I18n.t("Отмена"),null)
    .setPositiveButton(tr("Подтвердить","Confirm"),(d,i)->{String value=note.getText().toString();
     ctx.task(()->{ctx.api.call("/moderation/action",new JSONObject().put("id",row.optString("id"))
      .put("action",action).put("note",value),ctx.vault.token());ctx.runOnUiThread(()->reports(ctx,true));});}).show();}));
  ctx.space(root,6);}
 ctx.sheet(tr("Рассмотреть жалобу","Review report"),root);
}

static void licenses(MainActivity ctx){
 try{LinearLayout root=ctx.col();ctx.pad(root,16);String[] names=ctx.getAssets().list("third-party");
  // A null listing shows an empty dialog. Files that fail to open or read are skipped, and the
  // rest are still listed.
  if(names!=null)for(String name:names)try(InputStream in=ctx.getAssets().open("third-party/"+name)){
   TextView text=ctx.label(name+"\n\n"+Api.read(in,80_000),12,ctx.TEXT);
   text.setTextIsSelectable(true);root.addView(text);ctx.space(root,20);}catch(IOException ignored){}
  ScrollView scroll=new ScrollView(ctx);scroll.addView(root);
  ctx.dialog().setTitle(tr("Открытые лицензии","Open-source licenses")).setView(scroll)
   .setPositiveButton(I18n.t("Закрыть"),null).show();
 }catch(Exception e){ctx.error(Api.message(e));}
}

static void deleteAccount(MainActivity ctx){
 // The vault is captured once so the confirmation and the local erase act on the same account even
 // if ctx.vault changes.
 var self=ctx.vault;LinearLayout root=ctx.col();ctx.pad(root,16);
 ctx.paragraph(root,tr("Будут удалены аккаунт, почта, профиль, серверная история и созданные тобой каналы и группы. Собеседники сохранят свои аккаунты. Копии у получателей могут остаться. Действие необратимо.",
  "This permanently deletes your account, email, profile, server history and communities you created. Other people's accounts remain; recipient copies may remain."));
 root.addView(ctx.button(tr("Подробнее об удалении","Deletion details"),false,()->document(ctx,"delete")));
 EditText nick=ctx.field(root,tr("Введи ник без @","Enter your handle without @"),false);
 AlertDialog dialog=ctx.dialog().setTitle(tr("Удалить аккаунт?","Delete account?"))
  .setView(root).setNegativeButton(I18n.t("Отмена"),null)
  .setPositiveButton(tr("Удалить навсегда","Delete permanently"),null).create();
 dialog.setOnShowListener(v->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{
  // The typed handle must equal the vault's nick exactly, with no @ and matching case; otherwise
  // the dialog stays open with an error.
  if(!nick.getText().toString().equals(self.nick())){nick.setError(tr("Ник не совпадает","Handle does not match"));return;}
  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
  ctx.task(()->{try{ctx.api.call("/account/delete",new JSONObject().put("confirm",self.nick()),self.token());
   // Local data is erased only after the server call returns without throwing.
   ctx.runOnUiThread(()->{dialog.dismiss();eraseLocal(ctx,self);});}
  finally{ctx.runOnUiThread(()->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true));}});
 }));dialog.show();
}
/**
 * Ongoing work is stopped first: speech notes, calls, video work and both services. Then the vault
 * is erased and a guest vault is shared by the activity and ChatService.shared, so neither keeps
 * using the deleted account.
 */
static void eraseLocal(MainActivity ctx,Vault self){try{
 SpeechNotes.cancel();if(LiveCall.current!=null)LiveCall.current.end(I18n.t("Звонок завершён"),true);
 if(ConferenceCall.current!=null)ConferenceCall.current.end(I18n.t("Звонок завершён"),true);
 CreatorVideo.cancel=true;
 // The running flag is cleared before stopService is called.
 if(ChatService.instance!=null)ChatService.instance.running=false;
 ctx.stopService(new Intent(ctx,ChatService.class));ctx.stopService(new Intent(ctx,LocalTunnelService.class));
 self.erase();ctx.vault=ChatService.shared=Vault.guest(ctx);ctx.mediaCache.evictAll();ctx.chat="";
 ctx.getSystemService(NotificationManager.class).cancelAll();ctx.auth(false);
 Toast.makeText(ctx,tr("Аккаунт удалён","Account deleted"),Toast.LENGTH_LONG).show();
}catch(Exception e){ctx.error(Api.message(e));}}
}
