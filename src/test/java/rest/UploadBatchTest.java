package rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.UploadBatchListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class UploadBatchTest extends RestCase {

	private final List<String> progress = new ArrayList<>();
	private final UploadBatchListener listener = new UploadBatchListener() {
		public void onSuccess(List<BmobFile> files, List<String> urls) { log.add(new ArrayList<>(urls)); }
		public void onProgress(int index, int percent, int total, int totalPercent) { progress.add(index + ":" + percent + "/" + total); }
		public void onError(int code, String msg) { log.add(code); }
	};

	private byte[] write(File file, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	@Test
	public void filesGoUpInBlocksAndAreServedAtTheirUrls() throws Exception {
		File big = new File(context.getCacheDir(), "big.bin"), small = new File(context.getCacheDir(), "small.txt");
		byte[] bigBytes = write(big, 150 * 1024), smallBytes = write(small, 1000);
		Bmob.uploadBatch(context, new String[] {big.getPath(), small.getPath()}, listener);
		assertEquals(1, ((List<?>) next()).size());
		List<?> urls = (List<?>) next();
		assertEquals(Arrays.asList("1:42/2", "1:85/2", "1:100/2", "2:100/2"), progress);
		for (int i = 0; i < 2; i++) {
			try (InputStream in = new URL((String) urls.get(i)).openStream()) {
				assertArrayEquals(i == 0 ? bigBytes : smallBytes, in.readAllBytes());
			}
		}
	}

	@Test
	public void emptyListAndMissingFileFail() throws Exception {
		Bmob.uploadBatch(context, new String[0], listener);
		assertEquals(9008, next());
		Bmob.uploadBatch(context, new String[] {new File(context.getCacheDir(), "none").getPath()}, listener);
		assertEquals(9008, next());
	}
}
