package com.bmob.btp.callback;

/**
 * isFinish marks the last onSuccess. Until then, the slots of later files stay null.
 */
public interface UploadBatchListener extends BaseListener {
	/** After each file; the arrays hold total slots, those not yet uploaded null. */
	void onSuccess(boolean isFinish, String[] fileNames, String[] urls);

	/** curIndex is 1-based; totalPercent the share of the files reached. */
	void onProgress(int curIndex, int curPercent, int total, int totalPercent);
}
