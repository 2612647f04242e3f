package model;

/**
 * A file to download by its name on the server, with how to start (TransferStatus START,
 * RESUME or RESTART).
 */
public class DownloadInfo {
	private final String fileName;
	/**
	 * Read against START, RESUME or RESTART, not the upload signs that share 0 and 1.
	 */
	private final int type;

	public DownloadInfo(String fileName, int type) {
		this.fileName = fileName;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public int getType() {
		return type;
	}
}
