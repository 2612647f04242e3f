package cn.bmob.v3.listener;

/**
 * Answers the upload of one file: its percent so far, then success or failure.
 */
public abstract class UploadFileListener {
	public abstract void onSuccess();

	/**
	 * BmobFile reports this after each block, 100 after the last. onSuccess follows only after
	 * /8/mkfile.
	 */
	public abstract void onProgress(Integer percent);

	public abstract void onFailure(int code, String msg);
}
