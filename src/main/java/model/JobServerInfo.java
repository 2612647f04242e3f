package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The job server the first handshake names. JSON keys: host, port.
 */
public class JobServerInfo {
	private final String host;
	private final int port;

	public JobServerInfo(JSONObject json) throws JSONException {
		// Both keys are required; a missing one throws JSONException.
		host = json.getString("host");
		port = json.getInt("port");
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
