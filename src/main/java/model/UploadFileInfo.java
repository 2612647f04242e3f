package model;

import java.io.File;

import constants.FileType;

/**
 * A local file to upload: its name, length and type code (0 when the type is unknown) are read
 * from the path.
 */
public class UploadFileInfo {
	private final String filePath;
	private final String fileName;
	private final long fileSize;
	private final int fileType;

	public UploadFileInfo(String filePath) {
		File file = new File(filePath);
		FileType.Info info = FileType.fromPath(filePath);
		this.filePath = filePath;
		this.fileName = file.getName();
		// File.length gives 0 for a missing file, so a size of 0 does not prove the file exists.
		this.fileSize = file.length();
		// An unknown extension gives 0, a code that no entry in the FileType table uses.
		this.fileType = info == null ? 0 : info.code;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getFileType() {
		return fileType;
	}
}
