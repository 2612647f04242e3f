/*
 * Handles download responses laid out as a two-byte status, a one-byte main command, then content.
 * Main command 0 carries a JSON file header, after which a START status names the first block to
 * send. Any other value carries one chunk, which is written at its block offset and reported as
 * progress. The DownloadTask singleton holds the header, the block bookkeeping and the local path,
 * and finishing notifies the server and removes the request.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.utils.BmobLog;

import util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import model.DownloadInfo;
import model.FileHeader;

import org.json.JSONObject;

import w.Connection;
import constant.CommandType;
import constants.ErrorCode;
import constant.TransferStatus;
import m.DownloadTask;
import packet.RequestPacket;
import packet.ResponsePacket;
import request.ConfigSettings;
import request.RequestManager;
import request.RequestState;

/**
 * 处理文件下载的回应命令 格式：2字节+1字节+字节数据包 </BR> 状态码+主命令码+内容字节
 */
public class DownloadCommand extends BaseCommandProcessor {
	private ResponsePacket request;
	private Context context;
	private DownloadInfo task;
	private Connection channel;
	private DownloadListener listener;
	private  DownloadTask manager;
	private ConfigSettings state;

	public DownloadCommand() {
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
		manager = DownloadTask.getInstance(context);
		this.state = state;
		request = state.getResponse();
		listener = (DownloadListener) state.getListener();
		task = (DownloadInfo) state.getTask();
		// The task is handed to the manager before parsing, so writeChunk and release see the same
		// file info.
		manager.setFileInfo(task);
		this.channel = channel;
		try {
			final byte[] body = request.getBody();
			byte[] resultCodeBytes = new byte[2];
			for (int i = 0; i < resultCodeBytes.length; i++) {
				resultCodeBytes[i] = body[i];
			}
			//状态码
			int code = ErrorCode.Success.getValue() + ByteUtils.toInt(resultCodeBytes);
			ErrorCode resultCode = ErrorCode.fromValue(code);
			int mainCmd = body[2];
			if (resultCode == ErrorCode.Success) {
				//0:首次，获取头部；1：获取内容
				if(mainCmd == 0x00){
					byte[] extra = new byte[body.length - 3];
					for (int i = 0; i < extra.length; i++) {
						extra[i] = body[i + 3];
					}
					String headJson = ByteUtils.bytesToString(extra);
					BmobLog.i("CommandDownload 接收到的文件握手信息：" + headJson);
					// The header config must be set before prepare, and writeChunk later reads its
					// index mode.
					FileHeader data = new FileHeader(new JSONObject(headJson));
					manager.setConfig(data);
					manager.prepare();
					int type = task.getType();
					this.state.setState(RequestState.RUNNING);
					downloadType = type;
					int blockIndex = 0;
					// START keeps block 0; RESUME and RESTART both start from the manager's stored
					// sign value.
					if (downloadType == TransferStatus.START) {
						//从头开始下载
					} else if (downloadType == TransferStatus.RESUME) {
						//断点下载：从已记录的位置继续
						blockIndex = manager.getSign();
					} else if (downloadType == TransferStatus.RESTART) {
						//重新下载
						blockIndex = manager.getSign();
					}
					// Tells the server which block to send first, e.g. block 0 on a fresh start.
					notifyServer(TransferStatus.START, blockIndex);
				}else{
					//获取内容
					writeChunk(body);
				}
			} else {
				BmobLog.i("CommandDownload-->状态码错误："+code);
				postError(listener,code, ErrorCode.getMessage(resultCode));
			}
		} catch (Exception e) {
			BmobLog.i("CommandDownload-->解析数据包错误："+e);
			postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
		}
	}
	
	@Override
	public final boolean isFinished() {
		return finished;
	}

	@Override
	public final void release() {
		// Drops this request from the manager; an incomplete download also has its completed count
		// saved.
		RequestManager.getInstance(context).removeRequest(getCommandId(), getCommandType());
		if(!manager.isFinished()){
			manager.saveCompletedCount(manager
					.getCompletedCount());
		}
	}

	@Override
	public final void clear() {
	}

