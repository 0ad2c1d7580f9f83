/*
 * Finds the device's underlying non-VPN network and reports connection health as JSON. The report
 * holds tunnel counters from TunnelStateRepository, DNS lookups and HTTPS probes bound to that
 * network, and, when the local tunnel runs, a route check through MediaService. physical chooses
 * the network that network() and check() build on.
 */
package chat.oldy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NetworkDiagnostics {
    // Picks a non-VPN internet network: the active one if eligible, else the best scored (validated, then Wi-Fi over cellular)
    static Network physical(Context c){
        ConnectivityManager cm=(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active=cm.getActiveNetwork(), best=null; int score=-1;
        for(Network n:cm.getAllNetworks()){
            NetworkCapabilities nc=cm.getNetworkCapabilities(n);
            if(nc==null||!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)||!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))continue;
            // An eligible active network wins at once and skips the scoring.
            if(n.equals(active))return n;
            int s=(nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)?4:0)+
                    (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?2:nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?1:0);
            // Scores run from 0 to 6, so validated Wi-Fi scores 6 and unvalidated cellular scores
            // 1; a tie keeps the earlier network, and null comes back when none qualify.
            if(s>score){score=s;best=n;}
        }
        return best;
    }
    static boolean otherVpn(Context c){
        // When the app's own tunnel is running, it counts as no other VPN, so false is returned
        // without looking.
        if(TunnelStateRepository.on())return false; ConnectivityManager cm=(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        for(Network n:cm.getAllNetworks()){NetworkCapabilities nc=cm.getNetworkCapabilities(n);if(nc!=null&&nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))return true;}
        return false;
    }

    static String network(Context c){Network n=physical(c);if(n==null)return I18n.t("Нет сети");NetworkCapabilities nc=((ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCapabilities(n);if(nc!=null&&nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return"Wi-Fi";if(nc!=null&&nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))return"Mobile";return I18n.t("Другая сеть");}
    /**
     * A failure partway keeps the keys already written and adds error DIAGNOSTIC_FAILED.
     */
    static JSONObject check(Context c){JSONObject j=new JSONObject();try{j.put("local_tunnel",TunnelStateRepository.on()?"ON":"OFF").put("network",network(c)).put("mode",TunnelStateRepository.mode(c)).put("last_error",TunnelStateRepository.lastError(c)).put("webview_route",TunnelStateRepository.webPort>0&&TunnelStateRepository.on()?"local CONNECT":"OFF").put("webview_connections",TunnelStateRepository.webConnections).put("webview_received",TunnelStateRepository.webRx).put("webview_rejected",TunnelStateRepository.webRejected).put("webview_error",TunnelStateRepository.webError);
        // Without a physical network the result stops at dns OFFLINE with no probes. Otherwise
        // each host resolves through that network, and dns is OK only if both resolve, or PARTIAL
        // if either fails.
        Network n=physical(c);if(n==null){j.put("dns","OFFLINE");return j;}boolean dns=true;for(String h:new String[]{"www.youtube.com","googlevideo.com"}){boolean ok;try{ok=n.getAllByName(h).length>0;}catch(Exception e){ok=false;}j.put(h+"_dns",ok?"OK":"FAILED");dns&=ok;}j.put("dns",dns?"OK":"PARTIAL");
       j.put("youtube_https",probe(n,"https://www.youtube.com/")).put("googlevideo_https",probe(n,"https://googlevideo.com/"));
        j.put("tun_tx_bytes",TunnelStateRepository.txBytes).put("tun_rx_bytes",TunnelStateRepository.rxBytes);
        // This is only checked while the tunnel is on and its service instance exists; any
        // exception is reported as UNREACHABLE.
        if(TunnelStateRepository.on()&&LocalTunnelService.instance!=null){try{MediaService.verifyRoute(LocalTunnelService.instance,null);j.put("youtube_via_local","TLS OK through authenticated media relay");}catch(Exception e){j.put("youtube_via_local","UNREACHABLE");}}
        j.put("scope","YouTube through separate Aeza media service; other traffic direct");
    } catch(Exception e){try{j.put("error","DIAGNOSTIC_FAILED");}catch(Exception ignored){}}return j;}
    /**
     * Sends HEAD without following redirects, with 5 s timeouts. Any response code, redirects
     * included, counts as reachable, and a null network falls back to the default route.
     */
    static String probe(Network n,String url){HttpsURLConnection c=null;try{c=(HttpsURLConnection)(n==null?new URL(url).openConnection():n.openConnection(new URL(url)));c.setRequestMethod("HEAD");c.setConnectTimeout(5000);c.setReadTimeout(5000);c.setInstanceFollowRedirects(false);return"TLS OK · HTTP "+c.getResponseCode();}catch(Exception e){return"UNREACHABLE";}finally{if(c!=null)c.disconnect();}}
}
