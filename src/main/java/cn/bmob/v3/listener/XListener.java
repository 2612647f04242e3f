package cn.bmob.v3.listener;

import com.google.gson.JsonElement;

/**
 * Answers a REST request, on the main thread: onStart, then onSuccess with the reply's data or onFailure, then onFinish.
 */
public abstract class XListener {
	public abstract void onSuccess(JsonElement data);

	public abstract void onFailure(int code, String msg);

	/**
	 * Empty unless overridden. RequestCommand calls onFinish after failures too.
	 */
	public void onStart() {
	}

	public void onFinish() {
	}
}
