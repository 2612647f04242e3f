package cache;

import java.io.File;

/**
 * The library's file cache under one root: downloads and thumbnails each in a folder of their
 * own, made when first asked for.
 */
public class DiskCache {
	private final File root;

	public DiskCache(File root) {
		this.root = root;
	}

	/**
	 * The root is not created here, unlike the download and thumbnail folders.
	 */
	public String getCacheDir() {
		return root.getAbsolutePath();
	}

	public String getCacheDownloadDir() {
		return folder("download").getAbsolutePath();
	}

	public String getCacheThumbnailDir() {
		return folder("thumbnail").getAbsolutePath();
	}

	/** The thumbnail of this name, whether it exists yet or not. */
	public File getThumbnail(String fileName) {
		// Creates the thumbnail folder as a side effect.
		return new File(getCacheThumbnailDir(), fileName);
	}

	/** Bytes of all files below the root. */
	public long getCacheFileSize() {
		return sizeOf(root);
	}

	/** Deletes every file below the root; the folders stay. */
	public void clearCache() {
		clear(root);
	}

	private File folder(String name) {
		File dir = new File(root, name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A path that is missing or unreadable counts as 0 bytes, since listFiles gives null.
	 */
	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/**
	 * Folders are walked, not deleted. A folder that cannot be listed is skipped.
	 */
	private static void clear(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				clear(child);
			} else {
				child.delete();
			}
		}
	}
}
