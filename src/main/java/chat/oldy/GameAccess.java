/*
 * Decides whether the signed-in account may open games beyond the public set by asking the
 * server's owner access endpoint, and caches a positive answer for seven days in the "game-access"
 * preferences. fingerprint ties that cache to nick, account number and a hash of the token, so a
 * new token or account no longer matches it. entry tries the cached answer synchronously. On a
 * miss it hides the list, shows a loading label and calls owner, which checks on a background
 * thread and posts the answer to the main looper.
 */
package chat.oldy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class GameAccess {
    static final Set<String>PUBLIC=Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "quiz","skuf","adventure","words","escape","protocol","impulse","retro","prism",
            "tennis","lazurny","svyazi")));
    interface Result{void ready(boolean allowed);}

    static boolean publicGame(String key){return PUBLIC.contains(key);}
    /**
     * Only a SHA-256 digest of the token enters the fingerprint that is stored in preferences, and
     * two tokens for the same nick give different fingerprints.
     */
    static String fingerprint(Vault vault)throws Exception{
        return vault.nick()+":"+vault.data.optLong("account_number")+":"+Crypto.b64(
                MessageDigest.getInstance("SHA-256").digest(Crypto.bytes(vault.token())));
    }
    static void owner(Context context,String nick,Result result){
        new Thread(()->{
            boolean allowed=false;
            try{
                Vault vault=new Vault(context);
                // The nick must match the stored vault and a token must exist; otherwise allowed
                // stays false without a network call.
                if(nick!=null&&nick.equals(vault.nick())&&!vault.token().isEmpty()){
                    String account=fingerprint(vault);
                    SharedPreferences prefs=context.getSharedPreferences("game-access",0);
                    boolean granted=false;
                    try{
                        try{
                            granted=new Api(context).call("/owner/access",null,vault.token())
                                    .optBoolean("allowed");
                            // A server answer always overwrites the cache: a grant stores the
                            // fingerprint and the current time, while a refusal stores an empty
                            // account and zero, which cached then rejects.
                            prefs.edit().putString("account",granted?account:"")
                                    .putLong("verified",granted?System.currentTimeMillis():0L).apply();
                        }catch(Exception unavailable){
                            // A 401 or 403 wipes the cache and denies. Any other failure falls
                            // back to the cache when it holds this fingerprint and is under
                            // 604800000 ms (seven days) old; a negative age, from a clock set
                            // back, is rejected.
                            boolean credentialFailure=unavailable instanceof Api.Failure&&(
                                    ((Api.Failure)unavailable).status==401||((Api.Failure)unavailable).status==403);
                            if(credentialFailure)prefs.edit().remove("account").remove("verified").apply();
                            long age=System.currentTimeMillis()-prefs.getLong("verified",0);
                            granted=!credentialFailure&&account.equals(prefs.getString("account",""))&&
                                    age>=0&&age<7L*24*60*60*1000;
                        }
                        // The vault is reread after the network call, so a sign-out or account
                        // switch during the request denies access; if the reread throws, granted
                        // stands as it is.
                        Vault current=new Vault(context);
                        allowed=granted&&fingerprint(current).equals(account);
                    }catch(Exception recheck){allowed=granted;}
                }
            }catch(Exception ignored){}
            boolean value=allowed;
            // Every path, including failures that leave allowed false, delivers exactly one answer
            // on the main thread.
            new Handler(Looper.getMainLooper()).post(()->result.ready(value));
        },"oldi-game-access").start();
    }
    static boolean cached(Context context,Vault vault){
        try{
            SharedPreferences stored=context.getSharedPreferences("game-access",0);
            long age=System.currentTimeMillis()-stored.getLong("verified",0);
            return !vault.token().isEmpty()&&fingerprint(vault).equals(stored.getString("account",""))&&
                    age>=0&&age<7L*24*60*60*1000;
        }catch(Exception ignored){return false;}
    }
    static void entry(MainActivity activity,LinearLayout box,Runnable open){
        String nick=activity.vault.nick();
        // A valid cache opens the games at once, with no loading label and no network call.
        if(cached(activity,activity.vault)){open.run();return;}
        ScrollView scroll=box.getParent()instanceof ScrollView?(ScrollView)box.getParent():null;
        if(scroll!=null)scroll.setVisibility(View.INVISIBLE);
        TextView loading=activity.label("Загружаем список игр…",15,activity.MUTED);
        activity.root.addView(loading);
        owner(activity,nick,allowed->{
            activity.root.removeView(loading);
            // The label is removed in every case, but the answer is applied only if the same nick
            // is still signed in and the box is still on screen.
            if(!nick.equals(activity.vault.nick())||!box.isAttachedToWindow())return;
            if(allowed)open.run();
            // The list reappears scrolled to the top whether or not access was granted.
            if(scroll!=null){scroll.setVisibility(View.VISIBLE);scroll.scrollTo(0,0);}
        });
    }
}
