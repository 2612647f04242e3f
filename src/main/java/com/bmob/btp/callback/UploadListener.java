package com.bmob.btp.callback;

public interface UploadListener extends BaseListener {
	/** The name the server keeps the file under, and its address. */
	void onSuccess(String fileName, String url);

	/**
	 * The example app leaves this empty; onSuccess alone carries the result.
	 */
	void onProgress(int progress);
}
