package cn.bmob.v3.listener;

/**
 * Answers signUp and login.
 */
public abstract class SaveListener {
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);

	/**
	 * onStart and onFinish do nothing unless a caller overrides them.
	 */
	public void onStart() {
	}

	public void onFinish() {
	}
}
