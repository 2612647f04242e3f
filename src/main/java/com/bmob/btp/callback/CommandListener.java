package com.bmob.btp.callback;

/**
 * Answers a command with what it got back (a connection, a network ip).
 */
public interface CommandListener extends BaseListener {
	/**
	 * result is untyped, and the caller casts it to what its command returns.
	 */
	void onSuccess(Object result);
}
