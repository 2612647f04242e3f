package filehalf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bmob.BmobProFile;
import constant.CommandType;
import constants.ErrorCode;
import db.TaskDatabase;
import g.ConfigStore;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import k.ReceiveHandler;
import org.junit.Test;
import request.ConfigSettings;
import request.RequestManager;
import server.FileServer;
import u.SocketConnector;
import w.Connection;
import w.DataChunk;
import w.SocketClient;
import x.ConnectCallback;

/** The connection to the file server stand-in, upload and uploadBatch, the frame reader. */
public class UploadTest extends FileCase {
	@Test
	public void connectsThroughBothServersFetchesSettingsAndKeepsTheConnection() throws Exception {
		dropConnection();
		ConfigStore store = new ConfigStore(app);
		store.remove("userFileLimit");
		BmobProFile files = BmobProFile.getInstance(app);
		assertEquals(0, check(files).code);
		Connection live = SocketConnector.mSocket;
		assertEquals(server.getJobPort(), live.getRemoteAddress().getPort());
		assertEquals(String.valueOf(LIMIT), store.getValue("userFileLimit", ""));
		assertTrue(store.getValue("userScaleModels", "").contains("\"width\":100"));
		assertTrue(Math.abs(store.getLong("server_interval", 99)) <= 1);

		assertEquals(0, check(files).code);
		assertSame(live, SocketConnector.mSocket);
		assertTrue(live.isOpen());
	}

	static Answer check(BmobProFile files) throws InterruptedException {
		Answer answer = new Answer(1);
		files.checkConnection(app, true, answer);
		return answer.await();
	}

	@Test
	public void uploadSendsBlocksThenAnswersAnUnchangedFileFromTheRecord() throws Exception {
		File file = file("once.bin", 20000);
		Answer first = new Answer(1);
		BmobProFile.getInstance(app).upload(file.getPath(), first);
		first.await();
		assertEquals(0, first.code);
		assertEquals("once.bin", first.name);
		assertEquals(Arrays.asList("0", "40", "100"), first.events);
		assertArrayEquals(read(file), server.getFile("once.bin"));
		assertTrue(TaskDatabase.getInstance(app).isUploaded(file.getPath()));
		assertEquals(first.url, TaskDatabase.getInstance(app).getUploadUrl(file.getPath()));

		Answer again = new Answer(1);
		int status = BmobProFile.getInstance(app).upload(file.getPath(), again).getStatusCode();
		assertEquals(ErrorCode.SDK_ERROR_FILE_UPLOADED.getValue(), status);
		again.await();
		assertEquals(first.name + " " + first.url, again.name + " " + again.url);
	}

	@Test
	public void uploadRefusesAMissingFileAndOneOverTheLimit() throws Exception {
		Answer missing = new Answer(1);
		BmobProFile.getInstance(app).upload(new File(app.getFilesDir(), "none.bin").getPath(), missing);
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), missing.await().code);

		Answer large = new Answer(1);
		BmobProFile.getInstance(app).upload(file("large.bin", (int) LIMIT + 1).getPath(), large);
		assertEquals(ErrorCode.SDK_ERROR_FILE_SIZE_LIMIT.getValue(), large.await().code);
		assertEquals(null, server.getFile("large.bin"));
	}

	@Test
	public void uploadBatchSendsOneFileAfterAnother() throws Exception {
		String[] paths = { file("b1.bin", 9000).getPath(), file("b2.bin", 100).getPath() };
		Answer batch = new Answer(2);
		BmobProFile.getInstance(app).uploadBatch(paths, batch);
		batch.await();
		assertEquals(0, batch.code);
		List<String> events = new ArrayList<String>(new LinkedHashSet<String>(batch.events));
		assertEquals(Arrays.asList("1/2", "false [b1.bin, null]", "2/2", "true [b1.bin, b2.bin]"), events);
		assertEquals(100, server.getFile("b2.bin").length);

		Answer empty = new Answer(1);
		BmobProFile.getInstance(app).uploadBatch(new String[0], empty);
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), empty.await().code);
	}

	@Test
	public void aFailedFirstHandshakeOrNoFirstServerAnswersAnError() throws Exception {
		FileServer stranger = new FileServer("another-app-key0", LIMIT).start(0, 0);
		try {
			dropConnection();
			point(stranger);
			Answer answer = new Answer(1);
			BmobProFile.getInstance(app).upload(file("refused.bin", 10).getPath(), answer);
			assertEquals(30000 + FileServer.UNKNOWN_APP, answer.await().code);

			stranger.stop();
			Answer none = new Answer(1);
			BmobProFile.getInstance(app).upload(file("unsent.bin", 10).getPath(), none);
			assertEquals(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), none.await().code);
		} finally {
			point(server);
			stranger.stop();
		}
	}

	@Test
	public void frameReaderJoinsASplitFrameSeparatesTwoInOneReadAndSkipsAnUnknownType() throws Exception {
		final Connection[] opened = new Connection[1];
		final CountDownLatch connected = new CountDownLatch(1);
		SocketClient.getInstance().connect("127.0.0.1", server.getJobPort(), new ConnectCallback() {
			public void onConnected(Exception ex, Connection connection) {
				opened[0] = connection;
				connected.countDown();
			}
		});
		connected.await(10, TimeUnit.SECONDS);
		ReceiveHandler reader = new ReceiveHandler(app, opened[0]);
		Answer a = new Answer(1), b = new Answer(1), c = new Answer(1);
		RequestManager requests = RequestManager.getInstance(app);
		byte[] one = reply(requests.createThumbnailRequest("a.png", 1, a), "a");
		byte[] two = reply(requests.createThumbnailRequest("b.png", 1, b), "b");
		byte[] three = reply(requests.createThumbnailRequest("c.png", 1, c), "c");

		reader.onData(new DataChunk(Arrays.copyOfRange(one, 0, 1)));
		reader.onData(new DataChunk(Arrays.copyOfRange(one, 1, 6)));
		reader.onData(new DataChunk(Arrays.copyOfRange(one, 6, one.length)));
		reader.onData(new DataChunk(join(two, three)));
		assertEquals("a b c", a.await().name + " " + b.await().name + " " + c.await().name);

		Answer d = new Answer(1);
		byte[] heartbeat = { 0, 3, 0x75, 0x30, CommandType.Heartbeat.getCode() };
		reader.onData(new DataChunk(Arrays.copyOf(heartbeat, 3)));
		reader.onData(new DataChunk(join(Arrays.copyOfRange(heartbeat, 3, 5),
				reply(requests.createThumbnailRequest("d.png", 1, d), "d"))));
		assertEquals("d", d.await().name);
		opened[0].close();
	}

	/** A thumbnail reply frame to the request: [len][id][type][code 0]{"fileName","url"}. */
	static byte[] reply(ConfigSettings request, String name) {
		byte[] json = ("{\"fileName\":\"" + name + "\",\"url\":\"u\"}").getBytes(StandardCharsets.UTF_8);
		byte[] frame = new byte[7 + json.length];
		int length = frame.length - 2, id = request.getId();
		byte[] head = { (byte) (length >> 8), (byte) length, (byte) (id >> 8), (byte) id, 6, 0, 0 };
		System.arraycopy(head, 0, frame, 0, 7);
		System.arraycopy(json, 0, frame, 7, json.length);
		return frame;
	}

	static byte[] join(byte[] first, byte[] second) {
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

}
