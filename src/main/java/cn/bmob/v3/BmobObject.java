package cn.bmob.v3;

import com.google.gson.JsonElement;

import a.ApiRequest;

import android.content.Context;

import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import g.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A record of a table on the back end; subclasses' fields are its columns.
 */
public class BmobObject implements Serializable {

	/**
	 * Fixed so serialized objects still match after fields change.
	 */
	private static final long serialVersionUID = 1L;
	private String objectId;
	private String createdAt;
	private String updatedAt;
	/** Increments for the next update, each {"key":..,"__op":"Increment","amount":..}. */
	protected transient List<JSONObject> increments = new ArrayList<JSONObject>();

	/** The table's name: the class's simple name. */
	public String getTableName() {
		// Renaming a subclass changes the table it reads and writes.
		return getClass().getSimpleName();
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	/** Adds amount to the column key with the next update. */
	public void increment(String key, Number amount) {
		// put throws for a null key or a non-finite amount. Then the increment is dropped, and
		// only a stack trace is printed.
		try {
			JSONObject increment = new JSONObject();
			increment.put("key", key);
			increment.put("__op", "Increment");
			increment.put("amount", amount);
			increments.add(increment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The object's fields that are set, as the data of a request. */
	protected JSONObject gjData() {
		try {
			return new JSONObject(JsonUtils.toJson(this));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(Context context) {
		update(context, null);
	}

	public void update(Context context, UpdateListener listener) {
		update(context, getObjectId(), listener);
	}

	/** Writes the object's fields and pending increments to the record objectId. */
	public void update(Context context, String objectId, final UpdateListener listener) {
		JSONObject params = new JSONObject();
		try {
			JSONObject args = gjData();
			// These columns are kept by the server and are never sent as data.
			args.remove("objectId");
			args.remove("createdAt");
			args.remove("updatedAt");
			// An increment replaces a plain value of the same column. For example,
			// increment("score", 2) sends "score":{"__op":"Increment","amount":2}, because "key"
			// is taken out of the op.
			for (JSONObject increment : increments) {
				args.put((String) increment.remove("key"), increment);
			}
			// Pending increments are cleared before the request is sent, whether or not it
			// succeeds.
			increments.clear();
			params.put("data", args);
			params.put("c", getTableName());
			// This objectId may differ from the object's own. The object's fields still go to this
			// record.
			params.put("objectId", objectId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("params", params);
		RequestCommand.create(context).execute(new ApiRequest(context, 1, "api", "/8/update", extras), new XListener() {
			@Override
			public void onSuccess(JsonElement data) {
				// Only updatedAt is taken from the reply. Other fields stay as they were.
				setUpdatedAt(data.getAsJsonObject().get("updatedAt").getAsString());
				if (listener != null) {
					listener.onSuccess();
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				if (listener != null) {
					listener.onFailure(code, msg);
				}
			}
		});
	}
}
