package com.bmob.utils;

/**
 * Rules of the transfer tasks the file server hands out.
 */
public final class TaskUtils {

	/** Bytes one task fetches at most in all its fetches. */
	private static final long TASK_BYTES = 1024 * 1024;
	/**
	 * Cap on fetches per task, whatever the file's size.
	 */
	private static final int MAX_COUNT = 5;

	/**
	 * How many times a task fetches its file: a typed file as often as TASK_BYTES holds it (at
	 * most MAX_COUNT), an untyped or empty one once.
	 */
	public static int getCount(long fileSize, String fileType) {
		if (fileSize <= 0 || fileType == null || fileType.length() == 0) {
			return 1;
		}
		// For example, a 307200-byte file gives 1048576 / 307200 = 3 fetches. A 102400-byte file
		// gives 10, capped to 5. A file over 1 MB gives 0, raised to 1.
		return (int) Math.max(1, Math.min(MAX_COUNT, TASK_BYTES / fileSize));
	}
}
