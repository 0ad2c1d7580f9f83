/*
 * Bridge that lets a game's WebView page read and save that game's records on the server for one
 * account. The page calls identity and request. request runs one network call at a time on a
 * worker thread, and answer delivers the JSON reply to window.OldiRecordReply on the UI thread.
 * close sets closed, so pending work reports an error and late replies are dropped.
 */
package chat.oldy;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class GameRecords {
    final Activity activity;
    final WebView web;
    final String game,account;
    /**
     * Allows a single request in flight; a second call gets an immediate reply with status 409.
     */
    final AtomicBoolean busy=new AtomicBoolean();
    volatile boolean closed;

    GameRecords(Activity activity,WebView web,String game,String account){
        this.activity=activity;this.web=web;this.game=game;this.account=account;
    }
    @JavascriptInterface public long identity(){
        try{
            Vault vault=new Vault(activity);
            // Yields 0 for a different nick, a missing token or any error, otherwise the stored
            // account number.
            return account.equals(vault.nick())&&!vault.token().isEmpty()?
                    vault.data.optLong("account_number"):0;
        }catch(Exception ignored){return 0;}
    }
    @JavascriptInterface public void request(String id,String op,String body){
        // Bad input gets no reply at all. The id must be 1 to 50 letters, digits, underscores or
        // hyphens, op must be read or save, and body must be at most 2048 characters.
        if(id==null||!id.matches("[a-zA-Z0-9_-]{1,50}")||!("read".equals(op)||"save".equals(op))||
                body==null||body.length()>2048)return;
        if(!busy.compareAndSet(false,true)){
            answer(id,"{\"error\":\"Запрос ещё выполняется\",\"status\":409}");
            return;
        }
        new Thread(()->{
            JSONObject out;
            try{
                // Only skuf and lazurny reach the server. This exception is not an Api.Failure, so
                // the page receives the no-connection message with status 503.
                if(closed||(!"skuf".equals(game)&&!"lazurny".equals(game)))throw new Exception("Закрыто");
                Vault vault=new Vault(activity);
                if(!account.equals(vault.nick())||vault.token().isEmpty())
                    throw new Api.Failure(401,"Войди в аккаунт");
                String before=GameAccess.fingerprint(vault);
                // A read sends no body; a save parses body as JSON, and malformed JSON is likewise
                // reported as 503.
                JSONObject request="save".equals(op)?new JSONObject(body):null;
                out=new Api(activity).callTimed("/game-records/"+game,request,vault.token(),8000,10000);
                // Fingerprints taken before and after the call must match, so a reply obtained
                // under a since-changed account is reported as 401.
                if(!before.equals(GameAccess.fingerprint(new Vault(activity))))
                    throw new Api.Failure(401,"Аккаунт изменился");
            }catch(Exception error){
                out=new JSONObject();
                try{
                    out.put("error",error instanceof Api.Failure?error.getMessage():
                            "Нет связи. Рекорд сохранён на устройстве")
                            .put("status",error instanceof Api.Failure?((Api.Failure)error).status:503);
                }catch(Exception ignored){}
            }finally{busy.set(false);}
            answer(id,out.toString());
        },"oldi-game-records").start();
    }
    void answer(String id,String json){
        activity.runOnUiThread(()->{
            if(closed||activity.isFinishing()||activity.isDestroyed())return;
            // id is quoted as a JavaScript string, and json, always produced by
            // JSONObject.toString, is inserted as an object literal.
            web.evaluateJavascript("window.OldiRecordReply&&OldiRecordReply("+
                    JSONObject.quote(id)+","+json+")",null);
        });
    }
    void close(){closed=true;}
}
