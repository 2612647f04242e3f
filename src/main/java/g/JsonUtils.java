package g;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Objects to JSON and back, through Gson.
 */
public class JsonUtils {

	/**
	 * One shared Gson instance; Gson is thread-safe.
	 */
	private static final Gson GSON = new Gson();

	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	public static Map<String, Object> toMap(String json) {
		// Gson reads untyped numbers as Double, so 3 comes back as 3.0.
		return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
	}

	/** The object that the JSON describes; null for empty text. */
	public static <T> T fromJson(String json, Class<T> clazz) {
		return GSON.fromJson(json, clazz);
	}
}
