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
public class This {

    private final Context context;
    private final String appKey;
    private final String redirectUrl;
    private final OtherLoginListener listener;

    public This(Context context, String appKey, String redirectUrl, OtherLoginListener listener) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.listener = listener;
    }

    public void login() {
        new WeiboAuth(appKey, redirectUrl).authorize(new WeiboAuth.Listener() {
            @Override
            public void onComplete(String uid, String accessToken, long expiresIn) {
                JSONObject authData = new JSONObject();
                try {
                    JSONObject weibo = new JSONObject();
                    weibo.put("uid", uid);
                    weibo.put("access_token", accessToken);
                    weibo.put("expires_in", expiresIn);
                    authData.put("weibo", weibo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new ServerApi().otherLogin(context, authData, new OtherLoginListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        new ConfigStore(context).put("AuthData", data.toString());
                        listener.onSuccess(data);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        listener.onFailure(code, msg);
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }
}
