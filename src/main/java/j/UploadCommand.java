package j;

import android.content.Context;

import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import util.ByteUtils;

import java.util.Arrays;

import model.UploadFileInfo;

import o.TransferState;

import org.json.JSONObject;

import w.Connection;
import constant.CommandType;
import constants.ErrorCode;
import m.UploadTask;
import packet.RequestPacket;
import packet.ResponsePacket;
import request.ConfigSettings;
import request.RequestManager;
import request.RequestState;

/**
 * 处理文件上传的回应 格式：2字节状态码+1字节步骤+内容 </BR>
 * 步骤0：传输设置（TransferState），从服务端已有的块开始发送；步骤1：已收到的块下标（4字节），发送下一块；
 * 步骤2：上传完成 {"fileName","url"}
 */
public class UploadCommand extends BaseCommandProcessor {
	private ResponsePacket request;
	private Context context;
	private ConfigSettings state;
	private Connection channel;
	private UploadListener listener;

	public UploadCommand() {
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
		this.channel = channel;
		this.state = state;
		request = state.getResponse();
		listener = (UploadListener) state.getListener();
		UploadTask task = UploadTask.getInstance(context);
		try {
			byte[] body = request.getBody();
			int code = ErrorCode.Success.getValue() + ByteUtils.toInt(Arrays.copyOfRange(body, 0, 2));
			ErrorCode resultCode = ErrorCode.fromValue(code);
			if (resultCode != ErrorCode.Success) {
				BmobLog.i("CommandUpload-->状态码错误：" + code);
				fail(code, ErrorCode.getMessage(resultCode));
				return;
			}
			// A body shorter than 3 bytes throws here and is reported as a parse error.
			int step = body[2];
			byte[] content = Arrays.copyOfRange(body, 3, body.length);
			// Any step other than 0 or 1 is taken as completion and must carry {"fileName","url"}.
			if (step == 0) {
				task.setUploadInfo((UploadFileInfo) state.getTask());
				// The task must hold this transfer's file and state before prepare and the first
				// block.
				task.setState(new TransferState(new JSONObject(ByteUtils.bytesToString(content))));
				task.prepare();
				state.setState(RequestState.RUNNING);
				sendBlock(task, task.getSign());
			} else if (step == 1) {
				// The index is of the block the server just took, so the next block sent is index
				// + 1.
				int blockIndex = ByteUtils.toInt(content);
				task.onBlockDone(blockIndex);
				// Read before posting, so the Runnable only carries the final progress value.
				final int progress = task.getProgress(blockIndex);
				final UploadListener callback = listener;
				postResponse(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onProgress(progress);
						}
					}
				});
				sendBlock(task, blockIndex + 1);
			} else {
				JSONObject result = new JSONObject(ByteUtils.bytesToString(content));
				// The tag is saved before the request is marked FINISHED and before the listener
				// hears of it.
				task.saveTransferTag(result.getString("url"));
				finished = true;
				state.setState(RequestState.FINISHED);
				postUploadSuccess(listener, result.getString("fileName"), result.getString("url"));
			}
		} catch (Exception e) {
			BmobLog.i("CommandUpload-->解析数据包错误：" + e);
			fail(ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
		}
	}

	private void sendBlock(UploadTask task, int blockIndex) {
		byte[] block = task.buildUploadPacket(blockIndex);
		// A null block means the file could not be read, and the upload ends with an error.
		if (block == null) {
			fail(ErrorCode.SDK_ERROR_FILE_READ_FAIL.getValue(),
					ErrorCode.getMessage(ErrorCode.SDK_ERROR_FILE_READ_FAIL));
		} else if (channel != null && channel.isOpen()) {
			// Each block reuses the reply's id and command type, so the server matches it to this
			// upload.
			channel.write(new RequestPacket((short) getCommandId(), getCommandType(), block).toByteBuffer());
		} else {
			fail(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(),
					ErrorCode.getMessage(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
		}
	}

	private void fail(int code, String message) {
		// Every failure ends the request. Further replies to it are not processed as a running
		// upload.
		finished = true;
		state.setState(RequestState.ERROR);
		postError(listener, code, message);
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	/** 连接中断时：请求标为出错，下次上传时重新发送 */
	@Override
	public final void release() {
		// A finished request keeps its FINISHED or ERROR state.
		if (!finished && state != null) {
			state.setState(RequestState.ERROR);
		}
	}

	@Override
	public final void clear() {
		RequestManager.getInstance(context).removeRequest(getCommandId(), getCommandType());
	}
}
