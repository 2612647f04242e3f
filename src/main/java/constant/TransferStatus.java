package constant;

/**
 * Transfer steps sent with a download (START, RESUME, RESTART, FINISH) and the sign of an
 * upload (SIGN_NEW from the first block, SIGN_CONTINUE from a saved one).
 */
public final class TransferStatus {
	/**
	 * Download steps and upload signs share the values 0 and 1. They are read from different
	 * fields, so keep the two sets apart.
	 */
	public static final int START = 0;
	public static final int RESUME = 1;
	public static final int RESTART = 2;
	public static final int FINISH = 3;
	public static final int SIGN_NEW = 0;
	public static final int SIGN_CONTINUE = 1;
}
