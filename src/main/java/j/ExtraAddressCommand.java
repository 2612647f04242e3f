/*
 * Parses an address response made of two status bytes followed by a JSON array of task entries.
 * Entries of post type 0 save an extra ip and port in ConfigStore. Download entries become
 * TransferTasks queued on the TaskWorker singleton, which first asks the server for a network ip
 * when none is stored. Failures are only logged.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.CommandListener;
import com.bmob.utils.BmobLog;

import util.ByteUtils;

import model.TaskData;

import g.ConfigStore;
import w.Connection;
import constant.CommandType;
import constant.PostType;
import constants.ErrorCode;
import packet.ResponsePacket;
import request.RequestManager;
import task.TaskWorker;
import task.TransferTask;

import org.json.JSONArray;
import org.json.JSONObject;

import request.ConfigSettings;

/**
 * 处理额外地址命令：
 * 解析返回的地址列表，保存外部地址，或为文件任务启动下载。
 */
public class ExtraAddressCommand extends BaseCommandProcessor {
	private ResponsePacket request;

	public ExtraAddressCommand() {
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
		request = state.getResponse();
		if(request!=null){
			byte[] body;
			try {
				body = request.getBody();
				byte[] ext = new byte[2];
				for(int i=0;i<ext.length;i++){
					ext[i] = body[i];
				}
				// Uses the same offset scheme as the other commands, so a zero status field gives
				// Success.
				int resultCode = ErrorCode.Success.getValue() + ByteUtils.toInt(ext);
				ErrorCode errorCode = ErrorCode
						.fromValue(resultCode);
				if (errorCode == ErrorCode.Success) {
					// Unlike the download reply there is no main-command byte, so the JSON starts
					// at offset 2.
					byte[] extra = new byte[body.length - 2];
					for (int i = 0; i < extra.length; i++) {
						extra[i] = body[i + 2];
					}
					String json = ByteUtils.bytesToString(extra);
					JSONArray array = new JSONArray(json);
					if (array.length() > 0) {
						for(int i=0,size=array.length();i<size;i++){
							JSONObject item = array.getJSONObject(i);
							// 构造下载网络任务数据
							final TaskData tds = new TaskData(item);
							// A new store is built for each entry, and a later entry of type 0
							// overwrites earlier saved values.
							ConfigStore store = new ConfigStore(context);
							if(tds.getPostType()==0){
								String ip = tds.getIp();
								String port = tds.getPort();
								store.put("extra_ip", ip);
								store.put("extra_port", port);
							}else if(tds.getPostType()==PostType.DOWNLOAD){
								final TaskWorker worker = TaskWorker.getInstance(context);
								String host = store.getValue("network_ip", "");
								// An empty stored network ip means none is known; the server's
								// answer then becomes the task's host string.
								if(host.equals("")){
									//拿不到,向服务端请求网络IP
									RequestManager.getInstance(context).requestNetworkIp(channel, new CommandListener() {
										
										@Override
										public final void onSuccess(Object object) {
											TransferTask task = new TransferTask(context, channel, tds,(String) object);
											worker.addTask(task);
											// Each task starts another thread running the same
											// worker instance.
											new Thread(worker).start();
										}
										
										// A failed ip request leaves this entry's task uncreated.
										@Override
										public final void onError(int code, String msg) {
											
										}
									});
								}else{
									TransferTask task = new TransferTask(context, channel, tds,host);
									worker.addTask(task);
									new Thread(worker).start();
								}
							}
						}
					}
				} else {
					BmobLog.i("CommandExtraAddress-->状态码错误："+resultCode);
				}
			} catch (Exception e) {
				BmobLog.i("CommandExtraAddress解析返回的数据出错："+e);
			}
		}
	}

	@Override
	public final boolean isFinished() {
		// Returns the inherited flag; nothing in this class sets it.
		return finished;
	}

	@Override
	public final void release() {
	}

	@Override
	public final void clear() {
	}
}
