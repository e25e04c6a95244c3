/*
 * Fetches a news XML document over HTTP on a background thread, reads its version, url and
 * checksum, and hands them to a registered listener on the UI thread. When the task is executed,
 * onPreExecute clears the cached info, doInBackground downloads with getNewNewsInfo and parses
 * with parseNewNewsInfo, and onPostExecute calls the listener only when an info object came back.
 * registerNewsInfoListener has to be called before the task finishes with a result. A separate
 * static helper checks whether the current Wi-Fi link is the camera's own access point.
 */
package jp.co.brivetor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NewsInfoAsyncTask  extends AsyncTask<Void, Void, Boolean>{
	protected static final String TAG = "SmaCame";
	public static final String NewsInfoXmlUrl = "http://www.camera-vendor.example/smacame/news/news-smacame.xml";
	/**
	 * Result of the last run: reset to null in onPreExecute, written by doInBackground on the
	 * worker thread, then read by onPostExecute on the UI thread.
	 */
	private NewNewsInfo info;
	private INewsInfoListener mNewsInfoListener;
	private String newsInfoUrl;

	/**
	 * Only stores the address; nothing is fetched until the task is executed.
	 */
	public NewsInfoAsyncTask(String newsInfoUrl) {
		this.newsInfoUrl = newsInfoUrl;
	}

	/**
	 * Holds the three text values read from the news XML; toString leaves out checksum.
	 */
	public class NewNewsInfo {
		public String version;
		public String url;
		public String checksum;
		@Override
		public String toString() {
			return "NewNewsInfo [version=" + version + ", url=" + url + "]";
		}
	}

	/**
	 * Blocking GET with 10-second connect and read timeouts, so doInBackground calls it off the UI
	 * thread. A parsed result comes back only for status 200; any other status, a protocol error
	 * or an I/O error (the errors are logged) gives null.
	 */
	public NewNewsInfo getNewNewsInfo(String uriAPI) {
		NewNewsInfo newNewsInfo = null;
		try {
			HttpUriRequest httpRequest = new HttpGet(uriAPI);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpclient.execute(httpRequest);
			HttpEntity entity = response.getEntity();
			int responseStatus = response.getStatusLine().getStatusCode();
			Header contentType = entity.getContentType();
			if (contentType != null) {
				contentType.getValue();
			}
			// The body is read into a string before the status check, so the entity is consumed
			// whatever the status.
			String result = EntityUtils.toString(entity);// 変換

			if (responseStatus == HttpStatus.SC_OK) {
				newNewsInfo = parseNewNewsInfo(result);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.getLocalizedMessage(), e);
		}

		return newNewsInfo;
	}

	/**
	 * Builds a DOM from the body and reads the text of the version, url and checksum elements
	 * under the product element with XPath. XPath gives an empty string for a missing node, so
	 * well-formed XML without those elements still returns a non-null info with empty fields.
	 * Malformed XML or a parser setup failure returns null.
	 */
	private NewNewsInfo parseNewNewsInfo(String result) {
		NewNewsInfo info = new NewNewsInfo();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// DOCTYPE（外部エンティティ）を拒否する。未対応のパーサーではそのまま続行
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Used when the parser does not recognise the feature: DOCTYPEs are then accepted,
				// but entity references are left unexpanded.
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(result));
			Document doc = db.parse(is);
			XPath xp = XPathFactory.newInstance().newXPath();

			info.version = xp.evaluate("/planex/product/version/text()", doc);
			info.url = xp.evaluate("/planex/product/url/text()", doc);
			info.checksum = xp.evaluate("/planex/product/checksum/text()", doc);

		} catch (ParserConfigurationException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "parseStatus Error.", e);
			}
			return null;
		} catch (SAXException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "parseStatus Error.", e);
			}
			return null;
		} catch (IOException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "parseStatus Error.", e);
			}
			return null;
		} catch (XPathExpressionException e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "parseStatus Error.", e);
			}
			return null;
		}
		return info;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		info = getNewNewsInfo(newsInfoUrl);
		if(info == null){
			return false;
		}

		return true;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		info = null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// ニュース取得結果をコールバック
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "NewsInfoAsyncTask::onPostExecute="+result);
		}

		// Failures reach the caller only as a log line; the listener sees successes alone.
		if (result) {
			mNewsInfoListener.receiveNewsInfo(info);
		}
	}

	/**
	 * Replaces any earlier listener and always returns true.
	 */
	public boolean registerNewsInfoListener(INewsInfoListener listener) {
		mNewsInfoListener = listener;

		return true;
	}

	/**
	 * 接続中のSSIDがCS-Qで始まり、ゲートウェイが192.168.1.254であるかどうか判断する
	 */
	static public boolean isConnectSmacameAP(Context context)
	{
		// 接続確認
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// False when there is no active network, when it is not a connected Wi-Fi link, or when
		// the SSID or gateway does not match.
		if( netInfo == null ){
			if (Log.isLoggable(TAG, Log.DEBUG)) Log.w(TAG, "netInfo is null");
			return false;
		}
		else {
			if( netInfo.isConnected() && netInfo.getType()==ConnectivityManager.TYPE_WIFI ){
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifiManager.getConnectionInfo();
				String ssid = wifiinfo.getSSID();
				// getSSID wraps a UTF-8 SSID in double quotes, so they are stripped before the
				// prefix test; for example "CS-Q1234" with quotes becomes CS-Q1234.
				if( ssid.startsWith("\"") && ssid.endsWith("\"")){
					ssid = ssid.substring(1,ssid.length()-1);
				}
				final int ipaddr = wifiManager.getDhcpInfo().gateway;
				// DhcpInfo.gateway keeps the first octet in the lowest byte, so the octets are
				// taken from the low byte upward; for example 0xFE01A8C0 gives 192.168.1.254.
				// Masking with 0xff keeps each octet in 0..255 even when the int is negative.
				final String ipaddrstr = (ipaddr & 0xff) + "." + ((ipaddr >> 8) & 0xff) + "." + ((ipaddr >> 16) & 0xff) + "." + ((ipaddr >> 24) & 0xff);
				if( ssid.startsWith("CS-Q") && ipaddrstr.equals("192.168.1.254")){
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Connect Smacame AP:{"+"ssid="+ssid+", gateway="+ipaddrstr+"}");
					}
					return true;
				}
			}
			else {
				return false;
			}
		}

		return false;
	}
}
