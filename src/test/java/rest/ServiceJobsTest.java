package rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c.ServerApi;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.PushListener;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;

public class ServiceJobsTest extends RestCase {

	@Test
	public void serverTimeIsTheStandInClockInSeconds() throws Exception {
		Bmob.getServerTime(context, new GetServerTimeListener() {
			public void onSuccess(long time) { log.add(time); }
			public void onFailure(int code, String msg) { log.add(msg); }
		});
		long time = (Long) next();
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) <= 2);
	}

	@Test
	public void cloudFunctionComputesFromItsParameters() throws Exception {
		CloudCodeListener listener = new CloudCodeListener() {
			public void onSuccess(String result) { log.add(result); }
			public void onFailure(int code, String msg) { log.add(code); }
		};
		AsyncCustomEndpoints endpoints = new AsyncCustomEndpoints();
		endpoints.callEndpoint(context, "sum", new JSONObject("{\"a\":2,\"b\":40}"), listener);
		assertEquals("42", next());
		endpoints.callEndpoint(context, "sum", listener);
		assertEquals("0", next());
		endpoints.callEndpoint(context, "nothing", listener);
		assertEquals(404, next());
	}

	@Test
	public void pushesAreRecordedWithWhereAndSessionToken() throws Exception {
		String token = signUp(new BmobUser(), "hal", null).getSessionToken();
		PushListener listener = new PushListener() {
			public void onSuccess() { log.add("ok"); }
			public void onFailure(int code, String msg) { log.add(code); }
		};
		JSONObject where = new JSONObject("{\"deviceType\":\"android\"}");
		new ServerApi().pushAlert(context, "hello", where, listener);
		assertEquals("ok", next());
		new ServerApi().pushData(context, new JSONObject("{\"n\":1}"), null, listener);
		assertEquals("ok", next());

		JsonObject alert = server.pushes().get(0), data = server.pushes().get(1);
		assertEquals("hello", alert.getAsJsonObject("data").get("alert").getAsString());
		assertEquals("android", alert.getAsJsonObject("where").get("deviceType").getAsString());
		assertEquals(token, alert.get("sessionToken").getAsString());
		assertEquals(1, data.getAsJsonObject("data").get("n").getAsInt());
		assertEquals(token, data.get("sessionToken").getAsString());
	}
}
