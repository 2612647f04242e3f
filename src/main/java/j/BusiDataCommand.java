package j;

import android.content.Context;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.utils.BmobLog;

import util.ByteUtils;

import java.util.Arrays;

import org.json.JSONObject;

import g.ConfigStore;
import w.Connection;
import constant.CommandType;
import constants.ErrorCode;
import packet.ResponsePacket;
import request.ConfigSettings;
import request.RequestManager;

/**
 * 处理业务数据的回应 格式：2字节状态码+内容，按请求体首字节（所请求的内容）处理：
 * 配置信息、网络IP、缩略图、任务上报
 */
public class BusiDataCommand extends BaseCommandProcessor {
	private ResponsePacket request;
	private Context context;

	public BusiDataCommand() {
		super();
	}

	@Override
	public final int getCommandId() {
		return request.getCommandId();
	}

	@Override
	public final CommandType getCommandType() {
		return request.getCommandType();
	}

	@Override
	public final void process(Context context, Connection channel, ConfigSettings state) {
		this.context = context;
		request = state.getResponse();
		// Set before parsing, so even a failing reply finishes the request.
		finished = true;
		byte[] asked = state.getBody();
		Object listener = state.getListener();
		// An empty request body leaves nothing to match the reply against, so it is dropped
		// without calling back.
		if (asked.length == 0) {
			BmobLog.i("CommandBusiData-->无对应的请求：" + request.getCommandId());
			return;
		}
		try {
			byte[] body = request.getBody();
			// The reply's 2-byte code is offset by 30000: 0 gives Success, 1 gives 30001, a server
			// error.
			int code = ErrorCode.Success.getValue() + ByteUtils.toInt(Arrays.copyOfRange(body, 0, 2));
			// An unlisted code gives null, which is not Success, so the caller gets the generic
			// message.
			ErrorCode resultCode = ErrorCode.fromValue(code);
			if (resultCode != ErrorCode.Success) {
				BmobLog.i("CommandBusiData-->状态码错误：" + code);
				answerError(listener, code, ErrorCode.getMessage(resultCode));
				return;
			}
			String content = ByteUtils.bytesToString(Arrays.copyOfRange(body, 2, body.length));
			ConfigStore store = new ConfigStore(context);
			// The listener's type must match what was asked. A wrong cast throws, and the catch
			// reports it as a parse error.
			if (asked[0] == RequestManager.SETTINGS) {
				JSONObject json = new JSONObject(content);
				store.put("userFileLimit", String.valueOf(json.getLong("userFileLimit")));
				store.put("userScaleModels", json.getJSONArray("userScaleModels").toString());
				// signURL takes local seconds minus this as the server's time
				store.put("server_interval",
						String.valueOf(System.currentTimeMillis() / 1000 - json.getLong("serverTime")));
				if (listener != null) {
					((CommonListener) listener).onSuccess();
				}
			} else if (asked[0] == RequestManager.NETWORK_IP) {
				store.put("network_ip", content);
				if (listener != null) {
					((CommandListener) listener).onSuccess(content);
				}
			} else if (asked[0] == RequestManager.THUMBNAIL) {
				final JSONObject json = new JSONObject(content);
				final ThumbnailListener callback = (ThumbnailListener) listener;
				final String fileName = json.getString("fileName");
				final String url = json.getString("url");
				// Only the thumbnail callback goes through the main thread. The other callbacks
				// run on this thread.
				postResponse(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onSuccess(fileName, url);
						}
					}
				});
			} else if (listener != null) {
				((CommonListener) listener).onSuccess();
			}
		} catch (Exception e) {
			BmobLog.i("CommandBusiData-->解析数据包错误：" + e);
			answerError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
		}
	}

	/** 缩略图的回调投递到主线程，其余为库内部的回调，直接调用 */
	private void answerError(Object listener, int code, String message) {
		// Any other non-null listener must be a BaseListener, or the cast throws.
		if (listener instanceof ThumbnailListener) {
			postError((ThumbnailListener) listener, code, message);
		} else if (listener != null) {
			((BaseListener) listener).onError(code, message);
		}
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	@Override
	public final void release() {
		clear();
	}

	@Override
	public final void clear() {
		// Called by release as well, so a dropped connection also removes this request.
		RequestManager.getInstance(context).removeRequest(getCommandId(), getCommandType());
	}
}
