package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {
	/**
	 * fullPath is where the downloaded file now lies; the example app reads it back.
	 */
	void onSuccess(String fullPath);

	void onProgress(String localPath, int progress);
}
