/*
 * Keeps a static map from command type to processor class; create looks up the registered class
 * and builds a new processor by reflection on each call.
 */
package j;

import java.util.HashMap;
import java.util.Map;

import constant.CommandType;

public final class CommandProcessorFactory {

	private static final Map<CommandType, Class<? extends CommandProcessor>> commandTypes = new HashMap<CommandType, Class<? extends CommandProcessor>>(
			10);

	/** 向处理器工厂中注册指令处理器 */
	public static final void register(CommandType commandType,
			Class<? extends CommandProcessor> clazz) {
		// Registering a type again replaces its earlier class.
		commandTypes.put(commandType, clazz);
	}

	/**
	 * 根据指令类型，通过反射创建其指令处理器
	 */
	public static final CommandProcessor create(
			CommandType commandType) throws InstantiationException,
			IllegalAccessException {
		Class<? extends CommandProcessor> clazz = commandTypes.get(commandType);
		return clazz.newInstance();
	}
}
