package o;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the server takes an upload. JSON keys: bufferSize, sign (TransferStatus SIGN_NEW or
 * SIGN_CONTINUE), completedCount (blocks it holds), mode (0 big-, 1 little-endian block index),
 * compressType.
 */
public class TransferState {
	private final int bufferSize;
	private final int sign;
	private final int completedCount;
	private final int mode;
	private final int compressType;

	public TransferState(JSONObject json) throws JSONException {
		// Only bufferSize is required. The others default to 0: SIGN_NEW, no blocks held,
		// big-endian, compressType 0.
		bufferSize = json.getInt("bufferSize");
		sign = json.optInt("sign");
		completedCount = json.optInt("completedCount");
		mode = json.optInt("mode");
		compressType = json.optInt("compressType");
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getSign() {
		return sign;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public int getMode() {
		return mode;
	}

	public int getCompressType() {
		return compressType;
	}
}
