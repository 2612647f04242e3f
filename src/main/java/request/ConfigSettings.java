package request;

import java.nio.ByteBuffer;

import constant.CommandType;
import packet.RequestPacket;
import packet.ResponsePacket;

/**
 * One request to the file server: its id, type, body, the listener to answer, the task it
 * carries (the file to upload or download, the thumbnail's file name), its state, and the
 * latest reply to it.
 */
public final class ConfigSettings {
	private final int id;
	private final CommandType type;
	private final Object listener;
	/**
	 * Empty until set, so a request without a body still builds a frame with no body bytes.
	 */
	private byte[] body = new byte[0];
	private Object task;
	/**
	 * volatile, so a state or reply set on one thread is seen by another without locking.
	 */
	private volatile int state = RequestState.START;
	private volatile ResponsePacket response;

	public ConfigSettings(int id, CommandType type, Object listener) {
		this.id = id;
		this.type = type;
		this.listener = listener;
	}

	void setBody(byte[] body) {
		this.body = body;
	}

	void setTask(Object task) {
		this.task = task;
	}

	public void apply(ResponsePacket response) {
		this.response = response;
	}

	public int getId() {
		return id;
	}

	public CommandType getType() {
		return type;
	}

	public byte[] getBody() {
		return body;
	}

	public ResponsePacket getResponse() {
		return response;
	}

	public Object getListener() {
		return listener;
	}

	public Object getTask() {
		return task;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public ByteBuffer toByteBuffer() {
		// Narrows the id to a short; ids from RequestManager never pass 32767, so nothing is lost.
		return new RequestPacket((short) id, type, body).toByteBuffer();
	}
}
