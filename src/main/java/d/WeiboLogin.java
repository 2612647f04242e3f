package d;

import android.content.Context;

import c.ServerApi;

import cn.bmob.v3.listener.OtherLoginListener;

import g.ConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

import signin.WeiboAuth;

/**
 * Weibo login: the weibo SDK gives the account's uid and a token, then the back end logs in
 * (or signs up) the user they belong to; the auth data is cached under "AuthData".
 */
public class WeiboLogin {

    private final Context context;
    private final String appKey;
    private final String redirectUrl;
    private final OtherLoginListener listener;

    public WeiboLogin(Context context, String appKey, String redirectUrl, OtherLoginListener listener) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.listener = listener;
    }

    /**
     * The SDK's result goes straight to otherLogin. Its errors reach the listener with the SDK's
     * own code and message.
     */
    public void login() {
        new WeiboAuth(appKey, redirectUrl).authorize(new WeiboAuth.Listener() {
            @Override
            public void onComplete(String uid, String accessToken, long expiresIn) {
                otherLogin(context, "weibo", "uid", uid, accessToken, expiresIn, listener);
            }

            @Override
            public void onError(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    /**
     * Logs in with a platform's account: {platform: {idName: id, access_token, expires_in}}
     * goes to the back end, and the auth data is cached under "AuthData" once it answers.
     */
    public static void otherLogin(final Context context, String platform, String idName, String id,
            String accessToken, long expiresIn, final OtherLoginListener listener) {
        JSONObject authData = new JSONObject();
        try {
            JSONObject account = new JSONObject();
            account.put(idName, id);
            account.put("access_token", accessToken);
            account.put("expires_in", expiresIn);
            authData.put(platform, account);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerApi().otherLogin(context, authData, new OtherLoginListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // Stored before the caller's listener runs, so the listener can already read the
                // cached data.
                new ConfigStore(context).put("AuthData", data.toString());
                listener.onSuccess(data);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onFailure(code, msg);
            }
        });
    }
}
