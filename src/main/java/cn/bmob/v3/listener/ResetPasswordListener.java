package cn.bmob.v3.listener;

/**
 * Answers resetPassword.
 */
public abstract class ResetPasswordListener {
	/**
	 * Called when the reset was accepted; nothing comes back.
	 */
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);
}
