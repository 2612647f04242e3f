package signin;

import java.util.UUID;

/**
 * Stands in for the qq sign-in SDK that e.QQLogin calls: the qq account signed in on the device
 * logs in to the app and the app gets that account's openid for its app id and a token.
 */
public class QQAuth {

	/** The qq account signed in on the device; null when none is. */
	public static String account = "qq-user";

	public interface Listener {
		void onComplete(String openid, String accessToken, long expiresIn);

		void onError(int code, String message);
	}

	private final String appId;

	public QQAuth(String appId) {
		this.appId = appId;
	}

	public void login(Listener listener) {
		if (account == null) {
			listener.onError(-1, "no qq account signed in");
			return;
		}
		String openid = UUID.nameUUIDFromBytes((appId + "/" + account).getBytes()).toString().replace("-", "");
		listener.onComplete(openid, UUID.randomUUID().toString().replace("-", ""), 90 * 24 * 3600);
	}
}
