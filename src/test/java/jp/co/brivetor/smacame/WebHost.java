package jp.co.brivetor.smacame;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the WebView's page loading under Robolectric, whose WebView loads nothing: the page a WebView was sent to
 * is fetched over HTTP; a Basic-auth challenge goes to the view's WebViewClient (onReceivedHttpAuthRequest) with a
 * handler whose proceed() asks again with the credentials; a page that comes is handed to the view
 * (loadDataWithBaseURL) and to onPageFinished, at the URL it came from after redirects. With the shadow {@link Titled},
 * the view's title is the page's.
 */
class WebHost {
	private final Map<WebView, String> started = new WeakHashMap<WebView, String>();

	/** Starts loading what the WebViews under root were sent to; true if one was. */
	boolean step(View root) {
		boolean acted = false;
		if (root instanceof WebView) {
			WebView view = (WebView) root;
			String url = shadowOf(view).getLastLoadedUrl();
			if (url != null && !url.equals(started.get(view))) {
				started.put(view, url);
				load(view, url, null);
				acted = true;
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) acted |= step(((ViewGroup) root).getChildAt(i));
		}
		return acted;
	}

	/** The page the view shows, or null. */
	static String page(WebView view) {
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(view).getLastLoadDataWithBaseURL();
		return shown == null ? null : shown.data;
	}

	/** Robolectric's WebView has no page title: this one gives the shown page's. */
	@Implements(WebView.class)
	public static class Titled extends ShadowWebView {
		@Implementation
		protected String getTitle() {
			Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(String.valueOf(page((WebView) realView)));
			return title.find() ? title.group(1) : null;
		}
	}

	private void load(final WebView view, final String url, String credentials) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (credentials != null)
				c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			if (c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(String.valueOf(c.getHeaderField("WWW-Authenticate")));
				shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
					@Override
					public void proceed(String username, String password) {
						load(view, url, username + ":" + password);
					}

					@Override
					public void cancel() {
					}
				}, c.getURL().getHost(), realm.find() ? realm.group(1) : "");
				return;
			}
			String body;
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			String at = c.getURL().toString(); // after redirects
			view.loadDataWithBaseURL(at, body, "text/html", "utf-8", at);
			shadowOf(view).getWebViewClient().onPageFinished(view, at);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
