package request;

import android.content.Context;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import constant.CommandType;
import constant.TransferStatus;
import constants.ErrorCode;
import db.TaskDatabase;
import g.AppInfo;
import model.DownloadInfo;
import model.JobServerInfo;
import model.PingAddress;
import model.PingRecord;
import model.UploadFileInfo;
import w.Connection;

/**
 * Gives request ids (1..32767, so they read back the same as a signed short), builds each
 * request's body, and holds the requests that wait for a reply by (id, type) until their
 * processor removes them. Heartbeat and auth get no reply and are not held. Under GetBusiData
 * the first body byte says what is asked; j.BusiDataCommand reads it to handle the reply.
 */
public final class RequestManager {
	public static final byte SETTINGS = 0;
	public static final byte NETWORK_IP = 1;
	public static final byte THUMBNAIL = 2;
	public static final byte TASK_REPORT = 3;
	public static final byte FETCH = 4;

	private static volatile RequestManager instance;
	private final Context context;
	private final Map<String, ConfigSettings> requests = new ConcurrentHashMap<String, ConfigSettings>();
	private int lastId;

	private RequestManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static RequestManager getInstance(Context context) {
		if (instance == null) {
			synchronized (RequestManager.class) {
				if (instance == null) {
					instance = new RequestManager(context);
				}
			}
		}
		return instance;
	}

	private synchronized int nextId() {
		// Cycles 1..32767: the first call gives 1, and after 32767 comes 32767 % 32767 + 1 = 1, so
		// an id is never 0 and never negative as a short.
		lastId = lastId % Short.MAX_VALUE + 1;
		return lastId;
	}

	private static String key(int id, CommandType type) {
		// The type is part of the key, so requests of different types may share an id without
		// replacing each other.
		return id + ":" + type;
	}

	private ConfigSettings create(CommandType type, Object listener, Object task, byte[] body) {
		ConfigSettings settings = new ConfigSettings(nextId(), type, listener);
		settings.setTask(task);
		settings.setBody(body);
		return settings;
	}

	private ConfigSettings hold(CommandType type, Object listener, Object task, byte[] body) {
		ConfigSettings settings = create(type, listener, task, body);
		// A held request with the same id and type replaces the earlier one; ids only repeat after
		// 32767 requests.
		requests.put(key(settings.getId(), type), settings);
		return settings;
	}

	/**
	 * ConcurrentHashMap iteration has no order, so with several held requests of one type any one
	 * of them may come back.
	 */
	private ConfigSettings findHeld(CommandType type) {
		for (ConfigSettings settings : requests.values()) {
			if (settings.getType() == type) {
				return settings;
			}
		}
		return null;
	}

