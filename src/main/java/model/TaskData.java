package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry the server sends under Extra_Address_Tracker. JSON keys: postType (PostType), ip,
 * port, and for a task edata (what its report sends back), ef (bytes to fetch), eftype (their
 * type), reportTime. The task table keeps edata, ef, eftype and reportTime.
 */
public class TaskData {
	private int postType;
	private String ip;
	private String port;
	private final String edata;
	private final long ef;
	private final String eftype;
	private final long reportTime;

	public TaskData(JSONObject json) throws JSONException {
		// Task fields are optional and become "" or 0 when missing. postType, ip and port are
		// required and throw when missing.
		this(json.optString("edata"), json.optLong("ef"), json.optString("eftype"), json.optLong("reportTime"));
		postType = json.getInt("postType");
		ip = json.getString("ip");
		port = json.getString("port");
	}

	/**
	 * Fits a task-table row, which keeps only these four fields. postType is then 0, and ip and
	 * port are null.
	 */
	public TaskData(String edata, long ef, String eftype, long reportTime) {
		this.edata = edata;
		this.ef = ef;
		this.eftype = eftype;
		this.reportTime = reportTime;
	}

	public int getPostType() {
		return postType;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public String getEdata() {
		return edata;
	}

	public long getEf() {
		return ef;
	}

	public String getEftype() {
		return eftype;
	}

	public long getReportTime() {
		return reportTime;
	}
}
