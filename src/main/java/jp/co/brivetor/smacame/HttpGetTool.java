/*
 * Runs one HTTP GET off the main thread and broadcasts the response body. The constructor stores
 * the context and the broadcast action. onPreExecute checks connectivity on the UI thread, and
 * doInBackground reads the flag it sets. doInBackground sends the first URL and, if it gets a body
 * and the task is not cancelled, sends an Intent with that action and the body under "result".
 * onPostExecute does nothing, so callers receive the body only through the broadcast.
 */
package jp.co.brivetor.smacame;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetTool extends AsyncTask<String, Void, String> {

    private Context context;
    private String from;
    private boolean isConnect;

    public HttpGetTool(Context context, String from){
        this.context = context;
        // 通知を区別するためにFrom追加
        this.from = from;
        isConnect = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 0.通信状態取得
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            isConnect = true;
        }
        else {
            isConnect = false;
        }
    }

    @Override
    protected String doInBackground(String... urls) {

        // 1.通信状態・引数
        if (!isConnect) {
            // With no active, connected and available network, the task returns null without
            // making any request or sending a broadcast.
            return null;
        }
        if (urls == null || urls.length == 0) {
            return null;
        }

        String result = null;
        // 2.リクエストオブジェクトを生成
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urls[0]);
        // ヘッダーを追加
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        // 3.ハンドラオブジェクトを作成
        BasicResponseHandler handler = new BasicResponseHandler();
        // 4.リクエストを実行
        try {
            // BasicResponseHandler returns the body only for a status below 300 and throws
            // otherwise. Every exception is swallowed, which leaves result null and suppresses the
            // broadcast.
            result = httpClient.execute(request, handler);
        } catch (Exception ignored) {}
        // コネクション解放
        httpClient.getConnectionManager().shutdown();

        // 5.ブロードキャストを送付
        if (!this.isCancelled()) {
            if (result != null) {
                // from is used as the Intent action, so receivers must register a filter for that
                // same string.
                Intent intent = new Intent(from);
                intent.putExtra("result", result);
                context.sendBroadcast(intent);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
