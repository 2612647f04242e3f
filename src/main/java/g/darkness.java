package g;

import android.content.Context;

/**
 * The app's identity as the back end sees it: its app key, and what each request carries.
 */
public class darkness {

	/** Keeps the app key that Bmob.initialize is given. */
	public static void Z(Context context, String appKey) {
		new ConfigStore(context).put("appKey", appKey);
	}

	public static String getAppKey(Context context) {
		return new ConfigStore(context).getValue("appKey", "");
	}
}
