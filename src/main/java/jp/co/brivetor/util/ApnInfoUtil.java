/*
 * Loads mobile-network access point settings from the bundled asset apninfo.json when the object
 * is constructed. It keeps them in two parallel lists: display names, and full records with name,
 * APN, user and password. Both lists use the same index for an entry, so a position picked from
 * the name list selects the matching record. On a read or parse error, the lists keep whatever
 * entries were added before the failure, possibly none.
 */
package jp.co.brivetor.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.brivetor.smacame.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApnInfoUtil {

    private static final String TAG = "SmaCame";

    /**
     * A non-static inner class, so each instance needs an enclosing ApnInfoUtil; only getApnInfo
     * creates instances.
     */
    public class ApnInfo {
        public String name;
        public String apn;
        public String user;
        public String pass;
    }

    List<ApnInfo> mApnInfoList = new ArrayList<>();
    List<String> mApnNameList = new ArrayList<>();

    public ApnInfoUtil(Context context) {
        getApnInfo(context);
    }

    private void getApnInfo(Context context) {
        try {
            InputStream is = context.getResources().getAssets().open("apninfo.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            // jsonを1行ずつ読み込む
            String text = "";
            // Lines are joined without separators. JSON ignores line breaks between tokens, so the
            // joined text parses as a single array.
            String str = reader.readLine();
            while (str != null) {
                // 読み込んだ1行分の文字列を結合
                text = text + str;
                // 次の行を読み込む
                str = reader.readLine();
            }
            // リーダーを閉じる
            reader.close();
            // JSONのオブジェクトを生成
            JSONArray data = new JSONArray(text);

            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.getJSONObject(i);
                // APN情報を取得　例）NTTドコモ,spmode.ne.jp,spmode@ne.jp,sppwd
                String name = json.getString("name");// name	NTTドコモ
                String apn = json.getString("apn");// apn	spmode.ne.jp
                String user = json.getString("user");// user	spmode@ne.jp
                String pass = json.getString("pass");// pass	sppwd

                // APN表示リスト
                mApnNameList.add(name);

                // apn情報リスト
                ApnInfo apninfo = new ApnInfo();
                apninfo.name = name;
                apninfo.apn = apn;
                apninfo.user = user;
                apninfo.pass = pass;
                mApnInfoList.add(apninfo);

                Debug.d(TAG, "No." + i + ":" + name + ", " + apn + ", " + user + ", " + pass);
            }
        } catch (IOException | JSONException e) {
            Debug.e(TAG, "apninfo error", e);
        }
    }

    /**
     * Returns the field itself rather than a copy, so changes made by a caller show up here too.
     */
    public List<ApnInfo> getApnInfoList() {
        return mApnInfoList;
    }

    public List<String> getApnNameList() {
        return mApnNameList;
    }
}
