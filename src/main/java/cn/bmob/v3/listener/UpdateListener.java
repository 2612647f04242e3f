package cn.bmob.v3.listener;

/**
 * Answers an update of a record.
 */
public abstract class UpdateListener {
	public abstract void onSuccess();

	public abstract void onFailure(int code, String msg);

	/**
	 * BmobObject.update forwards only onSuccess and onFailure. It never calls onStart or onFinish.
	 */
	public void onStart() {
	}

	public void onFinish() {
	}
}
