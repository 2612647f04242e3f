package request;

/**
 * States of a request to the file server.
 */
public final class RequestState {
	/**
	 * ConfigSettings starts every request in START.
	 */
	public static final int START = 0;
	public static final int RUNNING = 1;
	public static final int ERROR = 2;
	public static final int FINISHED = 3;
}