	private static byte[] bytes(String text) {
		try {
			// An unknown charset is a setup fault, not a caller's, so it is rethrown unchecked.
			return text.getBytes(Constants.CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] busi(byte kind, String text) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The kind byte leads so the reply handler can tell what this GetBusiData request asked
		// for.
		body.write(kind);
		byte[] rest = bytes(text);
		body.write(rest, 0, rest.length);
		return body.toByteArray();
	}

	/** Writes a held request, or drops it and tells its listener when the connection is closed. */
	private void send(Connection channel, ConfigSettings settings, BaseListener listener) {
		// The request was held before sending, so it is removed here when it cannot be written;
		// otherwise it would stay held with no reply to remove it.
		if (channel != null && channel.isOpen()) {
			channel.write(settings.toByteBuffer());
		} else {
			removeRequest(settings.getId(), settings.getType());
			if (listener != null) {
				listener.onError(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(),
						ErrorCode.getMessage(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
			}
		}
	}

	public ConfigSettings findSettings(int id, CommandType type) {
		return requests.get(key(id, type));
	}

	public void removeRequest(int id, CommandType type) {
		requests.remove(key(id, type));
	}

	/** The first handshake still waiting for its reply, if any. */
	public ConfigSettings getCached() {
		return findHeld(CommandType.ShakeHands_One);
	}

	/** A first handshake: the app key. */
	public ConfigSettings load(ShakeHandListener listener) {
		// Held, so the reply can be matched by id and type and found again by getCached.
		return hold(CommandType.ShakeHands_One, listener, null, bytes(AppInfo.getAppKey(context)));
	}

	public ConfigSettings getSecondHandRequest() {
		return findHeld(CommandType.ShakeHands_Two);
	}

	/** A second handshake: {"appKey","host","port"}, the job server it was sent to. */
	public ConfigSettings createSecondHandRequest(JobServerInfo info, ShakeHandListener listener) {
		try {
			JSONObject json = new JSONObject().put("appKey", AppInfo.getAppKey(context))
					.put("host", info.getHost()).put("port", info.getPort());
			return hold(CommandType.ShakeHands_Two, listener, info, bytes(json.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A heartbeat: no body. */
	public ConfigSettings createHeartbeatRequest() {
		// Not held: a heartbeat gets no reply to match.
		return create(CommandType.Heartbeat, null, null, new byte[0]);
	}

	/** Binds the connection to the app: the app key. */
	public ConfigSettings createAuthRequest(CommonListener listener) {
		return create(CommandType.Authentication, listener, null, bytes(AppInfo.getAppKey(context)));
	}

	/** Asks for the client's settings. */
	public void fetch(Connection channel, CommonListener listener) {
		// Unlike the create methods, this one sends at once and needs the connection.
		send(channel, hold(CommandType.GetBusiData, listener, null, new byte[] { SETTINGS }), listener);
	}

	public ConfigSettings findUploadRequest(String filePath, long fileSize) {
		for (ConfigSettings settings : requests.values()) {
			if (settings.getTask() instanceof UploadFileInfo) {
				UploadFileInfo info = (UploadFileInfo) settings.getTask();
				// Path and size must both match, so the same path with a new size counts as a new
				// upload.
				if (info.getFilePath().equals(filePath) && info.getFileSize() == fileSize) {
					return settings;
				}
			}
		}
		return null;
	}

	/** An upload: {"fileName","fileSize","fileType"}; the server answers with how to send it. */
	public ConfigSettings createUploadRequest(String filePath, UploadListener listener) {
		UploadFileInfo info = new UploadFileInfo(filePath);
		try {
			JSONObject json = new JSONObject().put("fileName", info.getFileName())
					.put("fileSize", info.getFileSize()).put("fileType", info.getFileType());
			return hold(CommandType.UpLoad, listener, info, bytes(json.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public ConfigSettings findDownloadRequest(String fileName) {
		for (ConfigSettings settings : requests.values()) {
			if (settings.getTask() instanceof DownloadInfo
					&& ((DownloadInfo) settings.getTask()).getFileName().equals(fileName)) {
				return settings;
			}
		}
		return null;
	}

	/** A download: the file name; it resumes when a record of the file is not marked done. */
	public ConfigSettings createDownloadRequest(String fileName, DownloadListener listener) {
		TaskDatabase db = TaskDatabase.getInstance(context);
		// Resumes only when a record exists and its state is not 1 (done); no record, or a
		// finished one, starts from the beginning.
		int type = db.hasDownload(fileName) && db.getDownloadState(fileName) != 1 ? TransferStatus.RESUME
				: TransferStatus.START;
		// The body is the bare file name, with no JSON around it.
		return hold(CommandType.Download, listener, new DownloadInfo(fileName, type), bytes(fileName));
	}

	/** A thumbnail of an uploaded file: {"fileName","modelId"}. */
	public ConfigSettings createThumbnailRequest(String fileName, int modelId, ThumbnailListener listener) {
		try {
			JSONObject json = new JSONObject().put("fileName", fileName).put("modelId", modelId);
			// The task is the file name, so the reply can be tied back to the file it is for.
			return hold(CommandType.GetBusiData, listener, fileName, busi(THUMBNAIL, json.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Asks the server for the client's address as the server sees it. */
	public void requestNetworkIp(Connection channel, CommandListener listener) {
		send(channel, hold(CommandType.GetBusiData, listener, null, new byte[] { NETWORK_IP }), listener);
	}

	/** Reports a task: {"edata","pings":[{ip,port,nettype,pversion,ptype,pos,est,eet,rs,er,rt,eds}]}. */
	public void resendRequest(Connection channel, String requestData, List<PingRecord> pings,
			CommonListener listener) {
		try {
			JSONArray array = new JSONArray();
			for (PingRecord ping : pings) {
				PingAddress addr = ping.getAddress();
				// The port is kept as a short, so & 0xFFFF undoes the sign: 50000 is held as
				// -15536 and sent as 50000.
				array.put(new JSONObject().put("ip", addr.getIp()).put("port", addr.getPort() & 0xFFFF)
						.put("nettype", addr.getNetType()).put("pversion", addr.getPversion())
						.put("ptype", addr.getPtype()).put("pos", addr.getPosition()).put("est", ping.getEst())
						.put("eet", ping.getEet()).put("rs", ping.getRs()).put("er", ping.getEr())
						.put("rt", ping.getRt()).put("eds", ping.getEds()));
			}
			JSONObject json = new JSONObject().put("edata", requestData).put("pings", array);
			send(channel, hold(CommandType.GetBusiData, listener, null, busi(TASK_REPORT, json.toString())),
					listener);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
