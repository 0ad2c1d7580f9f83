/*
 * Turns a gallery share intent into a recipient picker, and queues a single local image for direct
 * transfer in a personal chat. handle collects the shared URIs and checks their count and scheme.
 * It then builds a sheet of contact buttons; each button opens that chat and runs the cloud
 * attachment of every image through the activity's media send task. direct copies one image into
 * app storage, queues it on the vault for the peer, and refreshes the open chat on the UI thread.
 * Both paths compare activity.vault with the vault they captured, so switching account mid-send
 * aborts the work.
 */
package chat.oldy;

import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

final class GalleryShare {
    static boolean handle(MainActivity activity,Intent intent){
        String action=intent.getAction();
        // Only the two send actions are claimed; from here on the method returns true even when it
        // reports an error, so the caller treats the intent as consumed.
        if(!Intent.ACTION_SEND.equals(action)&&!Intent.ACTION_SEND_MULTIPLE.equals(action))return false;
        try{
            ArrayList<Uri> items=new ArrayList<>();
            if(Intent.ACTION_SEND_MULTIPLE.equals(action)){
                ArrayList<Uri> selected=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(selected!=null)items.addAll(selected);
            }else{
                Uri selected=intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(selected!=null)items.add(selected);
            }
            // ClipData is read only when the stream extra gave nothing, so a sender that fills
            // both is not counted twice.
            if(items.isEmpty()&&intent.getClipData()!=null)
                for(int k=0;k<intent.getClipData().getItemCount();k++){
                    Uri selected=intent.getClipData().getItemAt(k).getUri();
                    if(selected!=null)items.add(selected);
                }
            // LinkedHashSet drops repeated URIs and keeps the shared order, and the 1 to 10 limit
            // applies afterwards: eleven entries with two duplicates pass as nine.
            ArrayList<Uri> unique=new ArrayList<>(new LinkedHashSet<>(items));
            if(unique.isEmpty()||unique.size()>10)
                throw new Exception("Выберите от 1 до 10 фотографий");
            // Every URI must use the content scheme because each one is later read through the
            // content resolver; one URI with another scheme fails the whole share.
            for(Uri item:unique)if(!"content".equals(item.getScheme()))
                throw new Exception("Галерея не предоставила доступ к фотографии");
            if(activity.vault.token().isEmpty()){
                activity.error("Войдите в Oldi, затем повторите отправку из галереи");
                return true;
            }
            Vault vault=activity.vault;
            LinearLayout box=activity.col();
            activity.paragraph(box,"Выберите получателя. После подключения облака фотографии сохраняются в защищённом хранилище и доступны без телефона отправителя.");
            int count=0;JSONObject contacts=vault.personalContacts();
            for(Iterator<String>keys=contacts.keys();keys.hasNext();){
                String peer=keys.next();
                // The own nick and blocked peers are neither shown nor counted, so a contact list
                // holding only these ends with the add-contact hint.
                if(peer.equals(vault.nick())||vault.isBlocked(peer))continue;
                JSONObject value=contacts.getJSONObject(peer);
                count++;
                box.addView(activity.button(value.optString("name",peer)+" · @"+peer,false,()->{
                    if(activity.activeSheet!=null)activity.activeSheet.dismiss();
                    // Clearing the action means a later handle call on this same intent returns
                    // false instead of showing the picker again.
                    intent.setAction(null);activity.openChat(peer);
                    activity.mediaSendTask(()->{
                        // vault was captured when the sheet was built; if the account changed
                        // before the task runs, nothing is attached.
                        if(vault!=activity.vault)throw new Exception("Аккаунт изменился");
                        for(Uri item:unique){
                            String type=activity.getContentResolver().getType(item);
                            // The MIME type is checked per image at send time, and the first
                            // non-image stops the loop, so images earlier in the list stay
                            // attached.
                            if(type==null||!type.startsWith("image/"))
                                throw new Exception("Выберите фотографию");
                            CloudMedia.attach(activity,item,type,"Фото",peer,"");
                        }
                    });
                }));
                activity.space(box,6);
            }
            if(count==0)activity.paragraph(box,"Сначала добавьте собеседника в контакты.");
            activity.sheet("Отправить фото · "+unique.size(),box);
            return true;
        }catch(Exception error){activity.error(Api.message(error));return true;}
    }

    static void direct(MainActivity activity,Vault vault,Uri uri,String peer,String text)throws Exception{
        if(Conversation.community(peer))
            throw new Exception("Прямая передача доступна в личной переписке");
        String type=activity.getContentResolver().getType(uri);
        if(type==null||!type.startsWith("image/"))
            throw new Exception("Выберите фотографию");
        // importFile returns the payload with a "local" file name; the file travels to
        // queuePayload as a separate argument and the payload instead carries the caption text.
        JSONObject item=MediaFiles.importFile(activity,uri,type,"Фото");
        String file=item.getString("local");
        // moved becomes true only after queuePayload accepts the file; until then the finally
        // block deletes the imported copy, so a changed account or a queue failure leaves no stray
        // file.
        boolean moved=false;
        try{
            item.remove("local");item.put("text",text);
            if(vault!=activity.vault)throw new Exception("Аккаунт изменился");
            vault.queuePayload(peer,item,file);moved=true;
            activity.runOnUiThread(()->{if(activity.vault==vault){
                if(peer.equals(activity.chat)){
                    // The compose field is cleared only while it still holds the sent caption, so
                    // text typed in the meantime is kept.
                    if(activity.compose!=null&&activity.compose.getText().toString().equals(text))activity.compose.setText("");
                    if(activity.chatScroll!=null)activity.chatScroll.following=true;activity.renderMessages();
                }
                Toast.makeText(activity,"Фото готово к прямой передаче",Toast.LENGTH_SHORT).show();
            }});
        }finally{if(!moved)MediaFiles.path(activity,file).delete();}
    }
}
