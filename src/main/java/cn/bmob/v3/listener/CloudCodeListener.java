package cn.bmob.v3.listener;

/**
 * Answers a cloud function call with its result as text.
 */
public abstract class CloudCodeListener {
	/**
	 * The result is handed over as text, not parsed into JSON.
	 */
	public abstract void onSuccess(String result);

	public abstract void onFailure(int code, String msg);
}
