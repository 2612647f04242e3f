package model;

/**
 * One fetch of a task: est and eet its start and end times, rs its result status, er its error,
 * rt its response time, eds the bytes it got.
 */
public class PingRecord {
	/**
	 * Every field, the address included, is fixed at construction. eds is a long so byte counts
	 * past 2 GB fit.
	 */
	private final PingAddress address;
	private final String est;
	private final String eet;
	private final String er;
	private final int rs;
	private final int rt;
	private final long eds;

	public PingRecord(PingAddress address, String est, String eet, String er, int rs, int rt, long eds) {
		this.address = address;
		this.est = est;
		this.eet = eet;
		this.er = er;
		this.rs = rs;
		this.rt = rt;
		this.eds = eds;
	}

	public PingAddress getAddress() {
		return address;
	}

	public String getEst() {
		return est;
	}

	public String getEet() {
		return eet;
	}

	public String getEr() {
		return er;
	}

	public int getRs() {
		return rs;
	}

	public int getRt() {
		return rt;
	}

	public long getEds() {
		return eds;
	}
}
