package com.bmob;

/**
 * Outcome of a file check or of starting a request. Fields keep Java defaults (false, false, 0,
 * false) until a setter runs, so a fresh instance reports a missing file with status 0.
 */
public class BTPFileResponse {
	/**
	 * 文件是否可读取
	 */
	private boolean isReadable;
	/**
	 * 文件是否可写入
	 */
	private boolean isWriteable;
	/**
	 * 状态码,和{@link constants.ErrorCode }中的值一样，通过{@link #getStatusCode()}获取
	 */
	private int statusCode;;
	/**
	 * 文件是否存在
	 */
	private boolean isExists;

	/**
	 * 返回文件是否可被读取
	 * 
	 * @return boolean true为可读取
	 */
	public boolean isReadable()
	{
		return isReadable;
	}

	public void setReadable(boolean isReadable)
	{
		this.isReadable = isReadable;
	}

	/**
	 * 返回文件是否可被写入
	 * 
	 * @return boolean true为可写入
	 */
	public boolean isWriteable()
	{
		return isWriteable;
	}

	public void setWriteable(boolean isWriteable)
	{
		this.isWriteable = isWriteable;
	}

	/**
	 * 获取状态码
	 * 
	 * @return integer
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * 返回文件是否存在
	 * 
	 * @return boolean true为存在
	 */
	public boolean isExists()
	{
		return isExists;
	}

	public void setExists(boolean isExists)
	{
		this.isExists = isExists;
	}
}
