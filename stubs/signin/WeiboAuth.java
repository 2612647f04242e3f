package signin;

import java.util.UUID;

/**
 * Stands in for the weibo sign-in SDK that d.WeiboLogin calls: the weibo account signed in on the
 * device authorizes the app and the app gets that account's uid for its app key and a token.
 */
public class WeiboAuth {

	/** The weibo account signed in on the device; null when none is. */
	public static String account = "weibo-user";

	public interface Listener {
		void onComplete(String uid, String accessToken, long expiresIn);

		void onError(int code, String message);
	}

	private final String appKey;
	private final String redirectUrl;

	public WeiboAuth(String appKey, String redirectUrl) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
	}

	public void authorize(Listener listener) {
		if (account == null || redirectUrl == null || redirectUrl.length() == 0) {
			listener.onError(-1, account == null ? "no weibo account signed in" : "no redirect url");
			return;
		}
		String uid = UUID.nameUUIDFromBytes((appKey + "/" + account).getBytes()).toString().replace("-", "");
		listener.onComplete(uid, UUID.randomUUID().toString().replace("-", ""), 7 * 24 * 3600);
	}
}
