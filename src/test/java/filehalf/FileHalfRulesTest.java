package filehalf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import codec.CryptoUtils;
import codec.Decompressor;
import com.bmob.utils.TaskUtils;
import constant.CipherType;
import constants.ErrorCode;
import constants.FileType;
import model.JobServerInfo;
import util.ByteUtils;

/** Rules the file half's jobs rest on: frame numbers, the sealed handshake, codes, types. */
@RunWith(RobolectricTestRunner.class)
public class FileHalfRulesTest {

	@Test
	public void frameNumbersAreBigEndianAndTwoByteReadsUnsigned() {
		assertEquals(0xFFFE, ByteUtils.toInt(new byte[] { (byte) 0xFF, (byte) 0xFE }));
		assertEquals(0x01020304, ByteUtils.toInt(new byte[] { 1, 2, 3, 4 }));
		assertEquals((short) 0x0102, ByteUtils.bytesToShort(new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ByteUtils.intToBytesBigEndian(0x01020304));
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, ByteUtils.intToBytesLittleEndian(0x01020304));
		assertEquals("文件", ByteUtils.bytesToString("文件".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
	}

	@Test
	public void sealedHandshakePayloadOpensToTheJobServer() throws Exception {
		byte[] aesKey = "0123456789abcdef".getBytes("UTF-8");
		byte[] desKey = { 127, 0, 0, 1, 'k', 'e', 'y', '1' };
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		gzip.write("{\"host\":\"127.0.0.1\",\"port\":20008}".getBytes("UTF-8"));
		gzip.close();
		byte[] sealed = seal("AES", aesKey, seal("DES", desKey, zipped.toByteArray()));

		byte[] open = CryptoUtils.decrypt(sealed, aesKey, CipherType.AES);
		open = CryptoUtils.decrypt(open, desKey, CipherType.DES);
		open = new Decompressor(open, null, (byte) 1).decompress();
		JobServerInfo info = new JobServerInfo(new JSONObject(ByteUtils.bytesToString(open)));
		assertEquals("127.0.0.1", info.getHost());
		assertEquals(20008, info.getPort());
	}

	private static byte[] seal(String algorithm, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
		return cipher.doFinal(data);
	}

	@Test
	public void replyCodesMapToSuccessOrUnknown() {
		assertEquals(ErrorCode.Success, ErrorCode.fromValue(30000 + ByteUtils.toInt(new byte[] { 0, 0 })));
		ErrorCode serverError = ErrorCode.fromValue(30000 + ByteUtils.toInt(new byte[] { 0, 7 }));
		assertNull(serverError);
		assertFalse(ErrorCode.getMessage(serverError).isEmpty());
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST,
				ErrorCode.fromValue(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue()));
	}

	@Test
	public void imagesAreKnownByExtensionInAnyCase() {
		assertTrue(FileType.isImage(FileType.fromPath("/sdcard/DCIM/a.b.JPG").code));
		assertFalse(FileType.isImage(FileType.fromPath("notes.txt").code));
		assertNull(FileType.fromPath("/sdcard/README"));
		assertFalse(FileType.isImage(0));
	}

	@Test
	public void transferTasksFetchAtLeastOnce() {
		assertEquals(1, TaskUtils.getCount(0, "jpg"));
		assertEquals(1, TaskUtils.getCount(100, ""));
		assertEquals(1, TaskUtils.getCount(Long.MAX_VALUE, "jpg"));
		assertTrue(TaskUtils.getCount(1024, "jpg") > 1);
	}
}
