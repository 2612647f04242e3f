package b;

import a.ApiRequest;
import a.HexUtils;

import com.bmob.utils.Constants;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC helper; the key bytes, cut or zero-padded to 16, also serve as the IV.
 */
public class AesCipher {

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    public AesCipher() {}

    public static String md5Hex(String string) {
        return HexUtils.toHex(getDigest("MD5").digest(ApiRequest.toBytes(string, Constants.CHARSET)));
    }

    private static MessageDigest getDigest(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * The key string is turned into bytes with the platform default charset and cut or zero-padded
     * to 16. For example, "abc" gives 3 bytes followed by 13 zeros. The same array is used as key
     * and IV, so encrypting and decrypting need the same key string.
     */
    public AesCipher(String key) {
        try {
            byte[] raw = key.getBytes();
            byte[] keyByte = new byte[16];
            for (int i = 0; i < raw.length && i < keyByte.length; i++) {
                keyByte[i] = raw[i];
            }

            keySpec = new SecretKeySpec(keyByte, "AES");
            ivSpec = new IvParameterSpec(keyByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any cipher failure is printed and yields null instead of an exception.
     */
    public byte[] encrypt(byte[] clear) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(clear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decrypt(byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
