package e;

import android.content.Context;

import c.ServerApi;

import cn.bmob.v3.listener.OtherLoginListener;

import g.ConfigStore;

import org.json.JSONException;
import org.json.JSONObject;

import signin.QQAuth;

/**
 * QQ login: the qq SDK gives the account's openid and a token, then the back end logs in (or
 * signs up) the user they belong to; the auth data is cached under "AuthData".
 */
public class This {

    private final Context context;
    private final String appId;
    private final OtherLoginListener listener;

    public This(Context context, String appId, OtherLoginListener listener) {
        this.context = context;
        this.appId = appId;
        this.listener = listener;
    }

    public void login() {
        new QQAuth(appId).login(new QQAuth.Listener() {
            @Override
            public void onComplete(String openid, String accessToken, long expiresIn) {
                JSONObject authData = new JSONObject();
                try {
                    JSONObject qq = new JSONObject();
                    qq.put("openid", openid);
                    qq.put("access_token", accessToken);
                    qq.put("expires_in", expiresIn);
                    authData.put("qq", qq);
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
