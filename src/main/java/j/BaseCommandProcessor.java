package j;

import u.SocketConnector;

/**
 * 指令处理器基类：回调经主线程投递（postResponse/postError），finished表示该请求已处理完毕
 */
public abstract class BaseCommandProcessor extends SocketConnector implements CommandProcessor {
	/**
	 * Starts false and is set only by subclasses.
	 */
	protected boolean finished;

	public BaseCommandProcessor() {
		super();
	}
}
