package rest;

import static org.junit.Assert.assertEquals;

import a.ApiRequest;

import b.AesCipher;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.SaveListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import server.RestServer;

public class SealingTest extends RestCase {

	@Test
	public void secretIsFetchedOnceAndSealsTheRequests() throws Exception {
		assertEquals("", store.getValue("secretKey", ""));
		signUp(new BmobUser(), "ida", null);
		signUp(new BmobUser(), "jon", null);
		assertEquals(1, server.secretRequests());
		assertEquals(16, store.getValue("secretKey", "").length());

		store.put("secretKey", "0123456789abcdef");
		new BmobUser().login(context, save());
		assertEquals(107, next());

		AesCipher shortKey = new AesCipher("short key");
		assertEquals("text", new String(shortKey.decrypt(shortKey.encrypt("text".getBytes()))));
		store.remove("api");
		Map<String, Object> extras = new HashMap<>();
		extras.put("params", new JSONObject());
		assertEquals("https://open.bmob.cn/8/login", new ApiRequest(context, 1, "api", "/8/login", extras).url);
	}

	@Test
	public void noServerAnswersNetworkErrorBetweenStartAndFinish() throws Exception {
		RestServer closed = new RestServer(0);
		store.put("api", "http://127.0.0.1:" + closed.getPort());
		closed.start();
		closed.stop();
		BmobUser user = new BmobUser();
		user.setUsername("kim");
		user.login(context, new SaveListener() {
			public void onStart() { log.add("start"); }
			public void onSuccess() { log.add("ok"); }
			public void onFailure(int code, String msg) { log.add(code); }
			public void onFinish() { log.add("finish"); }
		});
		assertEquals("start", next());
		assertEquals(9010, next());
		assertEquals("finish", next());
	}
}
