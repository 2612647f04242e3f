package g;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import a.ApiRequest;
import b.AesCipher;

import com.bmob.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's identity as the back end sees it: its app key, and what each request carries.
 */
public class AppInfo {

	/** The settings of the app that setAppKey was given; sealParams reads the secret key from them. */
	private static ConfigStore store;

	/** Keeps the app key that Bmob.initialize is given. */
	public static void setAppKey(Context context, String appKey) {
		store = new ConfigStore(context);
		store.put("appKey", appKey);
	}

	public static String getAppKey(Context context) {
		// Returns "" until setAppKey has run for this app.
		return new ConfigStore(context).getValue("appKey", "");
	}

	/**
	 * Headers of every request: the User-Agent, whose digest keys the secret request, and the
	 * app key, by which the server finds the secret key that seals the others.
	 */
	public static Map<String, String> getHeaders(Context context, String url) {
		Map<String, String> headers = new HashMap<String, String>();
		// The installation id makes the User-Agent, and with it the secret request's key, differ
		// per install.
		headers.put("User-Agent", "Android/" + Build.VERSION.RELEASE + " (" + context.getPackageName() + "; " + getInstallationId(context) + ")");
		headers.put("Content-Type", "text/plain; charset=" + Constants.CHARSET);
		headers.put("App-Key", getAppKey(context));
		return headers;
	}

	/** The app's sign: the digest of its package name and app key. */
	public static String getAppSign(Context context) {
		// The app key is read back from storage, so this sign depends on setAppKey having run
		// first.
		return AesCipher.md5Hex(context.getPackageName() + getAppKey(context));
	}

	/** This installation's id, made on first use and kept. */
	public static String getInstallationId(Context context) {
		ConfigStore config = new ConfigStore(context);
		String id = config.getValue("installationId", "");
		// Clearing the app's data makes a new id, which changes the User-Agent and the
		// secret-request key.
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			config.put("installationId", id);
		}
		return id;
	}

	/** Seconds since the epoch. */
	public static long getTimeStamp() {
		// Integer division truncates: 1500 ms gives 1 second.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Seals a request's params with the stored secret key; "" while none is stored (RequestCommand
	 * seals the request again once the secret request has brought one).
	 */
	public static String sealParams(String params) {
		String key = store == null ? "" : store.getValue("secretKey", "");
		return key.length() == 0 ? "" : seal(key, params);
	}

	/** Seals the secret request with a 16-byte key: the first half of the User-Agent's MD5 hex. */
	public static String sealSecretRequest(Context context, String userAgent, String params) {
		// The MD5 hex is 32 characters, of which the first 16 are kept.
		return seal(AesCipher.md5Hex(userAgent).substring(0, 16), params);
	}

	private static String seal(String key, String text) {
		byte[] sealed = new AesCipher(key).encrypt(ApiRequest.toBytes(text, Constants.CHARSET));
		// NO_WRAP leaves no line breaks in the sealed text.
		return Base64.encodeToString(sealed, Base64.NO_WRAP);
	}
}
