package constant;

/**
 * Command types of the file protocol, each sent as one byte in a frame.
 */
public enum CommandType {
	ShakeHands_One(1), ShakeHands_Two(2), UpLoad(3), Download(4), Extra_Address_Tracker(5),
	GetBusiData(6), Heartbeat(7), Authentication(8);

	/**
	 * Codes are cast to one byte, so every code must stay within a byte's range.
	 */
	private final byte code;

	CommandType(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	/** The type sent as this byte, or null for an unknown one. */
	public static CommandType fromCode(byte code) {
		for (CommandType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
