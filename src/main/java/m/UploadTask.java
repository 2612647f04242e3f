/*
 * Tracks one file upload as a process-wide singleton: it reads the local file block by block,
 * frames each block for sending and counts the blocks still to send. setUploadInfo and setState
 * must come before prepare. prepare records the upload in TaskDatabase if the path is new and
 * works out the remaining blocks from the state's sign. Each buildUploadPacket call reads the
 * block at bufferSize * blockIndex; onBlockDone counts down, isFinished reports zero remaining,
 * and saveTransferTag marks the upload done with a tag.
 */
package m;

import android.content.Context;

import com.bmob.utils.BmobLog;

import util.ByteUtils;

import i.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import o.TransferState;
import model.UploadFileInfo;

import constant.TransferStatus;

import db.TaskDatabase;

/**
 * 上传任务对象，持有上传文件属性及上传控制信息；
 */
public final class UploadTask {
	/**
	 * Only exactly 0 counts as finished, and saveTransferTag forces it there.
	 */
	private int remainingBlocks; // 未上传的文件块数
	// 单例模式
	private static volatile UploadTask instance;
	private static Object lock = new Object();
	private Context context;

	private TransferState state;
	private UploadFileInfo uploadInfo;
	/**
	 * Reopened and closed by every readChunk call, so no file stays open between blocks.
	 */
	private RandomAccessFile file;// 方便从此对象中读取要上传的文件数据块

	public final TransferState getState() {
		return state;
	}

	public final void setState(TransferState state) {
		this.state = state;
	}

