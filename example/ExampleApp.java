import android.content.Context;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.SaveListener;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.UploadListener;

import g.ConfigStore;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What an app writes: initialize, sign up and log in, call a cloud function, upload a file and
 * download it back, printing each answer. `bash example/run.sh` starts the stand-ins and runs it
 * under Robolectric (the app's Android), whose main looper it idles while waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	/**
	 * Set by done() from a listener and read and reset by await(). It is volatile so a write from
	 * another thread is seen by the waiting loop.
	 */
	private volatile boolean answered;
	private String fileName;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// These settings are written before Bmob.initialize. RequestCommand posts to the "api"
		// base, and CommonUtils.getServerHost reads extra_ip.
		ConfigStore settings = new ConfigStore(context);
		settings.put("api", "http://127.0.0.1:8080");
		settings.put("extra_ip", "127.0.0.1");
		settings.put("extra_port", "20007");
		Bmob.initialize(context, "example-app-key");

		final BmobUser user = new BmobUser();
		user.setUsername("alice");
		user.setPassword("secret");
		// Each call answers asynchronously, so the test waits before the next step. Login needs
		// the signed-up user, and download needs the name that upload hands back.
		user.signUp(context, saved("signUp", user));
		await();
		user.login(context, saved("login", user));
		await();

		new AsyncCustomEndpoints().callEndpoint(context, "sum", new JSONObject("{\"a\":2,\"b\":3}"),
				new CloudCodeListener() {
					public void onSuccess(String result) { done("callEndpoint sum(2, 3): " + result); }
					public void onFailure(int code, String msg) { done("callEndpoint failed: " + code + " " + msg); }
				});
		await();

		File file = new File(context.getFilesDir(), "hello.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("Hello from the example app".getBytes("UTF-8"));
		out.close();
		BmobProFile files = BmobProFile.getInstance(context);
		files.upload(file.getPath(), new UploadListener() {
			public void onSuccess(String name, String url) { fileName = name; done("upload: " + name + " at " + url); }
			public void onProgress(int progress) {}
			public void onError(int code, String msg) { done("upload failed: " + code + " " + msg); }
		});
		await();
		// fileName is set only by the upload's onSuccess, so it is null here if the upload failed
		// or timed out.
		files.download(fileName, new DownloadListener() {
			public void onSuccess(String path) { done("download: " + path + " holds \"" + read(path) + "\""); }
			public void onProgress(String path, int percent) {}
			public void onError(int code, String msg) { done("download failed: " + code + " " + msg); }
		});
		await();
	}

	private SaveListener saved(final String call, final BmobUser user) {
		return new SaveListener() {
			public void onSuccess() { done(call + ": objectId " + user.getObjectId() + ", sessionToken " + user.getSessionToken()); }
			public void onFailure(int code, String msg) { done(call + " failed: " + code + " " + msg); }
		};
	}

	private void done(String line) {
		System.out.println(line);
		answered = true;
	}

	/**
	 * Listeners are posted to the main looper, so it is idled every 10 ms until one answers. After
	 * 20 s the loop gives up silently. answered is reset either way so the next call waits anew.
	 */
	private void await() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !answered && System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		answered = false;
	}

	/**
	 * Gives the exception's text instead of throwing, so a failed read is still printed.
	 */
	private static String read(String path) {
		try {
			return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
		} catch (java.io.IOException e) {
			return e.toString();
		}
	}
}