	private int downloadType = 0;// 下载类型
	/** 写入下载的块数据 */
	private void writeChunk(byte[] body) {
		int len = 2;
		int indexMode = manager.getConfig().getIndexMode();
		// Chunk index width follows the header: mode 0 uses 2 bytes, mode 1 uses 4, and any other
		// mode falls back to 2.
		if (indexMode == 0) {
			len = 2;
		} else if (indexMode == 1) {
			len = 4;
		}
		byte[] chunkNumByte = new byte[len];
		for (int i = 0; i < chunkNumByte.length; i++) {
			chunkNumByte[i] = body[i + 3];
		}
		int chunkIndex = ByteUtils.toInt(chunkNumByte);
		int bufferSize = manager.getBufferSize();
		RandomAccessFile raf = null;
		try {
			// The file is opened read-write and seeked to chunkIndex * bufferSize computed as a
			// long, so chunk 3 with a 1024-byte buffer lands at byte 3072 without int overflow.
			raf = new RandomAccessFile(manager.getLocalPath(), "rw");
			// 块的偏移起始点==第N块 * 块大小 ,表示在第chunkIndex这个点实现写入下载的文件
	            raf.seek((long) chunkIndex * bufferSize);
	            //.skipBytes()和.seek()的区别是：
	           //seek接收的参数是绝对数值，这个值表示从文件开始到那位置的byte数
	           //skip接收的参数是相对值，表示需要跳过多少个byte
			byte[] realData = new byte[body.length - 3 - len];
			// The payload starts after the 3-byte prefix and the index bytes, at offset 5 or 7.
			for (int i = 0; i < realData.length; i++) {
				realData[i] = body[i + 3 + len];
			}
			// A single-block file arrives gzip-compressed and is inflated into the file in
			// bufferSize pieces; multi-block chunks are written raw.
			if (manager.getBlockCount() == 1) {
				byte[] readPayload = new byte[manager.getBufferSize()];
				// 边解压边写入到文件中
				ByteArrayInputStream is = new ByteArrayInputStream(realData);
				GZIPInputStream gzipIn = new GZIPInputStream(is);
				int len2 = -1;
				while ((len2 = gzipIn.read(readPayload, 0, bufferSize)) != -1) {
					raf.write(readPayload, 0, len2);
				}
				gzipIn.close();
			} else {
				raf.write(realData, 0, realData.length);
			}
			// 记录已完成的块，并回调下载进度
			manager.onBlockDone(chunkIndex);
			// Progress is computed after the block is recorded, and the callback runs through
			// postResponse with values captured beforehand.
			final int progress = manager.getProgress(chunkIndex);
			final DownloadListener callback = listener;
			final String localPath = manager.getLocalPath();
			postResponse(new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.onProgress(localPath, progress);
					}
				}
			});
		} catch (Exception e) {
			// 写入出错时回调错误，下面统一检查是否完成并关闭文件
			this.state.setState(RequestState.ERROR);
			postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
		}finally{
			// Runs in finally, so completion is checked even when this chunk failed, and before
			// the file is closed.
			if (manager.isFinished()) {// 已经读取完毕，然后关闭
				finishDownload();
			}
				if(raf!=null){
					try {
						raf.close();
					} catch (IOException e1) {
					}
				}
		}
	}

	/**
	 * 完成下载
	 */
	private void finishDownload() {
		// 回调下载好的文件
		final DownloadListener callback = listener;
		// Success is posted first, then the server gets a FINISH status with the completed count,
		// before the manager finishes and the request is removed.
		final String localPath = manager.getLocalPath();
		postResponse(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onSuccess(localPath);
				}
			}
		});
		// 通知服务端下载完成，并移除该请求
		notifyServer(TransferStatus.FINISH, manager.getCompletedCount());
		manager.finish();
		finished = true;
		this.state.setState(RequestState.FINISHED);
		RequestManager.getInstance(context).removeRequest(
				getCommandId(), getCommandType());
	}

	/**
	 * 向服务端发送传输状态命令
	 */
	private void notifyServer(int child_cmd, int value) {
		byte[] cmd_data;
		try {
			// The payload comes from the manager; the packet reuses this response's id, narrowed
			// to short, and its command type.
			cmd_data = manager.buildCommandBytes(child_cmd, value);
			RequestPacket commandRequest = new RequestPacket(
					(short) getCommandId(), getCommandType(), cmd_data);
			ByteBuffer byteBuffer = commandRequest.toByteBuffer();
			// Only an open channel is written; otherwise, as with any exception here, the state
			// turns ERROR and a socket failure is posted.
			if (channel != null && channel.isOpen()) {
				channel.write(byteBuffer);
			} else {
				this.state.setState(RequestState.ERROR);
				postError(listener, ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(),ErrorCode
						.getMessage(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
			}
		} catch (Exception e) {
			BmobLog.i("notifyServer--->type = " + child_cmd + "错误异常："
					+ e.getMessage());
			this.state.setState(RequestState.ERROR);
			postError(listener, ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), e.getMessage());
		}
	}
}
