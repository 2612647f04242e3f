package model;

/**
 * The address a task fetched from: ip, port, network type, ping type, protocol version and
 * position, as the ping table keeps them.
 */
public class PingAddress {
	private final String ip;
	/**
	 * A short holds up to 32767, so port 40000 is kept as -25536. Read it back with & 0xFFFF.
	 */
	private final short port;
	private final String netType;
	private final String ptype;
	private final String pversion;
	private final String position;

	public PingAddress(String ip, short port, String netType, String ptype, String pversion, String position) {
		this.ip = ip;
		this.port = port;
		this.netType = netType;
		this.ptype = ptype;
		this.pversion = pversion;
		this.position = position;
	}

	public String getIp() {
		return ip;
	}

	public short getPort() {
		return port;
	}

	public String getNetType() {
		return netType;
	}

	public String getPtype() {
		return ptype;
	}

	public String getPversion() {
		return pversion;
	}

	public String getPosition() {
		return position;
	}
}
