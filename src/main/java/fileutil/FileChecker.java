package fileutil;

import java.io.File;

import com.bmob.BTPFileResponse;

import constants.ErrorCode;

public final class FileChecker {

	/**
	 * Whether the path is an existing file, readable and writeable; the status is Success, or
	 * SDK_ERROR_FILE_NOT_EXIST for a missing path.
	 */
	public static BTPFileResponse checkFile(String filePath) {
		BTPFileResponse response = new BTPFileResponse();
		File file = filePath == null ? null : new File(filePath);
		// isFile is false for a directory, so a directory is reported as missing.
		boolean exists = file != null && file.isFile();
		response.setExists(exists);
		response.setReadable(exists && file.canRead());
		response.setWriteable(exists && file.canWrite());
		// The status only tells whether the file exists. Unreadable or unwriteable files still get
		// Success.
		response.setStatusCode((exists ? ErrorCode.Success : ErrorCode.SDK_ERROR_FILE_NOT_EXIST).getValue());
		return response;
	}
}
