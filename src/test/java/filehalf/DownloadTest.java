package filehalf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bmob.BmobPro;
import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;
import constants.ErrorCode;
import db.TaskDatabase;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import server.FileServer;

/** BmobProFile.download of files uploaded to the stand-in: fresh, reused, resumed, unknown. */
public class DownloadTest extends FileCase {
	/**
	 * Counts down once, on success or on error; events holds the progress values in order.
	 */
	static class Got extends Answer implements DownloadListener {
		volatile String path;

		Got() {
			super(1);
		}

		public void onSuccess(String fullPath) {
			path = fullPath;
			done.countDown();
		}

		public void onProgress(String localPath, int progress) {
			events.add(String.valueOf(progress));
		}

		Got await() throws InterruptedException {
			super.await();
			return this;
		}
	}

	static String upload(File file) throws Exception {
		Answer up = new Answer(1);
		BmobProFile.getInstance(app).upload(file.getPath(), up);
		assertEquals(0, up.await().code);
		return up.name;
	}

	/** Downloads, then waits for the record, which is written just after onSuccess is posted. */
	static Got download(final String name) throws Exception {
		final Got got = new Got();
		BmobProFile.getInstance(app).download(name, got);
		got.await();
		// An error leaves no record, so the wait ends at once when code is set.
		waitFor(() -> got.code != 0 || got.path.equals(TaskDatabase.getInstance(app).getDownloadPath(name)));
		return got;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 10 seconds without failing; the assertions that follow report the miss.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	static void assertWhole(File file, Got got) throws Exception {
		assertEquals(0, got.code);
		assertEquals(new File(BmobPro.getInstance(app).getCacheDownloadDir(), file.getName()).getPath(), got.path);
		assertArrayEquals(UploadTest.read(file), UploadTest.read(new File(got.path)));
		assertEquals(1, TaskDatabase.getInstance(app).getDownloadState(file.getName()));
		assertEquals(got.path, TaskDatabase.getInstance(app).getDownloadPath(file.getName()));
	}

	@Test
	public void freshDownloadWritesBlocksAndASingleGzipBlock() throws Exception {
		File blocks = file("dl3.bin", 20000), small = file("dl1.bin", 500);
		Got got = download(upload(blocks));
		assertWhole(blocks, got);
		// 20000 bytes come in blocks, reported at 40 and then 100; 500 bytes come as one gzip
		// block, reported only at 100.
		assertEquals(Arrays.asList("0", "40", "100"), got.events);
		got = download(upload(small));
		assertWhole(small, got);
		assertEquals(Arrays.asList("100"), got.events);
	}

	@Test
	public void secondDownloadAnswersFromTheRecordWithoutTheServer() throws Exception {
		File file = file("dlagain.bin", 9000);
		String name = upload(file);
		String path = download(name).path;
		// Started and stopped at once, so its port is known but refuses connections; a download
		// that needed a server would fail.
		FileServer stopped = new FileServer(KEY, LIMIT).start(0, 0);
		stopped.stop();
		try {
			// Drops the live connection, so the next download would have to connect to the stopped
			// port.
			dropConnection();
			point(stopped);
			Got got = new Got();
			int status = BmobProFile.getInstance(app).download(name, got).getStatusCode();
			assertEquals(ErrorCode.SDK_ERROR_FILE_DOWNLOADED.getValue(), status);
			assertEquals(path, got.await().path);
		} finally {
			// Points back so later tests reach the running server.
			point(server);
		}
	}

	@Test
	public void droppedDownloadResumesFromTheSavedPoint() throws Exception {
		File file = file("dlcut.bin", 40000);
		String name = upload(file);
		server.cutDownloadAfter(2);
		Got cut = new Got();
		BmobProFile.getInstance(app).download(name, cut);
		// Waits only until a download point is saved; the cut download's listener is not awaited.
		waitFor(() -> TaskDatabase.getInstance(app).getDownloadPoint(name) != 0);
		assertEquals(1, TaskDatabase.getInstance(app).getDownloadPoint(name));
		assertEquals(0, TaskDatabase.getInstance(app).getDownloadState(name));
		Got got = download(name);
		assertWhole(file, got);
		// Resuming from point 1 makes the first progress 20, not 0.
		assertEquals("20", got.events.get(0));
	}

	@Test
	public void unknownNameOrAnUnwritableLocalFileFailsTheDownload() throws Exception {
		Got got = download("never-uploaded.bin");
		// The server's no-file code arrives offset by 30000.
		assertEquals(30000 + FileServer.NO_FILE, got.code);

		String name = upload(file("dlblocked.bin", 500));
		// A directory where the file should go makes the local write fail.
		new File(BmobPro.getInstance(app).getCacheDownloadDir(), name).mkdirs();
		got = new Got();
		BmobProFile.getInstance(app).download(name, got);
		assertEquals(ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), got.await().code);
		dropConnection(); // releases the failed download, which stays registered while the connection lives
	}
}