	public static UploadTask getInstance(Context context) {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new UploadTask();
				}
				// As in DownloadTask, only the call that finds no instance sets the context.
				instance.context = context;
			}
		}
		return instance;
	}

	public final void setUploadInfo(UploadFileInfo uploadInfo) {
		this.uploadInfo = uploadInfo;
	}

	/**
	 * A null path and an empty path both come back as null.
	 */
	private String getFilePath() {
		if (uploadInfo != null) {
			String path = uploadInfo.getFilePath();

			if (path != null && !path.equals(""))
				return path;
			else
				return null;
		} else {
			return null;
		}
	}

	public final String getFileName() {
		if (uploadInfo != null) {
			String fileName = uploadInfo.getFileName();

			if (fileName != null && !fileName.equals(""))
				return fileName;
			else
				return null;
		} else {
			return null;
		}
	}

	private long getFileSize() {
		long size = 0;
		if (uploadInfo != null) {
			size = uploadInfo.getFileSize();
		}
		return size;
	}

	private int getMode() {
		int mode = 0;
		if (state != null) {
			mode = state.getMode();
		}
		return mode;
	}

	/**
	 * Returns the state's completed count, not its sign; buildUploadPacket uses state.getSign()
	 * for its type byte.
	 */
	public final int getSign() {
		int sign = 0;
		if (state != null) {
			sign = state.getCompletedCount();
		}
		return sign;
	}

	private int getBufferSize() {
		if (state != null) {
			return state.getBufferSize();
		} else {
			return 8192;
		}
	}

	public final int getProgress(int blockIndex) {
		double progress;
		if (blockIndex + 1 == countBlocks()) { // 最后的文件块
			progress = 1D;
		} else {
			progress = (double) blockIndex * getBufferSize() / getFileSize();
		}
		return (int) (progress * 100);
	}

	private int countBlocks() {
		int count = 1;

		long fSize = getFileSize();
		int bSize = getBufferSize();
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
	 * 计算剩余待上传的文件块数
	 */
	public final void prepare() {
		int blocks = countBlocks();// 计算所有文件块数量

		boolean hasUpload = TaskDatabase.getInstance(context).hasUpload(
				getFilePath());
		if (!hasUpload) {
			TaskDatabase.getInstance(context).insertUpload(uploadInfo,
					getBufferSize());
		}

		int completedBlocks = 0;
		// A state must be set. A sign other than new or continue leaves completedBlocks at 0, so
		// every block counts as remaining.
		int sign = state.getSign();
		if (sign == TransferStatus.SIGN_NEW) { // 新开始
			completedBlocks = 0;
		} else if (sign == TransferStatus.SIGN_CONTINUE) { // 继续
			completedBlocks = state.getCompletedCount();
		}

		remainingBlocks = blocks - completedBlocks;
	}

	/**
	 * 每完成一个Block
	 */
	public final boolean onBlockDone(int blockIndex) {
		remainingBlocks--; // 文件块减1
		return true;
	}

	/**
	 * 判断上传是否已完成.
	 */
	public final boolean isFinished() {
		if (remainingBlocks == 0) {
			return true; // 已完成上传
		} else {
			return false;
		}
	}

	/**
	 * 当上传完成的时候调用.
	 */
	public final void saveTransferTag(String tag) {
		remainingBlocks = 0;
		// 保存状态表示上传完成
		TaskDatabase.getInstance(context).markUploaded(getFilePath(), tag);
	}

	/**
	 * 通过读取从bufferSize * blockIndex到bufferSize *
	 * (blockIndex+1)之间的数据，做为一个数据块上传到服务器
	 */
	private byte[] readChunk(long pOffset, int maxChunkSize) {
		byte[] chunk = null;
		try {
			File uploadFile = new File(getFilePath());
			file = new RandomAccessFile(uploadFile, "r");
			if (file == null)
				return null;

			long remaining = file.length();
			// The last block is cut to what is left of the file. With 20000 bytes and 8192-byte
			// blocks, block 2 starts at 16384 and gets 3616 bytes. An offset past the end gives a
			// negative size, and the chunk comes back null.
			if (maxChunkSize + pOffset > remaining) {
				maxChunkSize = (int) (remaining - pOffset);
			}
			chunk = new byte[maxChunkSize];
			int sizeRead = 0;
			int bufferLen = chunk.length;
			boolean isContinue;
			int bytesRead;
			synchronized (chunk) { // 线程同步
				file.seek(pOffset); // 设置文件读取点
				// RandomAccessFile.read can return fewer bytes than requested, so reading repeats
				// until the chunk is full or end of file returns -1.
				while ((bytesRead = file.read(chunk, sizeRead, bufferLen
						- sizeRead)) > 0) {
					sizeRead += bytesRead;
					if (bufferLen > sizeRead) {
						isContinue = true;
					} else {
						isContinue = false;
					}
					if (!isContinue) {
						break;
					}
				}
			}

			// 根据实际读取到的文件数据，去除byte末尾未读到的部分（如果有的话）
			if (sizeRead != chunk.length) {
				if (sizeRead < 0) {
					throw new IllegalArgumentException(0 + " > " + sizeRead);
				}
				// A short read is trimmed so that the packet length matches the bytes actually
				// read.
				byte[] copy = new byte[sizeRead];
				System.arraycopy(chunk, 0, copy, 0, Math.min(
						chunk.length, sizeRead));
				chunk = copy;
			}

		} catch (Exception e) {
			// 读取出错时不返回不完整的数据块
			chunk = null;
		} finally {
			if (file != null) {
				try {
					file.close(); // 关闭文件
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return chunk;
	}

	/**
	 * 创建单个数据块，供Service调用的方法； 要保证数据的发送顺序，就需要控制上传的顺序，这里具体实现为分段落上传
	 */
	public final byte[] buildUploadPacket(int blockIndex) {
		byte[] content = null;// 缓存含头部消息的待上传数据
		try {
			byte[] blockData;// 上传数据体的byte数组内容
			long offset;
			int maxChunkSize;

			maxChunkSize = getBufferSize();
			offset = (long) blockIndex * maxChunkSize;
			blockData = readChunk(offset, maxChunkSize);

			// Compress type 1 passes the block through StreamUtils.copy into a new array. state
			// must be set here, or this line throws and null is returned.
			if (state.getCompressType() == 1) {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(
						blockData);
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				StreamUtils.copy(inputStream, outputStream);
				blockData = outputStream.toByteArray();

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			}

			// A null chunk from readChunk throws here, and the packet is null.
			int lengthField = blockData.length;

			byte types = (byte) (state != null ? state.getSign() : 0);

			byte[] blockIndexBytes = null;
			if (getMode() == 0) {// 大端模式
				blockIndexBytes = ByteUtils.intToBytesBigEndian(blockIndex);
			} else if (getMode() == 1) {// 小端模式
				blockIndexBytes = ByteUtils.intToBytesLittleEndian(blockIndex);
			}
			int blockIndexLength = blockIndexBytes.length;// 动态获取偏移量索引数组长度

			// Packet layout: one type byte, then the block index bytes in the state's byte order,
			// then the block data.
			content = new byte[1 + blockIndexLength + lengthField];
			content[0] = types;

			for (int i = 0; i < blockIndexLength; i++) {
				content[i + 1] = blockIndexBytes[i];
			}

			for (int i = 0; i < lengthField; i++) {
				content[i + 1 + blockIndexLength] = blockData[i];
			}

		} catch (Exception e) {
			BmobLog.i("createUploadContent  error:" + e.getMessage());
		}
		return content;
	}
}
