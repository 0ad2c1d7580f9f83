/*
 * Sends a JSON payload to a contact or a room as a chat message, and builds the sheet that lists
 * possible recipients. send runs on a background task. It first refreshes the pinned user records
 * for the recipient, or for every other member of a room, and only then queues the payload and
 * updates the UI. choose lists visible contacts and rooms, and each button calls send.
 */
package chat.oldy;

import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatSharing {
 static void send(MainActivity activity,String to,JSONObject data){
  send(activity,to,data,null);
 }
 static void send(MainActivity activity,String to,JSONObject data,Runnable done){
  Vault vault=activity.vault;
  activity.task(()->{
   // The vault is captured before the task and checked again before queuing, so a payload is never
   // queued into another account's vault if the account changed during the network calls.
   if(vault!=activity.vault)throw new IllegalStateException("Аккаунт изменился");
   if(Conversation.community(to)){
    JSONObject room=activity.api.call("/room/"+Conversation.room(to),null,vault.token());
    // For a room, the fetched room is stored, and each member other than the current nick is
    // fetched and pinned.
    vault.putRoom(room);
    JSONArray participants=room.getJSONArray("members");
    for(int index=0;index<participants.length();index++){
     String nick=participants.getString(index);
     if(!nick.equals(vault.nick()))vault.pin(activity.api.call("/user/"+nick,null,vault.token()));
    }
   }
   if(!Conversation.community(to))vault.pin(activity.api.call("/user/"+to,null,vault.token()));
   if(vault!=activity.vault)throw new IllegalStateException("Аккаунт изменился");
   vault.queuePayload(to,data,null);
   activity.runOnUiThread(()->{
    // Back on the UI thread the result is dropped if the account changed; the open chat is
    // re-rendered only when it is the target.
    if(activity.vault!=vault)return;
    if(activity.screen.equals("chat")&&to.equals(activity.chat))activity.renderMessages();
    Toast.makeText(activity,"Отправлено в чат",Toast.LENGTH_SHORT).show();
    if(done!=null)done.run();
   });
  });
 }
 static void choose(MainActivity activity,JSONObject data){
  try{
   LinearLayout content=activity.col();
   JSONObject accounts=activity.vault.copy(),contacts=activity.vault.personalContacts(),rooms=accounts.getJSONObject("rooms");
   int options=0;
   Iterator<String> people=contacts.keys();
   while(people.hasNext()){
    String nick=people.next();
    // Skips the current nick and blocked contacts.
    if(!nick.equals(activity.vault.nick())&&!activity.vault.isBlocked(nick)){
     options++;
     TextView button=activity.button(contacts.getJSONObject(nick).optString("name",nick)+" · @"+nick,false,()->send(activity,nick,data));
     PeerNames.bind(activity,button,nick," · @"+nick);
     content.addView(button);
     activity.space(content,6);
    }
   }
   Iterator<String> roomIds=rooms.keys();
   while(roomIds.hasNext()){
    String id=roomIds.next();
    JSONObject room=rooms.getJSONObject(id);
    // Channels are offered only when the current nick owns them; other room kinds are always
    // listed.
    if(room.optString("kind").equals("channel")&&!room.optString("owner").equals(activity.vault.nick()))continue;
    options++;
    // Room targets are addressed as "room:" followed by the room id.
    content.addView(activity.button(room.optString("title",id),false,()->send(activity,"room:"+id,data)));
    activity.space(content,6);
   }
   // When no option was added, the sheet shows a hint instead of buttons.
   if(options==0)activity.paragraph(content,"Сначала добавьте контакт или создайте чат.");
   activity.sheet("Отправить в чат",content);
  }catch(Exception error){activity.error(Api.message(error));}
 }
}
