package x;

import w.Connection;

/**
 * Told, on the connecting thread, whether a connection opened: (null, connection) or (error, null).
 */
public interface ConnectCallback {
	/**
	 * Exactly one of the two arguments is non-null.
	 */
	void onConnected(Exception ex, Connection connection);
}
