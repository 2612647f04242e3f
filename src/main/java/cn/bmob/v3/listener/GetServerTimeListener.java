package cn.bmob.v3.listener;

/**
 * Answers getServerTime with the server's time in seconds.
 */
public abstract class GetServerTimeListener {
	/**
	 * time is in seconds, not the milliseconds of System.currentTimeMillis.
	 */
	public abstract void onSuccess(long time);

	public abstract void onFailure(int code, String msg);
}
