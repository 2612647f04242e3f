/*
 * Handles the second handshake reply. On a success status it writes a heartbeat request and an
 * auth request to the channel, reports to the listener, then replays locally stored unfinished
 * transfer tasks. Any other status, or a parse exception, is reported through onTwoHands.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.utils.BmobLog;
import com.bmob.utils.CommonUtils;

import w.Connection;
import constant.CommandType;
import constants.ErrorCode;
import db.TaskDatabase;
import model.PingRecord;
import packet.ResponsePacket;
import request.RequestManager;
import request.RequestState;
import task.TransferTask;
import util.ByteUtils;

import java.util.List;

import request.ConfigSettings;

/**
 * 第二次握手命令处理器
 */
public class SecondHandshakeCommand extends BaseCommandProcessor {
	private ResponsePacket request;
	private Context context;
	private ShakeHandListener listener;
	
	public SecondHandshakeCommand() {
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
	public final void process(Context context, Connection channel,
			ConfigSettings state) {
		this.context = context;
		request = state.getResponse();
		// The stored listener must be a ShakeHandListener for this cast; null is allowed since
		// each use is checked.
		listener = (ShakeHandListener)state.getListener();
		try {
			// Only the first two body bytes are read; the rest of the body is ignored.
			byte[] resultCodeValue = request.getBody();
			byte[] resultCode = new byte[2];
			for(int i=0;i<resultCode.length;i++){
				resultCode[i] = resultCodeValue[i];
			}
			// Uses the same offset decoding as the first handshake, so a zero status field gives
			// Success.
			int code = ErrorCode.Success.getValue() + ByteUtils.toInt(resultCode);
			BmobLog.i("command:Two hand返回码= "+code);
			ErrorCode resultCodes = ErrorCode.fromValue(code);
			if(resultCodes==ErrorCode.Success){
				// 发送心跳请求和认证请求
				ConfigSettings heartbeatRequest = RequestManager.getInstance(context).createHeartbeatRequest();
				ConfigSettings authRequest = RequestManager.getInstance(context).createAuthRequest(null);
				// With a closed or null channel nothing is sent and both requests are marked
				// ERROR.
				if (channel != null && channel.isOpen()) {
					channel.write(heartbeatRequest.toByteBuffer());
					channel.write(authRequest.toByteBuffer());
				}else{
					heartbeatRequest.setState(RequestState.ERROR);
					authRequest.setState(RequestState.ERROR);
				}
				// The listener hears success even if the requests could not be written.
				if(this.listener!=null){
					this.listener.onTwoHands(channel, code, "success");
				}
				//只要连接上服务端，则获取本地的未完成的请求，发送请求到服务端进行处理
				resendUnfinishedTasks(context,channel);
			}else{
				BmobLog.i("command:Two hand返回错误："+code);
				if(this.listener!=null){
					this.listener.onTwoHands(channel, code, ErrorCode.getMessage(resultCodes));
				}
			}
		} catch (Exception e) {
			BmobLog.i("command:Two hand："+e);
			if(this.listener!=null){
				this.listener.onTwoHands(channel, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
			}
		}
	}
	
	/**
	 * 重新发送未完成的请求
	 */
	private void resendUnfinishedTasks(Context context,final Connection channel) {
			// The task list comes from CommonUtils with its flag set to true; a null or empty list
			// does nothing.
			List<TransferTask> tasks = CommonUtils.getTaskList(context,true);
			if(tasks!=null && tasks.size()>0){
				for(int i=0;i<tasks.size();i++){
					final TransferTask task = tasks.get(i);
					List<PingRecord> pings = TaskDatabase
							.getInstance(context).getPings(
									task.getTaskId());
					// Pings are marked done before the resend, and the same list is then passed
					// along.
					TaskDatabase
							.getInstance(context)
							.markPingsDone(
									task.getTaskId(),
									pings);
					RequestManager
							.getInstance(context)
							.resendRequest(
									channel,
									task.getRequestData(),
									pings,
									new CommonListener() {

										// Only a successful resend deletes the finished pings and
										// the task record; onError leaves them in place.
										@Override
										public void onSuccess() {
											// 执行成功之后，删除该任务的记录
											TaskDatabase
													.getInstance(
															context)
													.deleteFinishedPings(
															task.getTaskId());
											TaskDatabase
													.getInstance(
															context)
													.deleteTask(
															task.getTaskId());
										}

										@Override
										public void onError(int code,
												String msg) {
											
										}
									});
				}
			}
	}
	
	@Override
	public final boolean isFinished() {
		// Always true regardless of the status.
		return true;
	}

	@Override
	public final void release() {
		
	}

	@Override
	public final void clear() {
		// Removes this request by the reply's id and type.
		RequestManager.getInstance(context).removeRequest(
				getCommandId(), getCommandType());
	}
}
