/*
 * Fetches an XML firmware descriptor for a named camera over HTTP on a background thread and hands
 * the parsed version, download URL and checksum to a registered listener on the UI thread. The
 * constructor builds the descriptor URL. doInBackground calls getNewFirmInfo, which downloads the
 * XML and calls parseNewFirmInfo, and stores the result in the info field that onPostExecute
 * reads. A listener must be registered before execute, because onPostExecute calls it whenever a
 * descriptor was parsed. A separate static check tells whether the device is on a particular
 * camera Wi-Fi access point.
 */
package jp.co.brivetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.brivetor.smacame.Debug;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FirmInfoAsyncTask extends AsyncTask<Void, Void, Boolean> {

	protected static final String TAG = "SmaCame";
	public static final String FIRM_INFO_URL = "http://www.vendor.example/update/";
	private IFirmInfoListener mFirmInfoListener;
	private String firmInfoUrl;
	/**
	 * Set to null in onPreExecute, filled by doInBackground and read by onPostExecute.
	 */
	private NewFirmInfo info;

	public FirmInfoAsyncTask(String baseUrl, String cameraName) {

		firmInfoUrl = baseUrl + cameraName + "/app/" + cameraName + ".xml";
	}

	/**
	 * Returns null for any non-200 status, network failure or unparsable body; otherwise returns
	 * the parsed descriptor.
	 */
	public NewFirmInfo getNewFirmInfo(String firmUrl) {

		String response = "";
		NewFirmInfo newFirmInfo = null;

		try {
			HttpGet request = new HttpGet(firmUrl);
			BasicHttpParams hparams = new BasicHttpParams();

			// Connecting gives up after 5 s and reading after 10 s without data, so an unreachable
			// server cannot hold the background thread indefinitely.
			HttpConnectionParams.setConnectionTimeout(hparams, 5 * 1000);
			HttpConnectionParams.setSoTimeout(hparams, 10 * 1000);

			DefaultHttpClient client = new DefaultHttpClient(hparams);
			HttpResponse hResponse = client.execute(request);

			HttpEntity entity = hResponse.getEntity();
			int resCode = hResponse.getStatusLine().getStatusCode();
			if (entity.getContentType() != null)
				entity.getContentType().getValue();
			// The body is read even for error statuses, but it is parsed only when the status is
			// 200.
			response = EntityUtils.toString(entity);
			if (resCode == HttpStatus.SC_OK) {
				newFirmInfo = parseNewFirmInfo(response);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException", e);
		} catch (IOException e) {
			String errMsg = "IOException:" + e.getLocalizedMessage();
			Log.e(TAG, errMsg, e);
		}

		return newFirmInfo;
	}

	/**
	 * Pulls three text values from fixed XPath paths. A missing element yields an empty string
	 * rather than null, while any parser or XPath failure makes the whole result null.
	 */
	private NewFirmInfo parseNewFirmInfo(String data) {
		NewFirmInfo newInfo = new NewFirmInfo();
		// ファクトリを作成
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		Document document;

		try {
			builder = factory.newDocumentBuilder();
			// 外部エンティティは読み込まない
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// An empty reader is returned instead of null, because null would let the
					// parser fall back to opening the systemId itself; every external entity
					// therefore resolves to no content.
					return new InputSource(new StringReader(""));
				}
			});
			document = builder.parse(new InputSource(new StringReader(data)));

			// XPathインスタンスを作成
			XPathFactory xFactory = XPathFactory.newInstance();
			XPath xPath = xFactory.newXPath();

			newInfo.version = xPath.evaluate("/planex/product/version/text()", document);
			newInfo.url = xPath.evaluate("/planex/product/url/text()", document);
			newInfo.checksum = xPath.evaluate("/planex/product/checksum/text()", document);

		} catch (ParserConfigurationException e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "parseStatus Error.", e);
			return null;
		} catch (SAXException e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "parseStatus Error.", e);
			return null;
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "parseStatus Error.", e);
			return null;
		} catch (XPathExpressionException e) {
			if (Log.isLoggable(TAG, Log.ERROR))
				Log.e(TAG, "parseStatus Error.", e);
			return null;
		}
		return newInfo;
	}

	/**
	 * Success means only that a descriptor was fetched and parsed; its fields may still be empty
	 * strings.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		if (Log.isLoggable(TAG, Log.DEBUG))
			Debug.d(TAG, "FirmInfoAsyncTask::doInBackground...");

		Boolean result = false;

		info = getNewFirmInfo(firmInfoUrl);
		if (info != null) {
			result = true;
		}

		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (Log.isLoggable(TAG, Log.DEBUG))
			Debug.d(TAG, "FirmInfoAsyncTask::onPreExecute");
		info = null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (Log.isLoggable(TAG, Log.DEBUG))
			Debug.d(TAG, "FirmInfoAsyncTask::onPostExecute=" + result);

		// The listener is called only on success; a failure reports nothing, so callers see no
		// callback rather than an error.
		if (result == true) {
			mFirmInfoListener.receiveFirmInfo(info);
		}
	}

	@Override
	protected void onCancelled() {

		if (Log.isLoggable(TAG, Log.DEBUG))
			Debug.d(TAG, "FirmInfoAsyncTask onCancelled");
		super.onCancelled();
	}

	public boolean registerFirmUpInfoListener(IFirmInfoListener listener) {

		mFirmInfoListener = listener;

		return true;
	}

	/**
	 * Returns true only when the active network is connected Wi-Fi whose SSID starts with "CS-Q"
	 * and whose DHCP gateway is 192.168.1.254. Any other case, including no active network,
	 * returns false.
	 */
	public static boolean isConnectSmacameAP(Context ctx) {

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, "netInfo is null");
			return false;
		}
		if ((ni != null) && (ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
			// has wifi connection

			WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

			String ssid = wm.getConnectionInfo().getSSID();
			// getSSID wraps names that decode as UTF-8 in double quotes, so the quotes are
			// stripped before the prefix test.
			if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}

			DhcpInfo dhcpInfo = wm.getDhcpInfo();
			int gateway = dhcpInfo.gateway;
			String gwip = (gateway & 0xFF) + "." + ((gateway >> 8) & 0xFF) + "." + ((gateway >> 16) & 0xFF) + "."
					+ ((gateway >> 24) & 0xFF);

			if (ssid.startsWith("CS-Q") && gwip.equals("192.168.1.254")) {
				if (Log.isLoggable(TAG, Log.DEBUG))
					Debug.d(TAG, "Connect Smacame AP:{ssid=" + ssid + ", gateway=" + gwip + "}");
				return true;
			}
		}

		return false;
	}
}
