package filehalf;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.bmob.v3.Bmob;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadBatchListener;
import com.bmob.btp.callback.UploadListener;
import g.ConfigStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import server.FileServer;
import u.SocketConnector;

/**
 * Starts the file server stand-in once and points the library at it. The library's singletons keep
 * the first context they are given, as in an app's one process, so every file-half test shares
 * one context and one stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FileCase {
	protected static final String KEY = "k3y0123456789abc";
	protected static final long LIMIT = 50000;
	protected static FileServer server;
	protected static Context app;

	@Before
	public void init() throws IOException {
		// app is also the set-up flag: once set, every later test reuses the same server and
		// context.
		if (app == null) {
			app = RuntimeEnvironment.getApplication();
			server = new FileServer(KEY, LIMIT).start(0, 0);
		}
		// Repointed before each test, since a test may point the library elsewhere.
		point(server);
		Bmob.initialize(app, KEY);
	}

	protected static void point(FileServer to) {
		ConfigStore store = new ConfigStore(app);
		store.put("extra_ip", "127.0.0.1");
		store.put("extra_port", String.valueOf(to.getFirstPort()));
	}

	protected static void dropConnection() {
		// mSocket is null while no connection has been made.
		if (SocketConnector.mSocket != null) {
			SocketConnector.mSocket.close();
		}
	}

	protected static File file(String name, int size) throws IOException {
		byte[] data = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes.
		new Random(size).nextBytes(data);
		File file = new File(app.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * One listener for several callback kinds; each success and each error counts the latch down
	 * once.
	 */
	protected static class Answer implements CommonListener, UploadListener, ThumbnailListener, UploadBatchListener {
		final CountDownLatch done;
		final List<String> events = new CopyOnWriteArrayList<String>();
		volatile int code;
		volatile String name, url;

		Answer(int calls) {
			done = new CountDownLatch(calls);
		}

		public void onSuccess() {
			done.countDown();
		}

		public void onSuccess(String name, String url) {
			this.name = name;
			this.url = url;
			done.countDown();
		}

		public void onSuccess(boolean last, String[] names, String[] urls) {
			events.add(last + " " + Arrays.toString(names));
			done.countDown();
		}

		public void onProgress(int progress) {
			events.add(String.valueOf(progress));
		}

		/**
		 * Records index/total of a batch upload's progress.
		 */
		public void onProgress(int index, int progress, int total, int share) {
			events.add(index + "/" + total);
		}

		public void onError(int code, String message) {
			this.code = code;
			done.countDown();
		}

		Answer await() throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			// Runs the main looper while waiting, since callbacks are posted to it and Robolectric
			// runs it only when told.
			while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
			}
			// One more run delivers callbacks posted just as the latch reached zero.
			ShadowLooper.idleMainLooper();
			// Fails when calls are still missing after 20 seconds, instead of hanging.
			assertEquals("calls left", 0, done.getCount());
			return this;
		}
	}
}
