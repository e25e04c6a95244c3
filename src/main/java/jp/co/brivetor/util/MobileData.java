/*
 * Walks every network the connectivity manager knows, not only the default one, looking for a
 * cellular transport.
 */
package jp.co.brivetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells whether mobile (cellular) data is connected.
 */
public class MobileData {
    private final ConnectivityManager cm;

    public MobileData(Context context) {
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isConnected() {
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // A phone on Wi-Fi with cellular also up still counts as connected; a null caps, for a
            // network that has gone, is skipped.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true;
        }
        return false;
    }
}
