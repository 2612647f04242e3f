package j;

import android.content.Context;

import constant.CommandType;
import request.ConfigSettings;
import w.Connection;

/**
 * 指令处理器：处理一个请求（按消息ID）收到的回复，处理完毕后由接收方移除并清理
 */
public interface CommandProcessor {
	int getCommandId();

	CommandType getCommandType();

	void process(Context context, Connection channel, ConfigSettings state);

	boolean isFinished();

	void release();

	void clear();
}
