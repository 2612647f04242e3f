package codec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import constant.CipherType;

/**
 * Decrypts the first handshake's payload: AES with a 16-byte key, DES with an 8-byte key, both
 * ECB with PKCS5 padding.
 */
public final class CryptoUtils {

	/**
	 * The enum's name is the algorithm. A key of the wrong length throws InvalidKeyException, and
	 * a wrong key usually fails unpadding.
	 */
	public static byte[] decrypt(byte[] data, byte[] key, CipherType type) throws GeneralSecurityException {
		String algorithm = type.name();
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm));
		return cipher.doFinal(data);
	}
}
