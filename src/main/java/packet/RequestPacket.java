package packet;

import java.nio.ByteBuffer;

import constant.CommandType;

/**
 * A frame to send: [u16 length = 3 + body length][u16 id][u8 command type][body], big-endian.
 */
public final class RequestPacket {
	private final short id;
	private final CommandType type;
	private final byte[] body;

	public RequestPacket(short id, CommandType type, byte[] body) {
		this.id = id;
		this.type = type;
		this.body = body == null ? new byte[0] : body;
	}

	public ByteBuffer toByteBuffer() {
		// The 2 bytes of the length field are not counted: a 10-byte body gives a 15-byte buffer
		// and a length of 13.
		ByteBuffer buffer = ByteBuffer.allocate(5 + body.length);
		buffer.putShort((short) (3 + body.length)).putShort(id).put(type.getCode()).put(body);
		// Flipped so that a write starts reading at byte 0.
		buffer.flip();
		return buffer;
	}
}
