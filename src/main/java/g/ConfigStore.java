package g;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's settings and cached values (server addresses, app key, secret key, user,
 * session token, file-server settings), kept in SharedPreferences.
 */
public class ConfigStore {

	private final SharedPreferences preferences;

	public ConfigStore(Context context) {
		// Every instance opens the same "bmob_sdk" file, so a value put through one store is seen
		// through all of them.
		preferences = context.getSharedPreferences("bmob_sdk", Context.MODE_PRIVATE);
	}

	public String getValue(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void put(String key, String value) {
		// commit writes synchronously and blocks the calling thread until the write is done.
		preferences.edit().putString(key, value).commit();
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}

	/**
	 * Values are stored as text; one that is missing or not a number gives the default.
	 */
	public long getLong(String key, long defaultValue) {
		try {
			// A key that was never stored reads as "", which fails to parse and so yields the
			// default.
			return Long.parseLong(getValue(key, ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * HMAC-SHA1 of the text under the key, as signURL's token.
	 */
	public static byte[] sign(String text, String key) throws GeneralSecurityException, UnsupportedEncodingException {
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key and the text are both encoded in Constants.CHARSET. Another charset would give a
		// different signature.
		mac.init(new SecretKeySpec(key.getBytes(com.bmob.utils.Constants.CHARSET), "HmacSHA1"));
		return mac.doFinal(text.getBytes(com.bmob.utils.Constants.CHARSET));
	}
}
