/*
 * Runs a YouTube-only GeckoView browser whose traffic goes through a local proxy provided by
 * LocalTunnelService. onCreate builds the UI, works out the account identity and starts the
 * tunnel. While the activity is in the foreground, a one-second heartbeat calls observeRoute.
 * observeRoute waits for a ready route, opens the browser once, and later reloads a page that
 * failed during an outage. Each GeckoSession maps to a Tab record in tabs, and the field session
 * is the tab on screen. Delegates update any known tab but change activity-wide fields such as
 * current, secure, canBack and pageLoading only for the displayed session, and selectSession
 * copies a tab's saved state back into those fields.
 */
package chat.oldy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.MediaSession;
import org.mozilla.geckoview.WebRequestError;

public final class YouTubeBrowser82Activity extends Activity {
    /**
     * The runtime is static, so it outlives this activity. proxyPort holds the port that was
     * written into the runtime's config when it was created, and openBrowser refuses to open if
     * the proxy has since moved to a different port.
     */
    static GeckoRuntime runtime; static int proxyPort;
    LinearLayout root; LinearLayout toolbar; GeckoView view; TextView address; TextView status; ProgressBar progress;
    /**
     * Insertion order is kept, so the first key is the root session from openBrowser; closeTab
     * falls back to it. ui runs the heartbeat and the deferred popup selection on the main thread.
     */
    GeckoSession session; final LinkedHashMap<GeckoSession,Tab> tabs=new LinkedHashMap<>(); final Handler ui=new Handler(Looper.getMainLooper());
    /**
     * current is the URL of the displayed session. routeWaiting marks that observeRoute found no
     * route. recoveryPending and refreshRequested decide whether a failed page is reloaded once
     * the route returns.
     */
    String current="https://m.youtube.com/"; String account=""; String browserIdentity=""; boolean foreground,started,routeWaiting,full,canBack,secure,pageLoading,pageFailed,refreshRequested,recoveryPending,mediaPlaying;
    /**
     * lastStart throttles tunnel restarts. fullscreenWidth and fullscreenHeight keep the video
     * size reported by the media session until fullscreen ends.
     */
    TextView continueSignIn; GoogleSignInRecovery signIn; MediaSession playingMedia; long lastStart,fullscreenWidth,fullscreenHeight; double mediaPosition;
    final VideoFullscreen videoFullscreen = new VideoFullscreen(this);
    /**
     * Diagnostic text: the category and code of the last load error, and the flags and URI of the
     * last auth prompt.
     */
    String lastLoadError="", lastProxyPrompt="";

