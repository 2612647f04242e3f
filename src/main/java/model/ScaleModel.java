package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A thumbnail size from the settings (userScaleModels). JSON keys: id, width, height.
 */
public class ScaleModel {
	private final int id;
	private final int width;
	private final int height;

	public ScaleModel(JSONObject json) throws JSONException {
		// All three keys are required. Nothing here checks that id is within 1 to 6.
		id = json.getInt("id");
		width = json.getInt("width");
		height = json.getInt("height");
	}

	public int getId() {
		return id;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
