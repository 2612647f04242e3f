/*
 * Tracks one file download as a process-wide singleton. It places and preallocates the target file
 * in the cache download directory, counts the blocks the file splits into, and persists progress
 * in TaskDatabase by file name. prepare needs setConfig and setFileInfo first; it sets the
 * remaining block count, onBlockDone counts it down, isFinished reports zero, and finish then
 * records the completed download.
 */
package m;

import android.content.Context;

import com.bmob.BmobPro;

import util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import model.DownloadInfo;
import model.FileHeader;

import db.TaskDatabase;

/**
 * 下载任务对象，持有下载文件属性及下载控制信息；
 */
public final class DownloadTask {
	/**
	 * Set by prepare to total blocks minus those the database records as done; only exactly 0
	 * counts as finished.
	 */
	private int remainingBlocks; // 未完成下载的数据块数
	// 单例模式
	private static volatile DownloadTask instance;
	private static Object lock = new Object();

	private FileHeader config;
	private DownloadInfo fileInfo; // 文件信息
	/**
	 * Holds the index last passed to onBlockDone, not a count.
	 */
	private int completedCount; // 最近完成的数据块下标
	private Context context;


	public final int getCompletedCount() {
		return completedCount;
	}

	public static DownloadTask getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new DownloadTask();
				}
				// Only a call that finds no instance at its first check sets the context; later
				// calls keep the earlier one.
				instance.context = context;
			}
		}
		return instance;
	}

	public final FileHeader getConfig() {
		return config;
	}

	public final void setConfig(FileHeader config) {
		this.config = config;
	}

	public final void setFileInfo(DownloadInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	/**
	 * 获取下载目录.
	 */
	public final String getLocalPath() {
		String fileName = fileInfo.getFileName();

		String localPath = BmobPro.getInstance(context).getCacheDownloadDir();
		File file = resolveDownloadFile(localPath, fileName);
		return file.getPath();
	}

	/**
	 * 在下载目录中定位文件，文件必须位于下载目录之内.
	 */
	private static File resolveDownloadFile(String localPath, String fileName) {
		File file = new File(localPath, fileName);
		try {
			// A trailing separator is added to the base so that a sibling directory such as dl2
			// cannot pass the prefix test for dl. A name like ../x that resolves outside the
			// directory throws IllegalArgumentException, and so does a failure to canonicalize.
			String base = new File(localPath, "").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!file.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException(fileName);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(fileName, e);
		}
		return file;
	}

	private long getFileSize() {
		long size = 0;
		if (config != null) {
			size = config.getFileSize();
		}
		return size;
	}

	private int getMode() {
		int mode = 0;
		if (config != null) {
			mode = config.getMode();
		}
		return mode;
	}

	public final int getSign() {
		return loadCompletedCount();
	}

	public final int getBufferSize() {
		if (config != null) {
			return config.getBufferSize();
		}
		return 8192;
	}

	public final int getBlockCount() {
		return config.getBlockCount();
	}

	public final int getProgress(int blockIndex) {
		double progress;
		// The last block always reports 100; other blocks report the share of bytes before them,
		// truncated. With 20000 bytes and 8192-byte blocks there are 3 blocks, and block 1 gives
		// 0.4096, so 40.
		if (blockIndex + 1 == countBlocks()) {
			progress = 1D;
		} else {
			progress = (double) blockIndex * getBufferSize() / getFileSize();
		}
		return (int) (progress * 100);
	}

	private int countBlocks() {// 计算Block数量
		int count = 1;

		long fSize = getFileSize();
		int bSize = getBufferSize();
		// Ceiling division; a file no larger than one block, including an empty file, counts as
		// one block.
		if (fSize > bSize) {
			count = (int) (fSize / bSize);
			int remainder = (int) (fSize % bSize);
			if (remainder != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 自动新建一个文件
	 */
	public final void prepare() {
		String fileName = fileInfo.getFileName();
		String localPath = BmobPro.getInstance(context).getCacheDownloadDir();
		RandomAccessFile localFile = null;
		try {
			File file = resolveDownloadFile(localPath, fileName);

			// An existing file is left untouched so that a resumed download writes into it; a new
			// file is sized to the full length up front. Failures here are ignored.
			if (!file.exists()) {
				file.createNewFile();
				localFile = new RandomAccessFile(file, "rw");
				long size = getFileSize();
				localFile.setLength(size);
				localFile.close();
			}
		} catch (Exception ignored) {
		} finally {
			if (localFile != null) {
				try {
					localFile.close();
				} catch (IOException ignored) {
				}
			}
		}

		int blocks = countBlocks();

		int completedBlocks;
		if (TaskDatabase.getInstance(context)
				.hasDownload(fileInfo.getFileName())) {
			// A known file resumes from its stored download point, which is taken as the number of
			// finished blocks.
			completedBlocks = loadCompletedCount();
		} else {
			completedBlocks = 0;
			// 保存下载记录数据到数据库
			TaskDatabase.getInstance(context).insertDownload(fileInfo,
					config);
		}

		remainingBlocks = blocks - completedBlocks;
	}

	/**
	 * 读取下载进度数量.
	 */
	private int loadCompletedCount() {
		return TaskDatabase.getInstance(context).getDownloadPoint(
				fileInfo.getFileName());
	}

	/**
	 * 保存下载进度数量.
	 */
	public final void saveCompletedCount(int blockIndex) {
		TaskDatabase.getInstance(context).setDownloadPoint(
				fileInfo.getFileName(), blockIndex);
	}

	/**
	 * 每完成一个Block，记录这个Block的下标
	 */
	public final boolean onBlockDone(int blockIndex) {
		remainingBlocks--;
		completedCount = blockIndex;

		return true;
	}

	/**
	 * 判断下载是否已完成.
	 */
	public final boolean isFinished() {
		if (remainingBlocks == 0) {
			return true; // 已完成下载
		} else {
			return false;
		}
	}

	/**
	 * 当下载完成的时候调用.
	 */
	public final void finish() {
		// 保存状态表示下载完成
		TaskDatabase.getInstance(context).markDownloaded(
				fileInfo.getFileName());
		TaskDatabase.getInstance(context).setDownloadPath(
				fileInfo.getFileName(), getLocalPath());
	}

	/**
	 * 创建通信数据.
	 */
	public final byte[] buildCommandBytes(int pSign, int pBlockIndex) {
		byte[] content = null;
		try {
			// The cast keeps only the low eight bits of pSign.
			byte signByte = (byte) pSign;

			byte[] blockIndexBytes = null;
			// Mode 0, which is also used when no config is set, writes the index big-endian, and
			// mode 1 writes it little-endian. Any other mode leaves the array null, so the length
			// read throws and null is returned.
			if (getMode() == 0) {// 大端模式
				blockIndexBytes = ByteUtils.intToBytesBigEndian(pBlockIndex);
			} else if (getMode() == 1) {
				blockIndexBytes = ByteUtils.intToBytesLittleEndian(pBlockIndex);
			}

			int blockIndexLength = blockIndexBytes.length;

			content = new byte[1 + blockIndexLength];
			content[0] = signByte;

			for (int i = 0; i < blockIndexLength; i++) {
				content[i + 1] = blockIndexBytes[i];
			}
		} catch (Exception ignored) {
		}
		return content;
	}

}
