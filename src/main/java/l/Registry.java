package l;

import j.CommandProcessor;

import constant.CommandType;

import w.Connection;

import java.net.SocketAddress;

/**
 * 注册表：每个连接地址的会话及其消息处理器
 */
public interface Registry {
	void register(SocketAddress pSocket, Connection con);

	/**
	 * A processor is found by the connection's address plus the message id and type.
	 */
	CommandProcessor getProcessor(SocketAddress pSocket, int pMsgID, CommandType pTypeID);

	/**
	 * Removal goes by message id alone; the type is not needed.
	 */
	void removeProcessor(SocketAddress pSocket, int pMsgID);

	void release(SocketAddress pSocket);
}
