/*
 * Keeps one connection's command processors keyed by message id. Each is created through
 * CommandProcessorFactory on its first request and later removed or released on request.
 */
package l;

import j.CommandProcessor;
import j.CommandProcessorFactory;

import constant.CommandType;

import w.Connection;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 活动会话信息实体类；
 */
public final class ClientSession {
	// 保存会话中的处理器集合（消息ID和Processor的对应）
	private final ConcurrentHashMap<Integer, CommandProcessor> processors = new ConcurrentHashMap<Integer, CommandProcessor>();

	public ClientSession(Connection con) {
	}

    /**
     * 从会话中获取消息处理器，不存在时创建
     */
	private final CommandProcessor loadProcessor(int pMsgID, CommandType pTypeID) {
        // When the factory throws, nothing is stored and null is returned to the caller.
        CommandProcessor proc = processors.get(pMsgID);
		if (proc == null) {
			try {
				proc = CommandProcessorFactory.create(pTypeID);
				synchronized (processors) { // 加锁后保存处理器
					processors.put(pMsgID, proc);
				}
			} catch (Exception ignored) {
			}
		}
		return proc;
	}

	public final CommandProcessor getProcessor(int pMsgID,
			CommandType pTypeID) {
		return loadProcessor(pMsgID, pTypeID);
	}

	/**
	 * 清除消息处理器
	 */
	public final void removeProcessor(int pMsgID) {
		processors.remove(pMsgID);
	}

	/**
	 * 释放所有未处理完的消息处理器
	 */
	public final void release() {
		// Processors are released but stay in the map; SessionRegistry discards the whole session
		// right afterwards.
		for (CommandProcessor proc : processors.values()) {
			proc.release();
		}
	}
}
