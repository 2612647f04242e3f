package cn.bmob.v3.listener;

import org.json.JSONObject;

/**
 * Answers a weibo or qq login with the auth data that was logged in with.
 */
public abstract class OtherLoginListener {
	/**
	 * authData is handed back as the login sent it.
	 */
	public abstract void onSuccess(JSONObject authData);

	public abstract void onFailure(int code, String msg);
}
