package com.bmob.btp.callback;

/**
 * ThumbnailLoader calls this on the main thread, and not at all when it was given null.
 */
public interface LocalThumbnailListener extends BaseListener {
	/** The path of the thumbnail in the local thumbnail folder. */
	void onSuccess(String thumbnailPath);
}
