/*
 * Serves the animated ICQ smileys shipped as a zip of webp images in the app assets. A JSON
 * catalog supplies the names. The zip is copied once into the cache directory, and entries are
 * read from it by name. The panel grid, the preview sheet and sending all load those bytes on the
 * shared executor. Results reach the main thread through the handler, which skips them when the
 * panel or screen has changed.
 */
package chat.oldy;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class IcqSmileys{
 /**
  * Two threads with a queue of 48 and discard-oldest: during fast scrolling the oldest pending
  * decodes are dropped, so recently bound cells get decoded first.
  */
 static final java.util.concurrent.ExecutorService decoder=new java.util.concurrent.ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS,new java.util.concurrent.ArrayBlockingQueue<>(48),new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
 /**
  * Every view update from decode tasks goes through this main-looper handler.
  */
 static final Handler ui=new Handler(Looper.getMainLooper());
 /**
  * Parsed catalog, null until the first successful load; access goes through the synchronized
  * method below.
  */
 static JSONObject catalog;
 /**
  * Parses at most 250000 bytes once; if reading or parsing throws, the field stays null and the
  * next call retries.
  */
 static synchronized JSONObject catalog(Context c)throws Exception{if(catalog==null)try(InputStream i=c.getAssets().open("icq/catalog.json")){catalog=new JSONObject(new String(read(i,250000),java.nio.charset.StandardCharsets.UTF_8));}return catalog;}
 /**
  * Copies in 8192-byte chunks and throws once the total would pass l. For example, with l=250000,
  * after 30 chunks (245760 bytes) another full chunk would reach 253952, so it throws; exactly l
  * bytes is allowed.
  */
 static byte[]read(InputStream i,int l)throws IOException{java.io.ByteArrayOutputStream o=new java.io.ByteArrayOutputStream();byte[]b=new byte[8192];for(int n;(n=i.read(b))!=-1;){if(o.size()+n>l)throw new IOException("ICQ size limit");o.write(b,0,n);}return o.toByteArray();}
 /**
  * Only the "auto" set is accepted. On any failure the partial copy is deleted, because the isFile
  * check alone would otherwise accept a truncated zip.
  */
 static synchronized File bundle(Context c,String set)throws Exception{if(!"auto".equals(set))throw new IOException("ICQ pack");File f=new File(c.getCacheDir(),"icq-150-v4-"+set+".zip");if(!f.isFile())try(InputStream i=c.getAssets().open("icq/"+set+".zip");FileOutputStream o=new FileOutputStream(f)){byte[]b=new byte[8192];int n,t=0;while((n=i.read(b))!=-1){t+=n;if(t>64000000)throw new IOException("ICQ size limit");o.write(b,0,n);}}catch(Exception e){f.delete();throw e;}return f;}
 /**
  * The name pattern allows no dots or slashes, so only a flat ".webp" entry can be addressed; each
  * entry is capped at 900000 bytes.
  */
 static byte[]bytes(Context c,String set,String n)throws Exception{if(!n.matches("[A-Za-z0-9_()\\-]+"))throw new IOException("ICQ name");try(java.util.zip.ZipFile z=new java.util.zip.ZipFile(bundle(c,set))){java.util.zip.ZipEntry e=z.getEntry(n+".webp");if(e==null)throw new IOException("Смайл не найден");try(InputStream i=z.getInputStream(e)){return read(i,900000);}}}
 /**
  * Name-based UUID, so the same set and name always give the same id; sets other than "auto" and
  * "hd" also get "big:" or "classic:" after the shared prefix.
  */
 static String id(String v,String n){return UUID.nameUUIDFromBytes(((v.equals("auto")?"oldi-icq-auto-v2:":v.equals("hd")?"oldi-icq-ai-v1:":"oldi-icq-original-v1:"+(v.equals("big")?"big:":"classic:"))+n).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();}
 /**
  * Column count is max(4, (width − 40dp) / 56dp). For example, 1080px at density 3 gives 960/168 =
  * 5 columns. Names are sorted after deduplication in the map. Decode failures leave the cell
  * blank.
  */
 static void fill(MainActivity a){View attached=a.emojiPanel;GridView g=new GridView(a);g.setTag("icq-animated-grid");g.setNumColumns(Math.max(4,(a.getResources().getDisplayMetrics().widthPixels-a.dp(40))/a.dp(56)));g.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);g.setVerticalSpacing(a.dp(2));g.setVerticalScrollBarEnabled(false);a.emojiPanel.addView(g,new LinearLayout.LayoutParams(-1,a.dp(184)));decoder.execute(()->{try{JSONObject p=catalog(a).getJSONObject("packs");java.util.Map<String,String>m=new java.util.LinkedHashMap<>();for(String set:new String[]{"auto"}){JSONArray arr=p.getJSONArray(set);for(int i=0;i<arr.length();i++)m.put(arr.getJSONObject(i).getString("name"),set);}java.util.List<String>names=new java.util.ArrayList<>(m.keySet());Collections.sort(names);ui.post(()->{if(a.emojiPanel!=attached||a.isDestroyed())return;g.setAdapter(new BaseAdapter(){public int getCount(){return names.size();}public Object getItem(int i){return names.get(i);}public long getItemId(int i){return i;}public View getView(int i,View v,ViewGroup parent){String n=names.get(i);String set=m.get(n);StickerImageView image=v instanceof StickerImageView?(StickerImageView)v:new StickerImageView(a);image.setLayoutParams(new AbsListView.LayoutParams(-1,a.dp(60)));image.setPadding(a.dp(6),a.dp(6),a.dp(6),a.dp(6));
  // a fresh token per bind drops decodes that finish after the view was recycled
  Object token=new Object();image.setTag(token);image.setContentDescription("Смайлы ICQ · "+n.replace('_',' '));image.decoded(null);image.setOnClickListener(x->IcqText.insert(a,n));decoder.execute(()->{try{Drawable d=StickerImageView.decode(a.getResources(),bytes(a,set,n));ui.post(()->{if(image.getTag()==token&&a.emojiPanel==attached&&a.screen.equals("chat")&&!a.isDestroyed())image.decoded(d);});}catch(Exception ignored){}});return image;}});});}catch(Exception e){ui.post(()->{if(a.emojiPanel==attached)a.error("Не удалось открыть смайлы");});}});}
 /**
  * The button dismisses whatever sheet is active before inserting the smiley text.
  */
 static void preview(MainActivity a,String set,String n){LinearLayout l=a.col();StickerImageView image=new StickerImageView(a);l.addView(image,new LinearLayout.LayoutParams(-1,a.dp(150)));l.addView(a.button("Добавить в сообщение",true,()->{if(a.activeSheet!=null)a.activeSheet.dismiss();IcqText.insert(a,n);}));a.paragraph(l,"Добавьте текст и нажмите кнопку отправки в чате.");a.sheet("Смайлы ICQ · "+n.replace('_',' '),l);decoder.execute(()->{try{Drawable d=StickerImageView.decode(a.getResources(),bytes(a,set,n));ui.post(()->image.decoded(d));}catch(Exception e){ui.post(()->a.error("Не удалось открыть смайл"));}});}
 /**
  * Vault and chat are captured up front; the task refuses to send if the account was switched or
  * erased meanwhile. The temp file is deleted even when attaching throws.
  */
 static void send(MainActivity a,String set,String n){Vault v=a.vault;String key=a.chat;if(!a.screen.equals("chat")||key.isEmpty())return;a.mediaSendTask(()->{if(v!=a.vault||v.erased)throw new IOException("Аккаунт изменился");File temp=File.createTempFile("icq-",".webp",a.getCacheDir());try{try(FileOutputStream o=new FileOutputStream(temp)){o.write(bytes(a,set,n));}JSONObject meta=new JSONObject().put("custom_sticker",true).put("icq_smiley",true).put("sticker_id",id(set,n)).put("sticker_author",v.nick());CloudMedia.attach(a,Uri.fromFile(temp),"image/webp","Смайлы ICQ · "+n.replace('_',' '),key,"",meta);}finally{temp.delete();}});}
}
