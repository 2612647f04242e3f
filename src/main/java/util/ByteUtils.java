package util;

import java.nio.charset.Charset;

import com.bmob.utils.Constants;

/**
 * Numbers and text of the file protocol's frames; numbers are big-endian unless named otherwise.
 */
public final class ByteUtils {

	/** The unsigned value of the bytes: 2 bytes give 0..65535, 4 bytes an int. */
	public static int toInt(byte[] bytes) {
		// Bytes past the fourth shift the first ones out; an empty array gives 0. Example: {0x01,
		// 0x02} gives 258.
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	public static short bytesToShort(byte[] bytes) {
		// Signed, unlike toInt: {0xFF, 0xFF} gives -1.
		return (short) (((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));
	}

	public static String bytesToString(byte[] bytes) {
		return new String(bytes, Charset.forName(Constants.CHARSET));
	}

	public static byte[] intToBytesBigEndian(int value) {
		// Each byte keeps only its 8-bit slice, so a negative value goes out in two's complement:
		// -1 gives FF FF FF FF.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] intToBytesLittleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
