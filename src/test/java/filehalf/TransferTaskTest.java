package filehalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bmob.BmobProFile;
import com.bmob.utils.CommonUtils;
import com.bmob.utils.TaskUtils;
import db.TaskDatabase;
import g.ConfigStore;
import java.util.List;
import model.PingAddress;
import model.PingRecord;
import model.TaskData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import server.FileServer;
import task.TransferTask;
import u.SocketConnector;

/** What the file server sends after the second handshake: an address, a transfer task; tasks left are resent. */
public class TransferTaskTest extends FileCase {

	@Test
	public void anAddressEntryPointsTheNextConnectionThere() throws Exception {
		FileServer a = new FileServer(KEY, LIMIT).start(0, 0), b = new FileServer(KEY, LIMIT).start(0, 0);
		try {
			a.addEntry("{\"postType\":0,\"ip\":\"127.0.0.1\",\"port\":" + b.getFirstPort() + "}");
			reconnect(a);
			assertEquals(String.valueOf(b.getFirstPort()), new ConfigStore(app).getValue("extra_port", ""));
			dropConnection();
			Answer sent = new Answer(1);
			BmobProFile.getInstance(app).upload(file("moved.bin", 100).getPath(), sent);
			assertEquals(0, sent.await().code);
			assertNotNull(b.getFile("moved.bin"));
			assertEquals(b.getJobPort(), SocketConnector.mSocket.getRemoteAddress().getPort());
		} finally {
			restore(a, b);
		}
	}

	@Test
	public void aDownloadEntryFetchesReportsAndDeletesItsTask() throws Exception {
		FileServer a = new FileServer(KEY, LIMIT).start(0, 0);
		ConfigStore store = new ConfigStore(app);
		try {
			store.remove("network_ip");
			a.addEntry("{\"postType\":1,\"ip\":\"127.0.0.1\",\"port\":" + a.getJobPort()
					+ ",\"edata\":\"job-7\",\"ef\":300000,\"eftype\":\"jpg\",\"reportTime\":5}");
			reconnect(a);
			JSONObject report = new JSONObject(awaitReport(a));
			assertEquals("job-7", report.getString("edata"));
			JSONArray pings = report.getJSONArray("pings");
			assertEquals(TaskUtils.getCount(300000, "jpg"), pings.length());
			for (int i = 0; i < pings.length(); i++) {
				JSONObject ping = pings.getJSONObject(i);
				assertEquals(300000, ping.getLong("eds"));
				assertEquals(1, ping.getInt("rs"));
				assertEquals(a.getJobPort(), ping.getInt("port"));
				assertEquals("127.0.0.1", ping.getString("pos"));
			}
			assertEquals("127.0.0.1", store.getValue("network_ip", ""));
			awaitNoTasks();

			store.put("network_ip", "10.9.8.7");
			reconnect(a);
			awaitReports(a, 2);
			assertEquals("10.9.8.7", new JSONObject(a.getReports().get(1)).getJSONArray("pings").getJSONObject(0)
					.getString("pos"));
			awaitNoTasks();
		} finally {
			store.remove("network_ip");
			restore(a);
		}
	}

	@Test
	public void aTaskLeftStoredIsResentAfterTheNextSecondHandshake() throws Exception {
		FileServer a = new FileServer(KEY, LIMIT).start(0, 0);
		try {
			TaskDatabase db = TaskDatabase.getInstance(app);
			db.insertTask(new TransferTask(app, 42, 1, 1, new TaskData("left-9", 100, "", 7)));
			db.insertPing(42, new PingRecord(new PingAddress("127.0.0.1", (short) 80, "1", "", "1", "10.0.0.1"), "1000",
					"1010", "", 1, 10, 100));
			reconnect(a);
			JSONObject report = new JSONObject(awaitReport(a));
			assertEquals("left-9", report.getString("edata"));
			assertEquals("1000", report.getJSONArray("pings").getJSONObject(0).getString("est"));
			awaitNoTasks();
			assertTrue(db.getPings(42).isEmpty());
		} finally {
			restore(a);
		}
	}

	static void reconnect(FileServer to) throws Exception {
		dropConnection();
		point(to);
		assertEquals(0, UploadTest.check(BmobProFile.getInstance(app)).code);
	}

	static String awaitReport(FileServer from) throws InterruptedException {
		return awaitReports(from, 1).get(0);
	}

	static List<String> awaitReports(FileServer from, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		List<String> reports;
		while ((reports = from.getReports()).size() < count && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(count, reports.size());
		return reports;
	}

	static void awaitNoTasks() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!CommonUtils.getTaskList(app, true).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(CommonUtils.getTaskList(app, true).isEmpty());
	}

	static void restore(FileServer... used) throws Exception {
		dropConnection();
		point(server);
		for (FileServer s : used) {
			s.stop();
		}
	}
}
