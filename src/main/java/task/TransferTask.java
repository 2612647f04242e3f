package task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bmob.btp.callback.CommonListener;
import com.bmob.utils.BmobLog;
import com.bmob.utils.TaskUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import constant.CommandType;
import constants.ErrorCode;
import db.TaskDatabase;
import model.PingAddress;
import model.PingRecord;
import model.TaskData;
import packet.RequestPacket;
import request.RequestManager;
import util.ByteUtils;
import w.Connection;

/**
 * A task the server sends: fetch ef bytes from the entry's address as many times as
 * TaskUtils.getCount says, keep the task and one ping a fetch in TaskDatabase, report them
 * (edata and the pings) over the job connection, and delete them once the server acknowledges.
 * A fetch sends GetBusiData [FETCH][u32 bytes] and reads reply frames [2 code][data] until all
 * bytes came. State 0: stored; 1: fetched, waiting for the acknowledgement.
 */
public class TransferTask implements Runnable {
	private static final int TIMEOUT = 15000;
	/**
	 * Seeded with the current time; each new task takes the next value.
	 */
	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
	private final Context context;
	private final long taskId;
	private final TaskData data;
	private final int count;
	private int state;
	private Connection channel;
	private String host;

	public TransferTask(Context context, Connection channel, TaskData data, String host) {
		// A new task starts in state 0 with a fresh id and its fetch count taken from ef and
		// eftype.
		this(context, lastId.incrementAndGet(), 0, TaskUtils.getCount(data.getEf(), data.getEftype()), data);
		this.channel = channel;
		this.host = host;
	}

	/**
	 * Rebuilds a stored task; channel and host stay null here.
	 */
	public TransferTask(Context context, long taskId, int state, int count, TaskData data) {
		this.context = context;
		this.taskId = taskId;
		this.state = state;
		this.count = count;
		this.data = data;
	}

	public long getTaskId() {
		return taskId;
	}

	public int getState() {
		return state;
	}

	public TaskData getData() {
		return data;
	}

	public String getRequestData() {
		return data.getEdata();
	}

	@Override
	public void run() {
		final TaskDatabase db = TaskDatabase.getInstance(context);
		// Stored before fetching; each ping below is kept under this task's id.
		db.insertTask(this);
		for (int i = 0; i < count; i++) {
			db.insertPing(taskId, fetch());
		}
		// State 1 is saved before the report, so a task whose report fails stays stored with its
		// pings in state 1.
		state = 1;
		db.setTaskState(taskId, state);
		List<PingRecord> pings = db.getPings(taskId);
		// The pings are marked before the report, so on acknowledgement deleteFinishedPings
		// removes these.
		db.markPingsDone(taskId, pings);
		RequestManager.getInstance(context).resendRequest(channel, getRequestData(), pings, new CommonListener() {
			@Override
			public void onSuccess() {
				db.deleteFinishedPings(taskId);
				db.deleteTask(taskId);
			}

			@Override
			public void onError(int code, String msg) {
				// On failure the task and its pings are kept; nothing here sends the report again.
				BmobLog.i("TransferTask " + taskId + " 上报失败：" + code + " " + msg);
			}
		});
	}

	private PingRecord fetch() {
		long start = System.currentTimeMillis();
		long received = 0;
		String error = "";
		// A port that is not a number throws NumberFormatException out of fetch and run.
		int port = Integer.parseInt(data.getPort());
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(data.getIp(), port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			// ef is cast to int and sent as a big-endian u32: ef 1024 gives 00 00 04 00.
			byte[] size = ByteUtils.intToBytesBigEndian((int) data.getEf());
			byte[] body = { RequestManager.FETCH, size[0], size[1], size[2], size[3] };
			OutputStream out = socket.getOutputStream();
			// A socket of its own, so id 1 cannot clash with ids held by RequestManager on the job
			// connection.
			out.write(new RequestPacket((short) 1, CommandType.GetBusiData, body).toByteBuffer().array());
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (received < data.getEf()) {
				// Each frame starts with an unsigned 16-bit count of the bytes that follow; end of
				// stream or a timeout throws an IOException caught below.
				byte[] frame = new byte[in.readUnsignedShort()];
				in.readFully(frame);
				// Bytes 3 and 4 hold the code; 0 is success and the bytes after index 4 are data.
				if (frame[3] != 0 || frame[4] != 0) {
					// The message holds ErrorCode.Success's value plus the code: bytes 01 02 add
					// 258.
					throw new IOException("code " + (ErrorCode.Success.getValue() + ((frame[3] & 0xff) << 8 | frame[4] & 0xff)));
				}
				// Only data bytes count, so received can pass ef when the last frame holds more
				// than is left.
				received += frame.length - 5;
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so error is never empty after a
			// failure.
			error = String.valueOf(e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		long end = System.currentTimeMillis();
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network leaves the net type empty.
		PingAddress addr = new PingAddress(data.getIp(), (short) port, network == null ? "" : String.valueOf(network.getType()),
				data.getEftype(), "1", host);
		// The ping succeeds (1) only when no error was caught; start 1000 and end 1450 give a time
		// of 450 ms.
		return new PingRecord(addr, String.valueOf(start), String.valueOf(end), error, error.isEmpty() ? 1 : 0,
				(int) (end - start), received);
	}
}
