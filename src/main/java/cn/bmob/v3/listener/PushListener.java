package cn.bmob.v3.listener;

/**
 * Answers a push.
 */
public abstract class PushListener {
	/**
	 * No data comes back on success, only the fact.
	 */
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
