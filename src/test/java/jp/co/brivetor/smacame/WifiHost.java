package jp.co.brivetor.smacame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Plays the Android system's Wi-Fi for the app under Robolectric: the access points in range, the home network
 * the phone is on, joining the network the app enables, and answering the app's network requests.
 */
class WifiHost {
	private final Context context;
	private final WifiManager wifi;
	private final ConnectivityManager cm;
	private final Set<ConnectivityManager.NetworkCallback> answered = Collections.newSetFromMap(new IdentityHashMap<>());
	private Pair<Integer, Boolean> enabled;

	/** In range: the home network, joined, and the given camera access points. */
	WifiHost(Context context, String home, String... cameraAps) {
		this.context = context;
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		List<android.net.wifi.ScanResult> results = new ArrayList<>();
		results.add(ShadowScanResult.newInstance(home, "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412));
		for (int i = 0; i < cameraAps.length; i++)
			results.add(ShadowScanResult.newInstance(cameraAps[i], "02:00:00:00:01:0" + i, "[WPA2-PSK-CCMP]", -40, 2437));
		shadowOf(wifi).setScanResults(results);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = '"' + home + '"';
		join(wifi.addNetwork(config));
	}

	/** Does what the system would after the app's last calls. */
	void step() {
		Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
		if (last != null && last != enabled) {
			enabled = last;
			join(last.first);
		}
		for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
			if (answered.add(callback)) callback.onAvailable(cm.getActiveNetwork());
	}

	private void join(int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(shadowOf(wifi).getWifiConfiguration(networkId).SSID.replace("\"", ""));
		shadowOf(info).setNetworkId(networkId);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
