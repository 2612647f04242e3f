package com.bmob.btp.callback;

/**
 * For a thumbnail made on the server; LocalThumbnailListener gets a local path instead.
 */
public interface ThumbnailListener extends BaseListener {
	/** The thumbnail's name on the server, and its address. */
	void onSuccess(String thumbnailName, String thumbnailUrl);
}
