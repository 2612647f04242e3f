package com.bmob.btp.callback;

import w.Connection;

/**
 * Told how the handshakes went: onOneHands only when the first fails, onTwoHands with the job
 * server's connection and the second's code.
 */
public interface ShakeHandListener {
	/**
	 * Carries only a code and text; onTwoHands adds the connection.
	 */
	void onOneHands(int statuscode, String msg);

	void onTwoHands(Connection connection, int statuscode, String msg);
}
