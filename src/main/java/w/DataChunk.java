package w;

/**
 * The bytes of one read of a connection.
 */
public final class DataChunk {
	private final byte[] data;

	public DataChunk(byte[] data) {
		// The array is kept as given; Connection passes a new copy for each read.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
