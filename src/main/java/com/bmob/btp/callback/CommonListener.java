package com.bmob.btp.callback;

public interface CommonListener extends BaseListener {
	/**
	 * Nothing is handed back on success; failure comes through onError.
	 */
	void onSuccess();
}
