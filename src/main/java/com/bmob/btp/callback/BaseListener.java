package com.bmob.btp.callback;

/**
 * What every listener of the file half answers when a call fails.
 */
public interface BaseListener {
	/**
	 * ThumbnailLoader passes an ErrorCode's value and message, with the path in front when the
	 * file is missing.
	 */
	void onError(int statusCode, String errorMessage);
}
