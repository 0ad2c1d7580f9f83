/*
 * Keeps a loopback proxy tunnel running while something uses it. Start commands carry a
 * credential, and prepare() refreshes and verifies the media route on a single worker thread.
 * Then, on the main thread, it opens a LocalWebProxy and reports ON through TunnelStateRepository.
 * Worker results are posted back to the main-looper handler and dropped if generation has moved
 * on; invalidate() bumps it on network changes, failures and shutdown. A one-second tick publishes
 * proxy counters and stops the service once use lapses, and static helpers reach the running
 * service through instance.
 */
package chat.oldy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.HttpAuthHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalTunnelService extends Service{
  static final String ACTION_START="chat.oldy.YOUTUBE_START";
  /**
   * Set in onCreate and cleared in onDestroy only when it still points at this service.
   */
  static volatile LocalTunnelService instance;
  final Handler ui=new Handler(Looper.getMainLooper());
  final ExecutorService worker=Executors.newSingleThreadExecutor();
  final Set<Socket> pending=ConcurrentHashMap.newKeySet();
  volatile String credential="";volatile LocalWebProxy webProxy;
  /**
   * Background jobs and proxy connections capture generation and compare it later; a mismatch
   * means the result belongs to an older route and is discarded.
   */
  volatile Network network;volatile boolean stopping,routeReady;volatile int generation;
  /**
   * These non-volatile fields are changed from handler posts, the network callback registered on
   * ui, and lifecycle methods, all on the main thread.
   */
  ConnectivityManager connectivity;boolean starting,probing,viewer=true;int failures;
  long lastUse,lastCheck;long idleGrace=3000,connectedAt,routeVersion;

  static void start(Context context){
    // Any failure getting the vault token, including a missing account, surfaces as
    // IllegalStateException("ACCOUNT_REQUIRED").
    try{context.startService(new Intent(context,LocalTunnelService.class).setAction(ACTION_START).putExtra("credential",ChatService.vault(context).token()));}
    catch(Exception e){throw new IllegalStateException("ACCOUNT_REQUIRED",e);}
  }
  static void idle(Context context){idle(context,false);}
  /**
   * viewer=false makes tick use idleGrace instead of the 45 s viewer limit. A download gets 300000
   * ms before shutdown, anything else 3000 ms.
   */
  static void idle(Context context,boolean download){LocalTunnelService service=instance;if(service!=null)service.ui.post(()->{service.viewer=false;service.idleGrace=download?300000:3000;service.lastUse=SystemClock.elapsedRealtime();});}
  static void touch(Context context){LocalTunnelService service=instance;if(service!=null)service.ui.post(()->{service.viewer=true;service.idleGrace=3000;service.lastUse=SystemClock.elapsedRealtime();});}
  /**
   * Without a running instance the stop goes through the system; otherwise shutdown runs on the
   * main thread.
   */
  static void stop(Context context){LocalTunnelService service=instance;if(service!=null)service.ui.post(service::shutdown);else context.stopService(new Intent(context,LocalTunnelService.class));}
  static void browser(Context context,boolean holding){if(holding)touch(context);else idle(context);}
  static void authenticate(String host,String realm,HttpAuthHandler handler){
    LocalTunnelService service=instance;LocalWebProxy proxy=service==null?null:service.webProxy;
    if(proxy!=null&&proxy.realm.equals(realm)&&("127.0.0.1".equals(host)||("127.0.0.1:"+proxy.port()).equals(host)))handler.proceed("oldi",proxy.password);
    else handler.cancel();
  }
  @Override public IBinder onBind(Intent intent){return null;}
  /**
   * Resets published state to OFF with no port or error, takes the current default network and
   * posts the first tick. Network callbacks are registered on ui so they share the main thread.
   */
  @Override public void onCreate(){super.onCreate();instance=this;lastUse=SystemClock.elapsedRealtime();TunnelStateRepository.init(this);TunnelStateRepository.webPort=0;TunnelStateRepository.browserPackage="";TunnelStateRepository.error="";TunnelStateRepository.set("OFF");connectivity=getSystemService(ConnectivityManager.class);if(connectivity!=null){network=connectivity.getActiveNetwork();try{connectivity.registerDefaultNetworkCallback(networkEvents,ui);}catch(Exception ignored){}}ui.post(tick);}
  @Override public int onStartCommand(Intent intent,int flags,int id){
    // A null intent or any other action shuts the service down.
    if(intent==null||!ACTION_START.equals(intent.getAction())){shutdown();return START_NOT_STICKY;}
    String value=intent.getStringExtra("credential");if(value==null||value.isEmpty()){fail("ACCOUNT_REQUIRED");return START_NOT_STICKY;}
    // Once a credential is held, a different one stops the service instead of switching accounts.
    if(!credential.isEmpty()&&!credential.equals(value)){fail("ACCOUNT_CHANGED");return START_NOT_STICKY;}
    // prepare starts only when no attempt is running, the route is not ready and the service is
    // not stopping.
    credential=value;lastUse=SystemClock.elapsedRealtime();viewer=true;if(!starting&&!routeReady&&!stopping)prepare();return START_NOT_STICKY;
  }
  final ConnectivityManager.NetworkCallback networkEvents=new ConnectivityManager.NetworkCallback(){
    @Override public void onAvailable(Network value){networkAvailable(value);}
    // Losing any network other than the current one is ignored.
    @Override public void onLost(Network value){if(value.equals(network)){network=null;invalidate();TunnelStateRepository.error="NO_NETWORK";TunnelStateRepository.set("WAITING");}}
  };
  void networkAvailable(Network value){
    // Switching networks drops every connection on the old one, resets the backoff and re-prepares
    // if a credential is held.
    if(stopping||value.equals(network))return;network=value;invalidate();failures=0;MediaService.networkChanged();if(!credential.isEmpty())prepare();
  }
  /**
   * Refuses sockets meant for a network that is no longer current. Registered sockets are closed
   * by invalidate.
   */
  void track(Socket socket,Network value) throws IOException{if(stopping||(value!=null&&!value.equals(network)))throw new IOException("NO_NETWORK");pending.add(socket);}
  void untrack(Socket socket){pending.remove(socket);}
  /**
   * Bumping generation orphans in-flight prepare and probe results. The proxy listener stays open;
   * only its clients are dropped.
   */
  void invalidate(){generation++;starting=probing=false;routeReady=false;ui.removeCallbacks(retry);for(Socket socket:pending)try{socket.close();}catch(Exception ignored){}pending.clear();if(webProxy!=null)webProxy.disconnectClients();}
  final Runnable retry=()->{if(!stopping&&!routeReady)prepare();};
  /**
   * Example: a viewer idle for 46 s is shut down, while after idle(download) the limit is 300 s
   * from the last use.
   */
  final Runnable tick=new Runnable(){@Override public void run(){if(stopping)return;LocalWebProxy proxy=webProxy;if(proxy!=null){TunnelStateRepository.webConnections=proxy.connections;TunnelStateRepository.webRx=proxy.received;TunnelStateRepository.webRejected=proxy.rejected;TunnelStateRepository.webError=proxy.lastError;}if(routeReady)TunnelStateRepository.set("ON");long timeout=viewer?45000:idleGrace;if(SystemClock.elapsedRealtime()-lastUse>timeout)shutdown();else ui.postDelayed(this,1000);}};
  void prepare(){
    // With no network it reports WAITING and retries every 3 s.
    if(stopping||starting||credential.isEmpty())return;ui.removeCallbacks(retry);Network routeNetwork=network;if(routeNetwork==null){TunnelStateRepository.error="NO_NETWORK";TunnelStateRepository.set("WAITING");ui.postDelayed(retry,3000);return;}
    starting=true;routeReady=false;lastCheck=SystemClock.elapsedRealtime();int token=++generation;Network captured=routeNetwork;TunnelStateRepository.error="";TunnelStateRepository.set("STARTING");
    worker.execute(()->{
      // The token is re-checked on the worker because an invalidate may have run while the job was
      // queued.
      if(stopping||token!=generation)return;
      try{if(!MediaService.configured(this))throw new IOException("MEDIA_NOT_CONFIGURED");
        // The proxy is created on the main thread only after refreshRoute and verifyRoute both
        // succeed, and only if the token still matches.
        MediaService.refreshRoute(this,captured);MediaService.verifyRoute(this,captured);ui.post(()->{if(stopping||token!=generation)return;try{
          if(webProxy==null)webProxy=new LocalWebProxy(this);
          starting=false;failures=0;routeVersion++;connectedAt=SystemClock.elapsedRealtime();webProxy.lastError="";TunnelStateRepository.error="";TunnelStateRepository.webError="";TunnelStateRepository.webPort=webProxy.port();TunnelStateRepository.set("ON");routeReady=true;
        }catch(Exception e){connectionFailed(token,MediaService.connectionError(e));}});
      }catch(Exception e){ui.post(()->connectionFailed(token,MediaService.connectionError(e)));}
    });
  }
  /**
   * Delay is 1000<<min(failures,5) capped at 30000, so failures 1 to 4 wait 2, 4, 8 and 16 s, and
   * five or more wait 30 s. ACCOUNT_REQUIRED and MEDIA_NOT_CONFIGURED are not retried.
   */
  void connectionFailed(int token,String code){if(stopping||token!=generation)return;starting=false;routeReady=false;failures++;TunnelStateRepository.fail(this,code);TunnelStateRepository.set("WAITING");if(!code.equals("ACCOUNT_REQUIRED")&&!code.equals("MEDIA_NOT_CONFIGURED"))ui.postDelayed(retry,Math.min(30000L,1000L<<Math.min(failures,5)));}
  void reconnect(){ui.post(()->{if(stopping)return;invalidate();failures=0;MediaService.networkChanged();prepare();});}
  void transportFailed(String code){
    ui.post(()->{
      // Allows at most one check per 5 s since lastCheck, and ignores the listed codes.
      if(stopping||starting||probing||SystemClock.elapsedRealtime()-lastCheck<5000||code.equals("DOMAIN_DENIED")||code.equals("ACCOUNT_REQUIRED")||code.equals("MEDIA_BUSY"))return;
      if(!routeReady){prepare();return;}
      // With the route up, a failure starts a verifyRoute probe on the worker. Only a failed probe
      // of the same generation rebuilds the route.
      probing=true;lastCheck=SystemClock.elapsedRealtime();int token=generation;Network captured=network;
      worker.execute(()->{boolean healthy;try{MediaService.verifyRoute(this,captured);healthy=true;}catch(Exception ignored){healthy=false;}
        boolean value=healthy;ui.post(()->{if(stopping||token!=generation)return;probing=false;if(!value){invalidate();prepare();}});
      });
    });
  }
  void relayFailed(){ui.post(()->fail("MEDIA_CONNECTION_FAILED"));}
  void fail(String code){TunnelStateRepository.fail(this,code);shutdown();}
  /**
   * stopping makes this run once. Removing all callbacks also ends the tick and any queued retry.
   */
  void shutdown(){if(stopping)return;stopping=true;invalidate();ui.removeCallbacksAndMessages(null);LocalWebProxy proxy=webProxy;webProxy=null;if(proxy!=null)proxy.close();credential="";TunnelStateRepository.webPort=0;TunnelStateRepository.set("OFF");stopSelf();}
  /**
   * shutdownNow interrupts a route job still running on the worker.
   */
  @Override public void onDestroy(){shutdown();ConnectivityManager manager=connectivity;if(manager!=null)try{manager.unregisterNetworkCallback(networkEvents);}catch(Exception ignored){}worker.shutdownNow();if(instance==this)instance=null;super.onDestroy();}
}
