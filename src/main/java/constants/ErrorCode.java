package constants;

/**
 * Status codes of the file half. Replies carry code-30000, so Success is 30000 and a server
 * error is 30001 or above; the SDK's own errors lie below 30000.
 */
public enum ErrorCode {
	Success(30000, "success"),
	SDK_ERROR_FILE_NOT_EXIST(20001, " does not exist."),
	SDK_ERROR_FILE_SIZE_LIMIT(20002, " is larger than the upload limit."),
	SDK_ERROR_FILE_UPLOADED(20003, "the file was uploaded before."),
	SDK_ERROR_FILE_DOWNLOADED(20004, "the file was downloaded before."),
	SDK_ERROR_PARSE_EXCEPTION(20005, "the reply could not be parsed."),
	SDK_ERROR_CONNECT_SOCKET_FAIL(20006, "the connection to the file server is closed."),
	SDK_ERROR_CONNECT_JOB_SERVER_FAIL(20007, "could not connect to the job server."),
	SDK_ERROR_THUMBNAIL_FILE_NAME_NULL(20008, "the file name is empty."),
	SDK_ERROR_THUMBNAIL_MODEL_ID_0(20009, "the model id must be from 1 to 6."),
	SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL(20010, "no scale models are set."),
	SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST(20011, "no scale model has this id."),
	SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT(20012, "the file is not an image."),
	SDK_ERROR_THUMBNAIL_SAVE_FAIL(20013, "the thumbnail could not be written."),
	SDK_ERROR_FILE_READ_FAIL(20014, "the file could not be read.");

	private final int value;
	private final String message;

	ErrorCode(int value, String message) {
		this.value = value;
		this.message = message;
	}

	public int getValue() {
		return value;
	}

	/** The code's message; an unknown code (null) gets a generic one. */
	public static String getMessage(ErrorCode code) {
		return code == null ? "unknown error." : code.message;
	}

	/** The code with this value, or null when none has it. */
	public static ErrorCode fromValue(int value) {
		for (ErrorCode code : values()) {
			if (code.value == value) {
				return code;
			}
		}
		return null;
	}
}
