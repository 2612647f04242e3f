/*
 * Gives the whole process one SessionRegistry through getInstance. Every RegistryProxy instance
 * forwards all four Registry calls to that same object, so sessions are shared however the
 * registry is reached.
 */
package l;

import j.CommandProcessor;

import constant.CommandType;

import w.Connection;

import java.net.SocketAddress;

/**
 * 注册表操作代理类；
 */
public final class RegistryProxy implements Registry {
	 private static final Registry DEFAULT_REGISTRY = new SessionRegistry();

	 /**
	  * 获取活动用户注册实例
	  */
	 public static final Registry getInstance() {
		 // Returns the SessionRegistry itself, not a proxy.
		 return DEFAULT_REGISTRY;
	 }

	 @Override
	 public final void register(SocketAddress pSocket, Connection con) {
		 DEFAULT_REGISTRY.register(pSocket, con);
	 }

	 @Override
	 public final CommandProcessor getProcessor(SocketAddress pSocket, int pMsgID,
			 CommandType pTypeID) {
         return DEFAULT_REGISTRY.getProcessor(pSocket, pMsgID, pTypeID);
	 }

	 @Override
	 public final void removeProcessor(SocketAddress pSocket, int pMsgID) {
		 DEFAULT_REGISTRY.removeProcessor(pSocket, pMsgID);
	 }

	 @Override
	 public final void release(SocketAddress pSocket) {
		 DEFAULT_REGISTRY.release(pSocket);
	 }
}
