package a;

/**
 * Hex text of bytes, two lower-case digits a byte.
 */
public class HexUtils {

    /**
     * Each byte gives two digits, high nibble first. The & 15 drops the sign, so 0xA5 gives "a5"
     * and -1 gives "ff".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString();
    }
}
