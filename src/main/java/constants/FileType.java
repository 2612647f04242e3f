package constants;

/**
 * File types known by their extension, each with the code the file server is sent.
 */
public final class FileType {

	/**
	 * The constructor is package-private, so only the TYPES table makes these.
	 */
	public static final class Info {
		public final String extension;
		public final int code;
		public final boolean image;

		Info(String extension, int code, boolean image) {
			this.extension = extension;
			this.code = code;
			this.image = image;
		}
	}

	/**
	 * Codes must stay unique, because isImage looks a type up by its code.
	 */
	private static final Info[] TYPES = { new Info("jpg", 1, true), new Info("jpeg", 2, true),
			new Info("png", 3, true), new Info("gif", 4, true), new Info("bmp", 5, true),
			new Info("webp", 6, true), new Info("txt", 7, false), new Info("pdf", 8, false),
			new Info("zip", 9, false), new Info("mp3", 10, false), new Info("mp4", 11, false),
			new Info("apk", 12, false) };

	/** The type of the path's extension (any case), or null when it has none known. */
	public static Info fromPath(String path) {
		int dot = path == null ? -1 : path.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		String extension = path.substring(dot + 1).toLowerCase();
		for (Info info : TYPES) {
			if (info.extension.equals(extension)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Returns false for 0, the code of an unknown type, and for any code not in the table.
	 */
	public static boolean isImage(int code) {
		for (Info info : TYPES) {
			if (info.code == code) {
				return info.image;
			}
		}
		return false;
	}
}
