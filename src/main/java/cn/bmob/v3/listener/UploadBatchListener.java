package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.datatype.BmobFile;

/**
 * Answers Bmob.uploadBatch: progress of the current file (1-based index) and of the batch, the files and URLs uploaded so far after each file, or an error.
 */
public abstract class UploadBatchListener {
	public abstract void onSuccess(List<BmobFile> files, List<String> urls);

	/**
	 * curIndex counts from 1. onSuccess may come once per file, with the lists growing.
	 */
	public abstract void onProgress(int curIndex, int curPercent, int total, int totalPercent);

	public abstract void onError(int code, String msg);
}
