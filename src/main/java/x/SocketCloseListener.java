package x;

/**
 * Told once when a connection closes, from either side.
 */
public interface SocketCloseListener {
	/**
	 * Called after the socket is closed, on the thread that closed it.
	 */
	void onSocketClosed();
}
