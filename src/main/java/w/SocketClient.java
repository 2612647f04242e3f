package w;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import x.ConnectCallback;

/**
 * Opens TCP connections on a thread of their own and hands each to its callback.
 */
public final class SocketClient {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final SocketClient INSTANCE = new SocketClient();

	public static SocketClient getInstance() {
		return INSTANCE;
	}

	public void connect(final String host, final int port, final ConnectCallback callback) {
		// Connecting blocks for up to CONNECT_TIMEOUT, so it runs off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket = new Socket();
				Connection connection;
				try {
					socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
					// Turns off Nagle's delay, so small frames go out at once.
					socket.setTcpNoDelay(true);
					connection = new Connection(socket, SocketClient.this);
				} catch (IOException e) {
					// Closed on failure, so no half-open socket is left behind.
					try {
						socket.close();
					} catch (IOException ignored) {
					}
					callback.onConnected(e, null);
					return;
				}
				// Outside the try, so an exception the callback throws is not taken for a connect
				// failure.
				callback.onConnected(null, connection);
			}
		}, "socket-connect " + host + ":" + port).start();
	}
}
