package packet;

import constant.CommandType;

/**
 * A frame read from the server: the id and type of the request it answers, and its body.
 */
public final class ResponsePacket {
	private final short id;
	private final CommandType type;
	private final byte[] body;

	public ResponsePacket(short id, CommandType type, byte[] body) {
		this.id = id;
		this.type = type;
		this.body = body;
	}

	/**
	 * Widens the short id; ids from RequestManager stay in 1..32767, so they never read back
	 * negative.
	 */
	public int getCommandId() {
		return id;
	}

	public CommandType getCommandType() {
		return type;
	}

	public byte[] getBody() {
		return body;
	}
}
