package com.bmob.utils;

import android.content.Context;

import b.AesCipher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.ScaleModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

import db.TaskDatabase;
import task.TransferTask;

public final class CommonUtils {

	/** Pings read back with each stored task. */
	private static final int MAX_PING_COUNT = 10;

	/**
	 * The first file server's host, the `extra_ip` setting: FirstHandshakeCommand builds its DES key
	 * from its IPv4 bytes. `first` false gives the built-in host alone.
	 */
	public static String getServerHost(boolean first) {
		String host = "socket.example";
		// With Bmob.spUtil null the setting cannot be read, so the built-in host is given.
		return first && cn.bmob.v3.Bmob.spUtil != null ? cn.bmob.v3.Bmob.spUtil.getValue("extra_ip", host) : host;
	}

	/** The share of total that current is, in percent. */
	public static int calcPercent(int current, int total) {
		// Multiplies in long, so large byte counts do not overflow. For example, 3 of 8 gives 37.
		// A total of 0 throws ArithmeticException.
		return (int) (current * 100L / total);
	}

	/** The transfer tasks still stored. */
	public static List<TransferTask> getTaskList(Context context, boolean extractPing) {
		return TaskDatabase.getInstance(context).getTasks(context, extractPing, MAX_PING_COUNT);
	}

	/** The JSON value of the text (object, array, ...), or null when it is empty or not JSON. */
	public static Object parseJson(String text) {
		try {
			// Empty text throws inside nextValue and gives null here.
			return new JSONTokener(text).nextValue();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The scale models of the stored settings, a JSON array of ScaleModel objects, by id; null
	 * when the value is not such an array.
	 */
	public static Map<Integer, ScaleModel> toScaleModels(Object json) {
		// One element that is not an object makes the whole result null. A repeated id keeps the
		// last model.
		if (!(json instanceof JSONArray)) {
			return null;
		}
		JSONArray array = (JSONArray) json;
		Map<Integer, ScaleModel> models = new HashMap<Integer, ScaleModel>();
		try {
			for (int i = 0; i < array.length(); i++) {
				ScaleModel model = new ScaleModel(array.getJSONObject(i));
				models.put(model.getId(), model);
			}
		} catch (JSONException e) {
			return null;
		}
		return models;
	}

	/**
	 * The cache name of a local file's thumbnail: the MD5 of its path, then model, size and
	 * quality; ".png" for a PNG source, else ".jpg".
	 */
	public static String getThumbnailName(String filePath, int modelId, int width, int height, int quality) {
		String hash = AesCipher.md5Hex(filePath);
		// The path is lower-cased first, so "A.PNG" gives ".png". ThumbnailLoader then writes PNG
		// because the name ends that way. For example, model 3, 200x100, quality 80 gives hash +
		// "_3_200x100_80.jpg".
		String extension = filePath.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
		return hash + "_" + modelId + "_" + width + "x" + height + "_" + quality + extension;
	}
}
