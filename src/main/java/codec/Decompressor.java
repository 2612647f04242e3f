package codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import i.StreamUtils;

/**
 * Inflates data of a compression type; type 1 is gzip, the only one the server sends. The
 * dictionary is taken as the callers pass it (null); gzip uses none.
 */
public final class Decompressor {
	private final byte[] data;
	private final byte type;

	/**
	 * The dictionary is not kept; gzip has no use for one.
	 */
	public Decompressor(byte[] data, byte[] dictionary, byte type) {
		this.data = data;
		this.type = type;
	}

	public byte[] decompress() throws IOException {
		// Any type other than 1 fails before the data is read.
		if (type != 1) {
			throw new IOException("unknown compression type " + type);
		}
		// The constructor reads the gzip header, so data that is not gzip throws IOException here.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			StreamUtils.copy(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
