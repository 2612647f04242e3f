package constant;

/**
 * Kinds of entry the server sends under Extra_Address_Tracker: 0 is an address to connect to.
 */
public final class PostType {
	/**
	 * 1 marks a download task entry. Address entries use 0, which has no constant here.
	 */
	public static final int DOWNLOAD = 1;
}
