package rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.EmailVerifyListener;
import cn.bmob.v3.listener.ResetPasswordListener;

import java.util.Arrays;

import org.junit.Test;

public class UserJobsTest extends RestCase {

	public static class Member extends BmobUser {
		Integer score;
		String nick;
	}

	@Test
	public void signUpCreatesTheUserAndCachesItWithoutPassword() throws Exception {
		BmobUser user = signUp(new BmobUser(), "ann", "ann@x.org");
		assertNotNull(user.getCreatedAt());
		assertEquals("pw-ann", server.user(user.getObjectId()).get("password").getAsString());
		assertEquals(user.getSessionToken(), store.getValue("sessionToken", ""));
		String cached = store.getValue("user", "");
		assertTrue(cached.contains(user.getObjectId()) && !cached.contains("pw-ann"));

		BmobUser same = new BmobUser();
		same.setUsername("ann");
		same.signUp(context, save());
		assertEquals(202, next());
		same.signUp(null, save());
		assertEquals(9012, next());
	}

	@Test
	public void loginCachesUserAndTokenOnlyWithTheRightPassword() throws Exception {
		String id = signUp(new BmobUser(), "bob", null).getObjectId();
		BmobUser.logOut(context);
		BmobUser user = new BmobUser();
		user.setUsername("bob");
		user.setPassword("wrong");
		user.login(context, save());
		assertEquals(101, next());
		assertNull(BmobUser.getCurrentUser(context));

		user.setPassword("pw-bob");
		user.login(context, save());
		assertEquals("ok", next());
		assertEquals(id, user.getObjectId());
		assertEquals(user.getSessionToken(), store.getValue("sessionToken", ""));
		assertEquals(id, BmobUser.getCurrentUser(context).getObjectId());
	}

	@Test
	public void updateInThreeFormsMergesTheCacheOnlyForTheCurrentUser() throws Exception {
		Member other = signUp(new Member(), "cat", null);
		Member me = signUp(new Member(), "dan", null);
		me.nick = "d";
		me.increment("score", 5);
		me.update(context, update());
		assertEquals("ok", next());
		assertEquals(5, server.user(me.getObjectId()).get("score").getAsInt());
		assertEquals("d", BmobUser.getCurrentUser(context, Member.class).nick);

		me.increment("score", 2);
		me.setUpdatedAt(null);
		me.update(context);
		waitFor(() -> me.getUpdatedAt() != null);
		assertEquals(7, server.user(me.getObjectId()).get("score").getAsInt());

		me.nick = "e";
		me.update(context, other.getObjectId(), update());
		assertEquals("ok", next());
		assertEquals("e", server.user(other.getObjectId()).get("nick").getAsString());
		assertEquals("d", BmobUser.getCurrentUser(context, Member.class).nick);

		me.nick = "f";
		me.setPassword("pw-new");
		other.nick = "g";
		me.update(context, update());
		other.update(context, update());
		assertEquals("ok", next());
		assertEquals("ok", next());
		assertEquals("pw-new", server.user(me.getObjectId()).get("password").getAsString());
		assertEquals("f", BmobUser.getCurrentUser(context, Member.class).nick);
		assertFalse(store.getValue("user", "").contains("pw-"));
	}

	@Test
	public void currentUserComesBackUntilLogOut() throws Exception {
		signUp(new Member(), "fay", "fay@x.org");
		assertEquals("fay@x.org", BmobUser.getCurrentUser(context).getEmail());
		assertEquals("fay", BmobUser.getCurrentUser(context, Member.class).getUsername());
		BmobUser.logOut(context);
		assertNull(BmobUser.getCurrentUser(context));
		assertFalse(store.getValue("sessionToken", "").length() > 0);
	}

	@Test
	public void mailsGoOnlyToKnownAddresses() throws Exception {
		signUp(new BmobUser(), "gus", "gus@x.org");
		ResetPasswordListener reset = new ResetPasswordListener() {
			public void onSuccess() { log.add("ok"); }
			public void onFailure(int code, String msg) { log.add(code); }
		};
		BmobUser.requestEmailVerify(context, "gus@x.org", new EmailVerifyListener() {
			public void onSuccess() { log.add("ok"); }
			public void onFailure(int code, String msg) { log.add(code); }
		});
		assertEquals("ok", next());
		BmobUser.resetPassword(context, "gus@x.org", reset);
		assertEquals("ok", next());
		BmobUser.resetPassword(context, "nobody@x.org", reset);
		assertEquals(205, next());
		assertEquals(Arrays.asList("email_verify:gus@x.org", "reset:gus@x.org"), server.mails());
	}
}
