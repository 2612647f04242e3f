package cn.bmob.v3.listener;

/**
 * Answers requestEmailVerify.
 */
public abstract class EmailVerifyListener {
	/**
	 * Called once the verification request was accepted.
	 */
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
