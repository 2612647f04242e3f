package rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.OtherLoginListener;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;

import signin.QQAuth;
import signin.WeiboAuth;

public class OtherLoginTest extends RestCase {

	private final OtherLoginListener login = new OtherLoginListener() {
		public void onSuccess(JSONObject authData) { log.add(authData); }
		public void onFailure(int code, String msg) { log.add(code); }
	};

	private JsonObject serverAuth(BmobUser user) {
		return server.user(user.getObjectId()).getAsJsonObject("authData");
	}

	@Test
	public void platformIdSignsUpOnceThenLogsTheSameUserIn() throws Exception {
		WeiboAuth.account = "wei";
		BmobUser.weiboLogin(context, "wb-key", "http://app.example/cb", login);
		JSONObject auth = (JSONObject) next();
		BmobUser user = BmobUser.getCurrentUser(context);
		assertEquals(auth.toString(), store.getValue("AuthData", ""));
		assertFalse(store.getValue("sessionToken", "").isEmpty());
		assertEquals(auth.getJSONObject("weibo").getString("uid"), serverAuth(user).getAsJsonObject("weibo").get("uid").getAsString());

		BmobUser.logOut(context);
		assertNull(BmobUser.getCurrentUser(context));
		assertEquals("", store.getValue("AuthData", ""));
		BmobUser.weiboLogin(context, "wb-key", "http://app.example/cb", login);
		next();
		assertEquals(user.getObjectId(), BmobUser.getCurrentUser(context).getObjectId());

		QQAuth.account = "qin";
		BmobUser.qqLogin(context, "qq-app", login);
		assertTrue(((JSONObject) next()).has("qq"));
		assertNotEquals(user.getObjectId(), BmobUser.getCurrentUser(context).getObjectId());
		assertEquals(2, server.userCount());
	}

	private BmobUser weiboUserBoundToQQ() throws Exception {
		WeiboAuth.account = "wu";
		BmobUser.weiboLogin(context, "wb-key", "http://app.example/cb", login);
		next();
		BmobUser user = BmobUser.getCurrentUser(context);
		BmobUser.associateWithAuthDate(context, user, new JSONObject("{\"qq\":{\"openid\":\"q1\",\"access_token\":\"t1\"}}"), update());
		assertEquals("ok", next());
		return user;
	}

	@Test
	public void bindingKeepsTheOtherCachedBinding() throws Exception {
		BmobUser user = weiboUserBoundToQQ();
		assertEquals("q1", serverAuth(user).getAsJsonObject("qq").get("openid").getAsString());
		assertTrue(serverAuth(user).has("weibo"));
		JSONObject cached = new JSONObject(store.getValue("AuthData", ""));
		assertTrue(cached.has("qq") && cached.has("weibo"));
	}

	@Test
	public void unbindingRemovesOnlyThatBinding() throws Exception {
		BmobUser user = weiboUserBoundToQQ();
		BmobUser.dissociateQQAuthData(context, user, update());
		assertEquals("ok", next());
		assertFalse(serverAuth(user).has("qq"));
		assertTrue(serverAuth(user).has("weibo"));
		JSONObject cached = new JSONObject(store.getValue("AuthData", ""));
		assertTrue(!cached.has("qq") && cached.has("weibo"));
	}
}
