package e;

import android.content.Context;

import d.WeiboLogin;

import cn.bmob.v3.listener.OtherLoginListener;

import signin.QQAuth;

/**
 * QQ login: the qq SDK gives the account's openid and a token, then the back end logs in (or
 * signs up) the user they belong to; the auth data is cached under "AuthData".
 */
public class QQLogin {

    private final Context context;
    private final String appId;
    private final OtherLoginListener listener;

    public QQLogin(Context context, String appId, OtherLoginListener listener) {
        this.context = context;
        this.appId = appId;
        this.listener = listener;
    }

    public void login() {
        new QQAuth(appId).login(new QQAuth.Listener() {
            @Override
            public void onComplete(String openid, String accessToken, long expiresIn) {
                // The platform key is "qq" and the id key is "openid", instead of weibo's "uid".
                WeiboLogin.otherLogin(context, "qq", "openid", openid, accessToken, expiresIn, listener);
            }

            @Override
            public void onError(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }
}
