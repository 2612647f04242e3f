package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bmob.BmobPro;
import com.bmob.btp.callback.LocalThumbnailListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import constants.ErrorCode;

/**
 * Makes the thumbnail of a local image in BmobPro's thumbnail folder.
 */
public class ThumbnailLoader {
	private final String filePath;
	private final LocalThumbnailListener listener;
	/**
	 * Set only by setScale. Until then fromModel is false and width and height are 0.
	 */
	private boolean fromModel;
	private int width;
	private int height;

	private ThumbnailLoader(String filePath, LocalThumbnailListener listener) {
		this.filePath = filePath;
		this.listener = listener;
	}

	public static ThumbnailLoader create(String filePath, LocalThumbnailListener listener) {
		return new ThumbnailLoader(filePath, listener);
	}

	/**
	 * With a scale model (fromModel) the image is fitted inside width x height, its proportions
	 * kept; otherwise it is scaled to exactly width x height. The model id is part of the
	 * thumbnail's name, not of its scaling.
	 */
	public ThumbnailLoader setScale(boolean fromModel, int modelId, int width, int height) {
		this.fromModel = fromModel;
		this.width = width;
		this.height = height;
		return this;
	}

	/**
	 * Writes the thumbnail as outName at the quality (0-100; PNG for a ".png" name, else JPEG) on
	 * a thread of its own, then answers the listener on the main thread.
	 */
	public void load(Context context, String outName, final int quality) {
		final File output = BmobPro.getInstance(context).getThumbnail(outName);
		// Each load gets a thread of its own. The listener is answered through the main looper,
		// never on this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ErrorCode result = write(output, quality);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// With no listener the thumbnail is still written, and nobody is told.
						if (listener == null) {
							return;
						}
						if (result == ErrorCode.Success) {
							listener.onSuccess(output.getAbsolutePath());
						} else {
							// Only a missing source gets its path in front of the message.
							String prefix = result == ErrorCode.SDK_ERROR_FILE_NOT_EXIST ? filePath : "";
							listener.onError(result.getValue(), prefix + ErrorCode.getMessage(result));
						}
					}
				});
			}
		}).start();
	}

	private ErrorCode write(File output, int quality) {
		// The missing-file check comes before decoding so it keeps its own code. A file that
		// exists but does not decode is reported as a suffix error.
		if (!new File(filePath).isFile()) {
			return ErrorCode.SDK_ERROR_FILE_NOT_EXIST;
		}
		Bitmap source = BitmapFactory.decodeFile(filePath);
		if (source == null) {
			return ErrorCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT;
		}
		int w = width;
		int h = height;
		if (fromModel) {
			// Fits inside the box, keeping the proportions. For example, 400x200 into 100x100
			// gives scale min(0.25, 0.5) = 0.25, so 100x50. Math.max keeps a very thin side at 1
			// pixel.
			float scale = Math.min(width / (float) source.getWidth(), height / (float) source.getHeight());
			w = Math.max(1, Math.round(source.getWidth() * scale));
			h = Math.max(1, Math.round(source.getHeight() * scale));
		}
		Bitmap.CompressFormat format = output.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
		boolean written = false;
		FileOutputStream out = null;
		try {
			// A width or height of 0 or less throws IllegalArgumentException here. That ends as
			// SDK_ERROR_THUMBNAIL_SAVE_FAIL.
			Bitmap thumbnail = Bitmap.createScaledBitmap(source, w, h, true);
			out = new FileOutputStream(output);
			written = thumbnail.compress(format, quality, out);
		} catch (IOException | IllegalArgumentException e) {
			written = false;
		} finally {
			if (out != null) {
				try {
					// A failed close also counts as not written, so the file is deleted below.
					out.close();
				} catch (IOException e) {
					written = false;
				}
			}
		}
		if (!written) {
			// a partial file would be taken for a finished thumbnail next time
			output.delete();
			return ErrorCode.SDK_ERROR_THUMBNAIL_SAVE_FAIL;
		}
		return ErrorCode.Success;
	}
}
