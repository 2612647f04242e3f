package constant;

/**
 * Names of the two ciphers; no key, mode or padding is tied to them here.
 */
public enum CipherType {
	AES, DES
}
