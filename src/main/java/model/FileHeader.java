package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header of a download. JSON keys: fileSize, fileType, bufferSize, blockCount, mode (0 big-,
 * 1 little-endian block index sent back), indexMode (0: 2-byte, 1: 4-byte block index received).
 */
public class FileHeader {
	private final long fileSize;
	private final int fileType;
	private final int bufferSize;
	private final int blockCount;
	private final int mode;
	private final int indexMode;

	public FileHeader(JSONObject json) throws JSONException {
		fileSize = json.getLong("fileSize");
		// The opt reads give 0 when a key is missing: big-endian, a 2-byte index and file type 0.
		// The get reads throw instead.
		fileType = json.optInt("fileType");
		bufferSize = json.getInt("bufferSize");
		blockCount = json.getInt("blockCount");
		mode = json.optInt("mode");
		indexMode = json.optInt("indexMode");
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getFileType() {
		return fileType;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getBlockCount() {
		return blockCount;
	}

	public int getMode() {
		return mode;
	}

	public int getIndexMode() {
		return indexMode;
	}
}
