package jp.co.brivetor.smacame.cloud;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;

import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The Dropbox SDK's request settings for this app.
 */
public class DbxRequestConfigFactory {

    /**
     * The requests go through OkHttp with the platform's trusted certificates. The setting "dropbox.host"
     * (a system property, host:port) sends them to that server in place of Dropbox's hosts; unset, they go
     * to Dropbox.
     */
    public static DbxRequestConfig getRequestConfig() {
        return DbxRequestConfig.newBuilder("SmaCame")
                .withUserLocale(Locale.getDefault().toString())
                .withHttpRequestor(new OkHttp3Requestor(new OkHttpClient()) {
                    @Override
                    protected void configureRequest(Request.Builder request) {
                        String host = System.getProperty("dropbox.host");
                        HttpUrl url = request.build().url();
                        if (host != null) request.url(url.toString().replaceFirst(url.host(), host));
                    }
                })
                .build();
    }
}
