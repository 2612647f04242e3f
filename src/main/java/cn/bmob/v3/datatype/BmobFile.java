package cn.bmob.v3.datatype;

import com.google.gson.JsonElement;

import a.ApiRequest;

import android.content.Context;
import android.util.Base64;

import cn.bmob.v3.listener.UploadFileListener;
import cn.bmob.v3.listener.XListener;
import cn.bmob.v3.requestmanager.RequestCommand;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file stored on the back end: uploaded in blocks through /8/bput, each answered with its
 * ctx, then joined by /8/mkfile, which answers the stored file's name and URL.
 */
public class BmobFile implements Serializable {

	private static final long serialVersionUID = 1L;
	/** Bytes of the file that one /8/bput request carries. */
	private static final int BLOCK_SIZE = 64 * 1024;
	private String filename;
	private String url;
	/**
	 * transient, so a deserialized BmobFile has no file, and uploadblock answers 9008.
	 */
	private transient File file;

	public BmobFile(File file) {
		this.file = file;
	}

	/**
	 * Null until /8/mkfile has answered. The context is not used.
	 */
	public String getFileUrl(Context context) {
		return url;
	}

	public void uploadblock(Context context, UploadFileListener listener) {
		if (file == null || !file.isFile()) {
			listener.onFailure(9008, "the file does not exist.");
			return;
		}
		// Blocks go one at a time, in order, so ctxs ends in the order /8/mkfile needs.
		sendBlock(context, 0, new JSONArray(), listener);
	}

	private void sendBlock(final Context context, final int index, final JSONArray ctxs, final UploadFileListener listener) {
		final long length = file.length();
		// For a 150000-byte file the block ends are 65536, 131072 and 150000. The last block holds
		// 18928 bytes, and progress goes 43, 87, 100. An empty file sends one empty block and
		// reports 100.
		final long end = Math.min(length, (long) (index + 1) * BLOCK_SIZE);
		byte[] block = new byte[(int) (end - (long) index * BLOCK_SIZE)];
		JSONObject data = new JSONObject();
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				in.seek((long) index * BLOCK_SIZE);
				in.readFully(block);
			} finally {
				in.close();
			}
			data.put("block", Base64.encodeToString(block, Base64.NO_WRAP));
		} catch (IOException | JSONException e) {
			// Read errors share code 9008 with a missing file.
			listener.onFailure(9008, e.toString());
			return;
		}
		send(context, "/8/bput", data, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				ctxs.put(result.getAsJsonObject().get("ctx").getAsString());
				listener.onProgress(length == 0 ? 100 : (int) (end * 100 / length));
				// The next block is sent only after this one is answered. A failure stops the
				// chain without calling /8/mkfile.
				if (end < length) {
					sendBlock(context, index + 1, ctxs, listener);
				} else {
					makeFile(context, ctxs, length, listener);
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	private void makeFile(Context context, JSONArray ctxs, long length, final UploadFileListener listener) {
		JSONObject data = new JSONObject();
		try {
			data.put("ctx", ctxs);
			data.put("size", length);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(context, "/8/mkfile", data, new XListener() {
			@Override
			public void onSuccess(JsonElement result) {
				// filename and url are set only when /8/mkfile succeeds.
				filename = result.getAsJsonObject().get("filename").getAsString();
				url = result.getAsJsonObject().get("url").getAsString();
				listener.onSuccess();
			}

			@Override
			public void onFailure(int code, String msg) {
				listener.onFailure(code, msg);
			}
		});
	}

	/** Sends data under the request's "file" branch, which adds the file's name to the sealed params. */
	private void send(Context context, String url, JSONObject data, XListener listener) {
		JSONObject params = new JSONObject();
		try {
			params.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("params", params);
		// The file's name travels under "file" in every request of one upload.
		extras.put("file", file.getName());
		RequestCommand.create(context).execute(new ApiRequest(context, 1, "file", url, extras), listener);
	}
}
