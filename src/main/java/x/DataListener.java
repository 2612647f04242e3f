package x;

import w.DataChunk;

/**
 * Gets the bytes of each read of a connection, on the connection's reading thread.
 */
public interface DataListener {
	/**
	 * A chunk is one read, not one frame; the listener joins and splits frames itself.
	 */
	void onData(DataChunk data);
}
