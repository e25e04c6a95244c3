package jp.co.brivetor.smacame;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import dropboxserver.DropboxServer;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The run's side of the Dropbox replacement (stubs/dropboxserver): serves a folder tree as the account's files,
 * points the app's Dropbox host setting at it, trusts its certificate in this JVM alone, and plays the browser
 * of the sign-in step.
 */
public class DropboxHost {
	public static DropboxServer start(File folder) throws Exception {
		DropboxServer server = new DropboxServer(folder);
		System.setProperty("dropbox.host", server.host());
		System.setProperty("javax.net.ssl.trustStore", server.keyStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", DropboxServer.PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return server;
	}

	public static void stop(DropboxServer server) {
		server.stop();
		for (String p : new String[]{"dropbox.host", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"})
			System.clearProperty(p);
	}

	/**
	 * The browser: opens the sign-in page that the app asks for, on the replacement as if it were Dropbox's
	 * web host, and gives back the app's address that the page sends the user to.
	 */
	public static Intent browse(Intent view) throws Exception {
		String[] host = System.getProperty("dropbox.host").split(":");
		HttpUrl url = HttpUrl.get(view.getData().toString()).newBuilder().host(host[0]).port(Integer.parseInt(host[1])).build();
		OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
		try (Response page = browser.newCall(new Request.Builder().url(url).build()).execute()) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(page.header("Location")));
		}
	}
}
