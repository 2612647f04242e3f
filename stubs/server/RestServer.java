package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the back end's REST API (/8/...) on 127.0.0.1: it unseals each request as the
 * library seals it (the secret request with the first 16 hex digits of the User-Agent's MD5,
 * the others with the secret key it issued to the App-Key header), keeps users, session
 * tokens, mails, pushes and files in memory, and answers {"code":..,"message":..,"data":..}.
 * Stored files are served at /files/NAME. `bash stubs/start.sh` starts it, as the README says.
 */
public class RestServer {

	private final HttpServer http;
	private final Map<String, String> secrets = new HashMap<>();
	private final Map<String, JsonObject> users = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final List<String> mails = new ArrayList<>();
	private final List<JsonObject> pushes = new ArrayList<>();
	private final Map<String, byte[]> blocks = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private int secretRequests;

	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public RestServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/8/", this::answer);
		http.createContext("/files/", this::serve);
	}

	public static void main(String[] args) throws IOException {
		RestServer server = new RestServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println("REST stand-in on http://127.0.0.1:" + server.getPort());
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The user record (with its password), or null. */
	public synchronized JsonObject user(String objectId) {
		return users.containsKey(objectId) ? users.get(objectId).deepCopy() : null;
	}

	public synchronized int userCount() {
		return users.size();
	}

	/** Mails sent, each "email_verify:ADDRESS" or "reset:ADDRESS". */
	public synchronized List<String> mails() {
		return new ArrayList<>(mails);
	}

	/** Pushes sent: the request's data (the push and its where) and its sessionToken. */
	public synchronized List<JsonObject> pushes() {
		return new ArrayList<>(pushes);
	}

	public synchronized int secretRequests() {
		return secretRequests;
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/8/".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject reply = new JsonObject();
		try {
			String file = null;
			int split = body.indexOf("&&");
			if (split >= 0) {
				file = body.substring(split + 2);
				body = body.substring(0, split);
			}
			JsonElement data;
			if (name.equals("secret")) {
				secretRequests++;
				JsonObject params = unseal(md5Hex(exchange.getRequestHeaders().getFirst("User-Agent")).substring(0, 16), body);
				String secret = secrets.computeIfAbsent(params.get("appKey").getAsString(), k -> newId(16));
				data = object("secretKey", secret);
			} else {
				String secret = secrets.get(exchange.getRequestHeaders().getFirst("App-Key"));
				if (secret == null) {
					throw new Failure(107, "no secret key issued to this app");
				}
				data = handle(name, unseal(secret, body), file);
			}
			reply.addProperty("code", 200);
			reply.addProperty("message", "ok");
			reply.add("data", data);
		} catch (Failure f) {
			reply.addProperty("code", f.code);
			reply.addProperty("message", f.getMessage());
		}
		send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JsonElement handle(String name, JsonObject params, String file) throws Failure {
		JsonObject data = params.has("data") ? params.getAsJsonObject("data") : new JsonObject();
		switch (name) {
		case "signup": {
			String username = data.get("username").getAsString();
			if (find("username", username) != null) {
				throw new Failure(202, "username '" + username + "' already taken.");
			}
			JsonObject user = create(data.deepCopy());
			JsonObject answer = object("objectId", user.get("objectId").getAsString());
			answer.add("createdAt", user.get("createdAt"));
			answer.addProperty("sessionToken", newToken(user));
			return answer;
		}
		case "login": {
			JsonObject user = find("username", data.get("username").getAsString());
			if (user == null || !user.get("password").equals(data.get("password"))) {
				throw new Failure(101, "username or password incorrect.");
			}
			return session(user);
		}
		case "login_or_signup": {
			Map.Entry<String, JsonElement> auth = data.getAsJsonObject("authData").entrySet().iterator().next();
			JsonElement id = platformId(auth.getValue().getAsJsonObject());
			JsonObject user = null;
			for (JsonObject u : users.values()) {
				if (u.has("authData") && u.getAsJsonObject("authData").has(auth.getKey())
						&& id.equals(platformId(u.getAsJsonObject("authData").getAsJsonObject(auth.getKey())))) {
					user = u;
				}
			}
			if (user == null) {
				user = create(object("username", newId(10)));
			}
			merge(user, data);
			return session(user);
		}
		case "update": {
			if (!tokens.containsKey(params.get("sessionToken").getAsString())) {
				throw new Failure(206, "session token is invalid.");
			}
			JsonObject user = users.get(params.get("objectId").getAsString());
			if (user == null) {
				throw new Failure(101, "object not found for " + params.get("objectId"));
			}
			merge(user, data);
			user.addProperty("updatedAt", now());
			return object("updatedAt", user.get("updatedAt").getAsString());
		}
		case "email_verify":
		case "reset": {
			String email = data.get("email").getAsString();
			if (find("email", email) == null) {
				throw new Failure(205, "no user found with email '" + email + "'.");
			}
			mails.add(name + ":" + email);
			return object("msg", "ok");
		}
		case "timestamp": {
			JsonObject answer = new JsonObject();
			answer.addProperty("S", System.currentTimeMillis() / 1000);
			return answer;
		}
		case "functions": {
			String function = data.remove("_e").getAsString();
			if (!function.equals("sum")) {
				throw new Failure(404, "no cloud function '" + function + "'.");
			}
			long sum = 0;
			for (Map.Entry<String, JsonElement> e : data.entrySet()) {
				sum += e.getValue().getAsLong();
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("results", sum);
			return answer;
		}
		case "push": {
			JsonObject push = data.deepCopy();
			push.add("sessionToken", params.get("sessionToken"));
			pushes.add(push);
			return object("msg", "ok");
		}
		case "bput": {
			String ctx = newId(12);
			blocks.put(ctx, Base64.getDecoder().decode(data.get("block").getAsString()));
			return object("ctx", ctx);
		}
		case "mkfile": {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			for (JsonElement ctx : data.getAsJsonArray("ctx")) {
				content.writeBytes(blocks.remove(ctx.getAsString()));
			}
			if (content.size() != data.get("size").getAsLong()) {
				throw new Failure(400, "file size is " + content.size() + ", not " + data.get("size"));
			}
			String stored = newId(8) + "_" + file;
			files.put(stored, content.toByteArray());
			JsonObject answer = object("filename", stored);
			answer.addProperty("url", "http://127.0.0.1:" + getPort() + "/files/" + stored);
			return answer;
		}
		default:
			throw new Failure(404, "no request /8/" + name);
		}
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		byte[] content = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
		send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static JsonObject unseal(String key, String sealed) throws Failure {
		try {
			byte[] raw = key.getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"), new IvParameterSpec(raw));
			byte[] clear = cipher.doFinal(Base64.getDecoder().decode(sealed));
			return JsonParser.parseString(new String(clear, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception e) {
			throw new Failure(107, "params not sealed with the right key: " + e);
		}
	}

	private static String md5Hex(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Applies an update's data: nulls remove, {"__op":"Increment"} adds, objects merge. */
	private static void merge(JsonObject target, JsonObject data) {
		for (Map.Entry<String, JsonElement> e : data.entrySet()) {
			String key = e.getKey();
			JsonElement value = e.getValue();
			if (value.isJsonNull()) {
				target.remove(key);
			} else if (value.isJsonObject() && value.getAsJsonObject().has("__op")) {
				long before = target.has(key) ? target.get(key).getAsLong() : 0;
				target.addProperty(key, before + value.getAsJsonObject().get("amount").getAsLong());
			} else if (value.isJsonObject() && target.has(key) && target.get(key).isJsonObject()) {
				merge(target.getAsJsonObject(key), value.getAsJsonObject());
			} else {
				target.add(key, value.deepCopy());
			}
		}
	}

	private static JsonElement platformId(JsonObject auth) {
		return auth.has("uid") ? auth.get("uid") : auth.get("openid");
	}

	private JsonObject find(String field, String value) {
		for (JsonObject user : users.values()) {
			if (user.has(field) && user.get(field).getAsString().equals(value)) {
				return user;
			}
		}
		return null;
	}

	private JsonObject create(JsonObject user) {
		user.addProperty("objectId", newId(10));
		user.addProperty("createdAt", now());
		user.addProperty("updatedAt", user.get("createdAt").getAsString());
		users.put(user.get("objectId").getAsString(), user);
		return user;
	}

	/** The user without its password, with a new session token. */
	private JsonObject session(JsonObject user) {
		JsonObject answer = user.deepCopy();
		answer.remove("password");
		answer.addProperty("sessionToken", newToken(user));
		return answer;
	}

	private String newToken(JsonObject user) {
		String token = newId(32);
		tokens.put(token, user.get("objectId").getAsString());
		return token;
	}

	private static JsonObject object(String key, String value) {
		JsonObject object = new JsonObject();
		object.addProperty(key, value);
		return object;
	}

	private static String newId(int length) {
		return UUID.randomUUID().toString().replace("-", "").substring(0, length);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
