/*
 * Maps each remote address to its ClientSession, creating a session on first registration and
 * removing it on release; processor lookups and removals are forwarded to that session.
 */
package l;

import j.CommandProcessor;

import constant.CommandType;

import w.Connection;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry implements Registry {
	// 保存当前活动会话（Address地址的会话对象）
	private final Map<SocketAddress, ClientSession> sessions = new ConcurrentHashMap<SocketAddress, ClientSession>();

	/**
	 * 获取已注册会话中的消息处理器
	 */
	@Override
	public final CommandProcessor getProcessor(SocketAddress pSocket, int pMsgID,
			CommandType pTypeID) {
        // The address must be registered first: an unknown address yields a null session, and this
        // call throws NullPointerException.
        ClientSession session = sessions.get(pSocket); // 获取当前pSocket会话
        return session.getProcessor(pMsgID, pTypeID);
	}

	/**
	 * 移除会话中的消息处理器
	 */
	@Override
	public final void removeProcessor(SocketAddress pSocket, int pMsgID) {
        ClientSession session = sessions.get(pSocket); // 获取当前pSocket会话
        session.removeProcessor(pMsgID);
	}

	/**
	 * 连接关闭：释放会话中未处理完的消息处理器，并移除该会话
	 */
	@Override
	public final void release(SocketAddress pSocket) {
		// Because the session is removed before it is released, lookups for this address fail
		// until it registers again.
		ClientSession session = sessions.remove(pSocket);
		if (session != null)
			session.release();
	}

	@Override
	public final void register(SocketAddress pSocket, Connection con) {
		if (sessions.containsKey(pSocket)) // pSocket已注册则跳过
			return;
		ClientSession session = new ClientSession(con);
		sessions.put(pSocket, session);
	}
}
