package chat.oldy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;

final class YouTubeBrowserRoute {
    static boolean matches(NetworkCapabilities capabilities, LinkProperties properties, int proxyPort) {
        // A null capabilities or properties object gives no match rather than an exception.
        if (capabilities == null || properties == null) return false;
        ProxyInfo proxy = properties.getHttpProxy();
        boolean systemCaAddress = false;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if ("198.18.0.2".equals(address.getAddress().getHostAddress())) systemCaAddress = true;
        }
        // With no proxy set, the host becomes null and the port 0, so the primitive overload
        // returns false.
        return matches(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            proxy == null ? null : proxy.getHost(), proxy == null ? 0 : proxy.getPort(),
            systemCaAddress, proxyPort);
    }

    static boolean matches(boolean vpn, String proxyHost, int proxyActualPort,
                           boolean systemCaAddress, int proxyPort) {
        return vpn && systemCaAddress && proxyPort > 0 && "127.0.0.1".equals(proxyHost)
            && proxyActualPort == proxyPort;
    }

    static Network ready(Context context, int proxyPort) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        // The first match in getAllNetworks order is returned, and null means no such route is up
        // yet.
        for (Network network : cm.getAllNetworks()) {
            if (matches(cm.getNetworkCapabilities(network), cm.getLinkProperties(network), proxyPort))
                return network;
        }
        return null;
    }
}
