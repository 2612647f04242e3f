package rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import g.ConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.RestServer;

/** Starts the REST stand-in and points the library at it; listeners log "ok" or the failure code. */
@RunWith(RobolectricTestRunner.class)
public abstract class RestCase {
	protected Context context;
	protected ConfigStore store;
	protected RestServer server;
	protected final List<Object> log = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new RestServer(0);
		server.start();
		context = RuntimeEnvironment.getApplication();
		store = new ConfigStore(context);
		store.put("api", "http://127.0.0.1:" + server.getPort());
		Bmob.initialize(context, "app-key-1");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper, where listeners are answered, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(5);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected Object next() throws InterruptedException {
		waitFor(() -> !log.isEmpty());
		return log.remove(0);
	}

	protected SaveListener save() {
		return new SaveListener() {
			public void onSuccess() { log.add("ok"); }
			public void onFailure(int code, String msg) { log.add(code); }
		};
	}

	protected UpdateListener update() {
		return new UpdateListener() {
			public void onSuccess() { log.add("ok"); }
			public void onFailure(int code, String msg) { log.add(code); }
		};
	}

	protected <T extends BmobUser> T signUp(T user, String name, String email) throws InterruptedException {
		user.setUsername(name);
		user.setPassword("pw-" + name);
		user.setEmail(email);
		user.signUp(context, save());
		assertEquals("ok", next());
		return user;
	}
}
