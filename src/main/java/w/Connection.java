package w;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import x.DataListener;
import x.SocketCloseListener;

/**
 * An open TCP connection. Writes frames; once a read listener is set, reads on a thread of its
 * own and hands each read's bytes to the listener set at that moment; tells its close listener
 * when it closes (a failed read or write closes it).
 */
public final class Connection {
	private final Socket socket;
	private final SocketClient connector;
	private final Object writeLock = new Object();
	private final AtomicBoolean reading = new AtomicBoolean(false);
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private volatile DataListener readListener;
	private volatile SocketCloseListener closeListener;

	Connection(Socket socket, SocketClient connector) {
		this.socket = socket;
		this.connector = connector;
	}

	public void write(ByteBuffer buffer) {
		// The buffer is drained first, so its position ends at its limit even when the write
		// fails.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		try {
			// The lock keeps frames written from different threads from interleaving on the
			// stream.
			synchronized (writeLock) {
				OutputStream out = socket.getOutputStream();
				out.write(bytes);
				out.flush();
			}
		} catch (IOException e) {
			// A failed write closes the connection and tells the close listener; the caller gets
			// no exception.
			close();
		}
	}

	public boolean isOpen() {
		return !closed.get() && !socket.isClosed();
	}

	public void close() {
		// compareAndSet lets only the first call close the socket and tell the listener.
		if (closed.compareAndSet(false, true)) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			// Read once into a local, since another thread may change the field.
			SocketCloseListener listener = closeListener;
			if (listener != null) {
				listener.onSocketClosed();
			}
		}
	}

	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	public SocketClient getConnector() {
		return connector;
	}

	public void setCloseListener(SocketCloseListener listener) {
		closeListener = listener;
	}

	public void setReadListener(DataListener listener) {
		// Set before the thread starts, so the first read already has a listener; later calls only
		// swap it.
		readListener = listener;
		// Only the first call starts the reading thread.
		if (reading.compareAndSet(false, true)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					read();
				}
			}, "socket-read " + socket.getRemoteSocketAddress()).start();
		}
	}

	private void read() {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = socket.getInputStream();
			int count;
			// read gives -1 at end of stream, which ends the loop; an IOException ends it too, and
			// either way the connection closes.
			while ((count = in.read(buffer)) > 0) {
				// A copy, so the reused buffer cannot change a chunk already handed out. A read is
				// not a frame: one frame may span chunks, or one chunk may hold several frames.
				readListener.onData(new DataChunk(Arrays.copyOf(buffer, count)));
			}
		} catch (IOException ignored) {
		}
		close();
	}
}