    /**
     * The start URL is chosen in order: the default, then the intent extra, then saved state. Each
     * one replaces the previous only if allowed() accepts it.
     */
    @Override public void onCreate(Bundle s){super.onCreate(s);I18n.init(this); getWindow().setStatusBarColor(0xFF142635); getWindow().setNavigationBarColor(0xFF142635); String u=getIntent().getStringExtra("url"); if(allowed(u))current=u; if(s!=null&&allowed(s.getString("url")))current=s.getString("url");
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF142635); setContentView(root);
        // The address text has weight 1, so it fills the width left over by the three fixed-size
        // buttons. Tapping it shows the full current URL.
        toolbar=new LinearLayout(this); toolbar.setGravity(Gravity.CENTER_VERTICAL); toolbar.addView(button("‹",this::onBackPressed)); address=new TextView(this); address.setTextColor(0xFFFFFFFF); address.setTextSize(13); address.setMaxLines(2); address.setPadding(dp(6),0,dp(6),0); address.setOnClickListener(v->new AlertDialog.Builder(this).setTitle("Адрес страницы").setMessage(current).setPositiveButton("Закрыть",null).show()); toolbar.addView(address,new LinearLayout.LayoutParams(0,dp(52),1)); toolbar.addView(button("⤢",this::rotate)); toolbar.addView(button("⋮",this::menu)); root.addView(toolbar);
        status=new TextView(this); status.setTextColor(0xFFB3D5DC); status.setTextSize(11); status.setPadding(dp(12),dp(4),dp(8),dp(4)); status.setText("Подключаем YouTube…"); root.addView(status);
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(progress,new LinearLayout.LayoutParams(-1,dp(2)));
        // Hidden at first and hidden again by setVideoFullscreen; a tap asks the sign-in helper to
        // check right away.
        continueSignIn=new TextView(this); continueSignIn.setText("Подтверждение пройдено? Продолжить"); continueSignIn.setTextColor(0xFFFFFFFF); continueSignIn.setTextSize(14); continueSignIn.setGravity(Gravity.CENTER); continueSignIn.setPadding(dp(12),dp(10),dp(12),dp(10)); continueSignIn.setBackgroundColor(0xFF31516A); continueSignIn.setVisibility(android.view.View.GONE); continueSignIn.setOnClickListener(v->{if(signIn!=null)signIn.checkNow();}); root.addView(continueSignIn);
        signIn=new GoogleSignInRecovery(this);
        // A height of 0 with weight 1 makes the GeckoView fill the space below the toolbar, status
        // line and progress bar.
        view=new GeckoView(this); root.addView(view,new LinearLayout.LayoutParams(-1,0,1)); showAddress();
        // If reading the vault or starting the tunnel throws, only the sign-in message is shown.
        // The heartbeat posted in onResume still keeps calling observeRoute.
        try{Vault v=ChatService.vault(this);account=v.nick();browserIdentity=browserIdentity(v);LocalTunnelService.start(this);waitRoute(SystemClock.elapsedRealtime()+65000);}catch(Exception e){status.setText("Сначала войдите в Oldi Chat");}}

    /** Account-scoped identity used to keep browser contexts separate per account. */
    static String browserIdentity(Vault v) throws Exception { String nick=v.nick(); long oldi=v.data.optLong("account_number"); String fp=oldi>0?String.valueOf(oldi):Crypto.b64(MessageDigest.getInstance("SHA-256").digest(Crypto.bytes(v.identity().getString("sig")))); return nick+":"+fp; }

    static boolean allowed(String raw){try{Uri u=Uri.parse(raw);return"https".equals(u.getScheme())&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&u.getHost()!=null&&YouTubeDomainRules.allowed(u.getHost());}catch(Exception e){return false;}}
    /**
     * Performs a single observeRoute check; repeated checking comes from the heartbeat.
     */
    void waitRoute(long until){observeRoute();}
    /**
     * With no service, no proxy, a route that is not ready, or the tunnel off, the browser is left
     * alone and the status text is picked from the last tunnel error. A restart happens only when
     * the service is missing or stopping, the error is not ACCOUNT_REQUIRED, and more than 4000 ms
     * have passed since the last try. With a one-second heartbeat this means at most one start
     * about every four ticks.
     */
    void observeRoute(){if(isFinishing()||isDestroyed())return;LocalTunnelService service=LocalTunnelService.instance;LocalWebProxy p=service==null?null:service.webProxy;if(p==null||!service.routeReady||!TunnelStateRepository.on()){routeWaiting=true;progress.setVisibility(View.VISIBLE);progress.setIndeterminate(true);String err=TunnelStateRepository.lastError(this);status.setText(err.equals("NO_NETWORK")?"Нет интернета. Подключение восстановится автоматически":err.equals("ACCOUNT_REQUIRED")?"Сначала войдите в Oldi Chat":((service!=null&&service.starting)||err.isEmpty())?"Подключаем YouTube…":"Повторяем подключение… Меню → Обновить");if((service==null||service.stopping)&&!err.equals("ACCOUNT_REQUIRED")&&SystemClock.elapsedRealtime()-lastStart>4000){lastStart=SystemClock.elapsedRealtime();try{LocalTunnelService.start(this);}catch(Exception e){status.setText("Не удалось подключиться. Меню → Обновить");}}return;}
        // When the route comes back after a wait, recoveryPending is set so that a page that
        // failed meanwhile can be reloaded.
        boolean preparing=routeWaiting;routeWaiting=false;if(preparing)recoveryPending=true;progress.setIndeterminate(false);
        // The first ready route only opens the browser; reload handling starts on later ticks.
        if(!started){try{openBrowser(p);}catch(Exception e){status.setText("Не удалось запустить браузер YouTube. Меню → Обновить");}return;}
        // A failed, idle page is reloaded automatically unless it is a Google login page, which
        // reloads only after the user picks Refresh. The flags are cleared first so the next tick
        // does not load it again.
        if(recoveryPending&&pageFailed&&!pageLoading&&(refreshRequested||!YouTubeBrowser.googleLogin(Uri.parse(current)))){recoveryPending=false;refreshRequested=false;pageFailed=false;session.loadUri(current);}
        // Status is refreshed only while idle, so loading and error messages stay on screen.
        if(!pageLoading&&!pageFailed)status.setText(pageStatus());}
    void openBrowser(LocalWebProxy p)throws Exception{if(started){status.setText("YouTube · соединение Oldi");return;}
        if(runtime==null){proxyPort=p.port();LocalWebProxy.browserPort=proxyPort;File cfg=new File(getFilesDir(),"youtube-browser.yaml");String yaml="prefs:\n"+"  network.proxy.type: 1\n"+"  network.proxy.http: \"127.0.0.1\"\n"+"  network.proxy.http_port: "+proxyPort+"\n"+"  network.proxy.ssl: \"127.0.0.1\"\n"+"  network.proxy.ssl_port: "+proxyPort+"\n"+"  network.proxy.no_proxies_on: \"\"\n"+"  network.proxy.failover_direct: false\n"+"  network.http.http3.enable: false\n";Files.write(cfg.toPath(),Crypto.bytes(yaml));runtime=GeckoRuntime.create(getApplicationContext(),new GeckoRuntimeSettings.Builder().configFilePath(cfg.getAbsolutePath()).remoteDebuggingEnabled(false).consoleOutput(false).build());}
        // The root session is created, attached, activated and marked started before loading, so
        // later ticks take the reload path instead of opening again.
        if(p.port()!=proxyPort)throw new IOException("Browser route changed");String start=current;session=newSession(null);session.open(runtime);view.setSession(session);session.setActive(true);session.setFocused(true);started=true;session.loadUri(start);}
    /**
     * The contextId keeps cookies and storage separate for each account identity. The Tab is
     * registered before the delegates are installed, so their callbacks always find it.
     */
    GeckoSession newSession(GeckoSession parent){GeckoSession next=new GeckoSession(new GeckoSessionSettings.Builder().contextId("youtube:"+browserIdentity).build());tabs.put(next,new Tab(parent));installDelegates(next);return next;}
    /**
     * Per-tab state that selectSession copies into the activity fields. A null parent marks the
     * root tab.
     */
    static final class Tab{final GeckoSession parent;boolean secure,back,loading;String url="https://m.youtube.com/";Tab(GeckoSession p){parent=p;}}

    /**
     * Flattens choice groups depth-first and drops separators. The order is preserved, so list
     * indexes line up with the checkbox indexes in onChoicePrompt.
     */
    static void collectChoices(GeckoSession.PromptDelegate.ChoicePrompt.Choice[] choices,List<GeckoSession.PromptDelegate.ChoicePrompt.Choice>out){for(GeckoSession.PromptDelegate.ChoicePrompt.Choice c:choices)if(c.items!=null)collectChoices(c.items,out);else if(!c.separator)out.add(c);}

    void installDelegates(GeckoSession next){
        // URLs that allowed() rejects are ignored, so current and the tab URL never take such a
        // value here.
        next.setNavigationDelegate(new GeckoSession.NavigationDelegate(){@Override public void onLocationChange(GeckoSession s,String url,java.util.List<GeckoSession.PermissionDelegate.ContentPermission> p,Boolean hasUserGesture){if(allowed(url)){Tab t=tabs.get(s);if(t!=null){t.url=url;if(s==session){current=url;showAddress();signIn.location(s,url);}}}}
            // Errors from tabs that are not shown are ignored. For the shown tab, the failure is
            // recorded so observeRoute or Refresh can reload it.
            @Override public GeckoResult<String> onLoadError(GeckoSession src,String uri,WebRequestError err){if(src!=session)return null;pageFailed=true;pageLoading=false;if(allowed(uri)){current=uri;showAddress();}lastLoadError="category="+err.category+" code="+err.code;status.setText("Страница не загрузилась. Меню → Обновить");return null;}
            @Override public void onCanGoBack(GeckoSession s,boolean can){Tab t=tabs.get(s);if(t!=null)t.back=can;if(s==session)canBack=can;}
            // Allows allowed URLs, plus about:blank only inside popup tabs, and denies everything
            // else. The notice appears only for user gestures, so scripted redirects stay silent.
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession src,LoadRequest r){boolean blankPopup="about:blank".equals(r.uri)&&tabs.containsKey(src)&&tabs.get(src).parent!=null;if(allowed(r.uri)||blankPopup)return GeckoResult.fromValue(AllowOrDeny.ALLOW);if(r.hasUserGesture)status.setText("Эта ссылка находится вне YouTube и Google");return GeckoResult.fromValue(AllowOrDeny.DENY);}
            // Returns null (no popup) when the target is neither allowed nor blank, the source is
            // unknown or on a disallowed URL, or four tabs are already open. Selection is posted
            // for later and checked again, because the popup may be closed or the activity
            // destroyed by then.
            @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession src,String uri){boolean blank=uri!=null&&(uri.isEmpty()||"about:blank".equals(uri));if((!allowed(uri)&&!blank)||!tabs.containsKey(src)||!allowed(tabs.get(src).url)||tabs.size()>=4)return null;GeckoSession popup=newSession(src);ui.post(()->{if(!isDestroyed()&&tabs.containsKey(popup))selectSession(popup);});return GeckoResult.fromValue(popup);}});
        // secure is reset on each start until onSecurityChange reports again.
        next.setProgressDelegate(new GeckoSession.ProgressDelegate(){@Override public void onPageStart(GeckoSession s,String url){Tab t=tabs.get(s);if(t!=null){t.loading=true;if(allowed(url))t.url=url;}if(s!=session)return;if(allowed(url))current=url;pageLoading=true;pageFailed=false;progress.setIndeterminate(false);status.setText("Загружаем YouTube…");secure=false;showAddress();progress.setVisibility(View.VISIBLE);}
            @Override public void onProgressChange(GeckoSession s,int value){if(s==session)progress.setProgress(value);}
            // A successful stop clears recoveryPending; a failure leaves pageFailed set for a
            // later reload.
            @Override public void onPageStop(GeckoSession s,boolean ok){Tab t=tabs.get(s);if(t!=null)t.loading=false;if(s!=session)return;pageLoading=false;pageFailed=!ok;if(ok)recoveryPending=false;progress.setVisibility(View.GONE);status.setText(ok?pageStatus():"Страница не загрузилась. Меню → Обновить");}
            @Override public void onSecurityChange(GeckoSession s,SecurityInformation i){Tab t=tabs.get(s);if(t!=null)t.secure=i.isSecure;if(s==session){secure=i.isSecure;showAddress();}}});
        // done guards the result so it completes exactly once, whether from a choice button, Done,
        // Cancel or dismissal. The one-element arrays let the lambdas share state. Single-choice
        // buttons confirm a choice id; multiple-choice mode reads checkbox i as list item i.
        next.setPromptDelegate(new GeckoSession.PromptDelegate(){@Override public GeckoResult<PromptResponse> onChoicePrompt(GeckoSession source,ChoicePrompt prompt){GeckoResult<PromptResponse> result=new GeckoResult<>();ArrayList<ChoicePrompt.Choice> list=new ArrayList<>();collectChoices(prompt.choices,list);LinearLayout box=new LinearLayout(YouTubeBrowser82Activity.this);box.setOrientation(LinearLayout.VERTICAL);boolean[] done={false};AlertDialog[] dialog={null};ArrayList<CheckBox> checks=new ArrayList<>();for(ChoicePrompt.Choice c:list){if(prompt.type==ChoicePrompt.Type.MULTIPLE){CheckBox cb=new CheckBox(YouTubeBrowser82Activity.this);cb.setText(c.label);cb.setChecked(c.selected);cb.setEnabled(!c.disabled);checks.add(cb);box.addView(cb);}else{Button b=new Button(YouTubeBrowser82Activity.this);b.setText((c.selected?"✓ ":"")+c.label);b.setEnabled(!c.disabled);box.addView(b);b.setOnClickListener(v->{if(!done[0]){done[0]=true;result.complete(prompt.confirm(c.id));dialog[0].dismiss();}});}}ScrollView sv=new ScrollView(YouTubeBrowser82Activity.this);sv.addView(box);AlertDialog.Builder b=new AlertDialog.Builder(YouTubeBrowser82Activity.this).setTitle(prompt.title!=null?prompt.title:"Настройки видео").setView(sv).setNegativeButton("Отмена",(d,w)->{});if(prompt.type==ChoicePrompt.Type.MULTIPLE)b.setPositiveButton("Готово",(d,w)->{if(done[0])return;done[0]=true;ArrayList<String> ids=new ArrayList<>();for(int i=0;i<checks.size();i++)if(checks.get(i).isChecked())ids.add(list.get(i).id);result.complete(prompt.confirm(ids.toArray(new String[0])));});dialog[0]=b.create();dialog[0].setOnDismissListener(d->{if(!done[0]){done[0]=true;result.complete(prompt.dismiss());}});dialog[0].show();return result;}
            // Credentials are given only to a proxy auth prompt while the live proxy is still on
            // the runtime's port and the URI is allowed. Host auth and every other case are
            // dismissed.
            @Override public GeckoResult<PromptResponse> onAuthPrompt(GeckoSession source,AuthPrompt prompt){LocalTunnelService service=LocalTunnelService.instance;LocalWebProxy proxy=service==null?null:service.webProxy;Uri uri=prompt.authOptions.uri==null?null:Uri.parse(prompt.authOptions.uri);boolean proxyAuth=(prompt.authOptions.flags&AuthPrompt.AuthOptions.Flags.PROXY)!=0;lastProxyPrompt=proxyAuth?prompt.authOptions.flags+" "+prompt.authOptions.uri:"Host auth declined";return proxyAuth&&proxy!=null&&proxy.port()==proxyPort&&allowed(prompt.authOptions.uri)?GeckoResult.fromValue(prompt.confirm("oldi",proxy.password)):GeckoResult.fromValue(prompt.dismiss());}
            // The prompt completes with dismiss on either OK or cancel.
            @Override public GeckoResult<PromptResponse> onAlertPrompt(GeckoSession source,AlertPrompt prompt){GeckoResult<PromptResponse> result=new GeckoResult<>();new AlertDialog.Builder(YouTubeBrowser82Activity.this).setTitle("Сообщение сайта").setMessage(prompt.message).setPositiveButton("OK",(d,w)->result.complete(prompt.dismiss())).setOnCancelListener(d->result.complete(prompt.dismiss())).show();return result;}});
        // Close requests go through closeTab, which ignores the root tab. Content fullscreen
        // passes no size, so the size stored from the media session is reused.
        next.setContentDelegate(new GeckoSession.ContentDelegate(){@Override public void onCloseRequest(GeckoSession s){closeTab(s);}@Override public void onFocusRequest(GeckoSession s){if(tabs.containsKey(s))selectSession(s);}@Override public void onFullScreen(GeckoSession s,boolean fs){if(s!=session)return;setVideoFullscreen(fs,0,0);} });
        // Media state is tracked only for the displayed session. This delegate only enters
        // fullscreen and passes the video size; leaving fullscreen comes from the content
        // delegate.
        next.setMediaSessionDelegate(new MediaSession.Delegate(){@Override public void onActivated(GeckoSession s,MediaSession ms){if(s==session)playingMedia=ms;}@Override public void onDeactivated(GeckoSession s,MediaSession ms){if(s==session){playingMedia=null;mediaPlaying=false;}}@Override public void onPlay(GeckoSession s,MediaSession ms){if(s==session)mediaPlaying=true;}@Override public void onPause(GeckoSession s,MediaSession ms){if(s==session)mediaPlaying=false;}@Override public void onFullscreen(GeckoSession s,MediaSession ms,boolean fs,MediaSession.ElementMetadata meta){if(s==session&&fs)setVideoFullscreen(true,meta==null?0:meta.width,meta==null?0:meta.height);}@Override public void onPositionState(GeckoSession s,MediaSession ms,MediaSession.PositionState state){if(s==session)mediaPosition=state.position;}});}

    void setVideoFullscreen(boolean fullscreen, long width, long height) {
        // A zero size keeps the stored one. For example, media reports 1920×1080, then content
        // calls with 0×0, and 1920×1080 is still passed to enter.
        if (width > 0 && height > 0) { fullscreenWidth = width; fullscreenHeight = height; }
        // Fullscreen hides the toolbar, status and sign-in bar. The progress bar shows only
        // outside fullscreen while a page is loading.
        full = fullscreen; toolbar.setVisibility(full ? android.view.View.GONE : android.view.View.VISIBLE); status.setVisibility(full ? android.view.View.GONE : android.view.View.VISIBLE); continueSignIn.setVisibility(android.view.View.GONE); progress.setVisibility(full || !pageLoading ? android.view.View.GONE : android.view.View.VISIBLE);
        if (full) videoFullscreen.enter(current, fullscreenWidth, fullscreenHeight); else { videoFullscreen.exit(); fullscreenWidth = 0; fullscreenHeight = 0; }
    }
    /**
     * Does nothing for the current or an unknown session. Otherwise it leaves fullscreen, pauses
     * media, deactivates and releases the old session, then restores the new tab's state and
     * clears pageFailed. The new session becomes active and focused only while the activity is in
     * the foreground.
     */
    void selectSession(GeckoSession next){if(next==session||!tabs.containsKey(next))return;if(full&&session!=null){session.exitFullScreen();setVideoFullscreen(false,0,0);}if(playingMedia!=null)playingMedia.pause();playingMedia=null;mediaPlaying=false;if(session!=null){session.setFocused(false);session.setActive(false);view.releaseSession();}session=next;Tab t=tabs.get(next);current=t.url;secure=t.secure;canBack=t.back;pageLoading=t.loading;pageFailed=false;view.setSession(next);next.setActive(foreground);next.setFocused(foreground);showAddress();status.setText(pageStatus());signIn.location(next,current);}    
    /**
     * The root tab is never closed. A tab whose parent is gone falls back to the root tab. The
     * parent is selected before removal, so session never points at a removed tab.
     */
    void closeTab(GeckoSession s){Tab t=tabs.get(s);if(t==null||t.parent==null)return;GeckoSession parent=t.parent;if(!tabs.containsKey(parent))parent=tabs.keySet().iterator().next();if(session==s)selectSession(parent);tabs.remove(s);s.close();}
    /**
     * On Google login pages, the sign-in helper's notice wins until noticeUntil; after that the
     * text depends on whether a challenge page is open.
     */
    String pageStatus(){return YouTubeBrowser.googleLogin(Uri.parse(current))?(signIn!=null&&SystemClock.elapsedRealtime()<signIn.noticeUntil?signIn.notice:GoogleSignInRecovery.challenge(current)?"Вход в Google · ожидаем подтверждения":"Вход в аккаунт Google"):"YouTube · соединение Oldi";}
    /**
     * Shows only the host, with a lock prefix when secure; the full URL goes into the content
     * description, and a parsing failure shows a fixed label.
     */
    void showAddress(){try{address.setText((secure?"🔒 ":"")+Uri.parse(current).getHost());address.setContentDescription(current);}catch(Exception e){address.setText("YouTube");}}
    /**
     * Switches between portrait and landscape and keeps that orientation requested afterwards.
     */
    void rotate(){setRequestedOrientation(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}

    void menu(){new AlertDialog.Builder(this).setItems(new String[]{"Обновить","Главная YouTube","Войти в Google","О браузере"},(d,i)->{
        // Refresh sets pageFailed and refreshRequested and starts or reconnects the tunnel. If the
        // route is already ready, the immediate observeRoute sees routeWaiting, sets
        // recoveryPending and reloads current at once, even on a Google login page.
        if(i==0){refreshRequested=true;pageFailed=true;routeWaiting=true;LocalTunnelService service=LocalTunnelService.instance;if(service==null||service.stopping)try{LocalTunnelService.start(this);}catch(Exception ignored){}else service.reconnect();observeRoute();}
        else if(i==1&&session!=null){session.loadUri("https://m.youtube.com/");}
        else if(i==2&&session!=null)session.loadUri("https://accounts.google.com/ServiceLogin?service=youtube&continue=https%3A%2F%2Fm.youtube.com%2F");
        else if(i==3){new AlertDialog.Builder(this).setTitle("Браузер YouTube в Oldi").setMessage("Движок Mozilla GeckoView 155. Адрес и защищённость страницы показаны сверху. Вход хранится в браузере на телефоне.\n\nИсходный код Gecko: https://hg.mozilla.org/releases/mozilla-release/rev/5fdfd0092780e85643e2cddc0e1b590c8b9ef860\nЛицензия: Mozilla Public License 2.0").setPositiveButton("Закрыть",null).show();}
    }).show();}

    /**
     * If the vault now yields a different identity, the activity finishes rather than keep showing
     * the other account's browser context. The heartbeat is posted again on each resume.
     */
    @Override protected void onResume(){super.onResume();foreground=true;if(session!=null){session.setActive(true);session.setFocused(true);try{if(!browserIdentity.equals(browserIdentity(ChatService.vault(this)))){finish();return;}if(!TunnelStateRepository.on()){LocalTunnelService.start(this);waitRoute(SystemClock.elapsedRealtime()+65000);}}catch(Exception e){status.setText("Не удалось восстановить соединение");}}ui.post(heartbeat);if(signIn!=null)signIn.resume();}
    /**
     * Stops the heartbeat and media, deactivates the session, and tells the tunnel it is idle,
     * passing whether a Google login page is open.
     */
    @Override protected void onPause(){foreground=false;ui.removeCallbacks(heartbeat);if(signIn!=null)signIn.pause();if(playingMedia!=null)playingMedia.pause();if(session!=null)session.setActive(false);LocalTunnelService.idle(YouTubeBrowser82Activity.this,YouTubeBrowser.googleLogin(Uri.parse(current)));
        super.onPause();}
    /**
     * Runs every 1000 ms only while in the foreground; it reports activity to the tunnel service,
     * then checks the route.
     */
    final Runnable heartbeat=new Runnable(){@Override public void run(){if(!foreground)return;LocalTunnelService.touch(YouTubeBrowser82Activity.this);observeRoute();ui.postDelayed(this,1000);}};
    /**
     * Back first leaves fullscreen, then goes back in history, then closes a popup tab, and
     * finishes only on the root tab.
     */
    @Override public void onBackPressed(){if(full&&session!=null){session.exitFullScreen();return;}if(canBack&&session!=null){session.goBack();return;}if(session!=null&&tabs.get(session)!=null&&tabs.get(session).parent!=null)closeTab(session);else finish();}
    /**
     * Restored in onCreate only if allowed() accepts it.
     */
    @Override protected void onSaveInstanceState(Bundle s){s.putString("url",current);super.onSaveInstanceState(s);}
    /**
     * Fullscreen layout is reapplied after configuration and focus changes.
     */
    @Override public void onConfigurationChanged(Configuration c){super.onConfigurationChanged(c);videoFullscreen.apply();}
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)videoFullscreen.apply();}
    /**
     * Closes every tab's session. The static runtime is kept for later instances.
     */
    @Override protected void onDestroy(){videoFullscreen.exit();ui.removeCallbacksAndMessages(null);if(signIn!=null)signIn.dispose();if(session!=null)view.releaseSession();for(GeckoSession s:tabs.keySet())s.close();tabs.clear();session=null;LocalTunnelService.idle(YouTubeBrowser82Activity.this);
        super.onDestroy();}
    TextView button(String t,Runnable r){TextView b=new TextView(this);b.setText(t);b.setTextColor(0xFFFFFFFF);b.setTextSize(24);b.setGravity(Gravity.CENTER);b.setLayoutParams(new LinearLayout.LayoutParams(dp(48),dp(52)));b.setOnClickListener(v->r.run());return b;}
    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(48) returns 96.
     */
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
