package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands in for the file service's two servers, on 127.0.0.1: the first server answers the first
 * handshake with the job server's address, sealed as the client's j.FirstHandshakeCommand opens it;
 * the job server takes the rest: second handshake, heartbeat, auth, settings, upload, download,
 * thumbnails (scaled with javax.imageio), network ip, fetches of transfer tasks and their reports,
 * and sends the queued Extra_Address_Tracker entries after each second handshake. Frames are
 * [u16 length][u16 id][u8 type][body]; each reply starts with a 2-byte code, 0 for success (the
 * first handshake's then has a version byte, the 16-byte sign and the sealed address). Files,
 * thumbnails and reports are kept in memory. Run alone: FileServer appKey fileLimit [firstPort jobPort].
 */
public class FileServer {
	public static final int OK = 0, UNKNOWN_APP = 1, BAD_HANDSHAKE = 2, NOT_AUTHENTICATED = 3,
			TOO_LARGE = 4, NO_FILE = 5, NO_MODEL = 6, BAD_REQUEST = 7;
	static final int BLOCK = 8192;
	static final String HOST = "127.0.0.1";

	private final String appKey;
	private final long fileLimit;
	private final Map<Integer, int[]> scaleModels = new ConcurrentHashMap<Integer, int[]>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Integer> fileTypes = new ConcurrentHashMap<String, Integer>();
	private final Map<String, Upload> partial = new ConcurrentHashMap<String, Upload>();
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	private final JsonArray entries = new JsonArray();
	private final SecureRandom random = new SecureRandom();
	private ServerSocket first, job;
	private volatile int cutAfter;

	public FileServer(String appKey, long fileLimit) {
		this.appKey = appKey;
		this.fileLimit = fileLimit;
		scaleModels.put(1, new int[] { 100, 100 });
		scaleModels.put(2, new int[] { 200, 200 });
		scaleModels.put(3, new int[] { 320, 240 });
	}

	/** Binds both servers (port 0: a free port) and accepts clients on threads of their own. */
	public FileServer start(int firstPort, int jobPort) throws IOException {
		first = listen(firstPort, false);
		job = listen(jobPort, true);
		return this;
	}

	public int getFirstPort() {
		return first.getLocalPort();
	}

	public int getJobPort() {
		return job.getLocalPort();
	}

	/** The bytes stored under a name (an upload or a thumbnail), or null. */
	public byte[] getFile(String name) {
		return files.get(name);
	}

	/** The task reports received, each {"edata","pings":[...]} as sent. */
	public List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	/** Queues an Extra_Address_Tracker entry (JSON), sent after every second handshake. */
	public void addEntry(String json) {
		synchronized (entries) {
			entries.add(JsonParser.parseString(json));
		}
	}

	/** The next download's connection is closed after this many blocks (0: never). */
	public void cutDownloadAfter(int blocks) {
		cutAfter = blocks;
	}

	public void stop() throws IOException {
		first.close();
		job.close();
	}

	private ServerSocket listen(int port, final boolean isJob) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						thread(new Runnable() {
							public void run() {
								new Client(socket).serve(isJob);
							}
						});
					} catch (IOException ignored) {
					}
				}
			}
		});
		return server;
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "file-server");
		t.setDaemon(true);
		t.start();
	}

	static String text(byte[] b, int from) {
		return new String(b, from, b.length - from, StandardCharsets.UTF_8);
	}

	static byte[] utf8(Object o) {
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static int int4(byte[] b, int at) {
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | b[at + 3] & 0xff;
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(out);
		gz.write(data);
		gz.close();
		return out.toByteArray();
	}

	static byte[] seal(String algorithm, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
		return cipher.doFinal(data);
	}

	String url(String name) {
		return "http://" + HOST + ":" + getJobPort() + "/" + name;
	}

	/** A file being received; kept across connections, so a new one resumes after the blocks held. */
	static final class Upload {
		final String name;
		final int fileType;
		final byte[] data;
		final int blocks;
		int done;

		Upload(String name, int size, int fileType) {
			this.name = name;
			this.fileType = fileType;
			data = new byte[size];
			blocks = Math.max(1, (size + BLOCK - 1) / BLOCK);
		}
	}

	/** One connection: what it is bound to and its transfers by request id. */
	final class Client {
		final Socket socket;
		final Map<Integer, Upload> uploads = new HashMap<Integer, Upload>();
		final Map<Integer, byte[]> downloads = new HashMap<Integer, byte[]>();
		boolean shaken, authed;
		long lastBeat;

		Client(Socket socket) {
			this.socket = socket;
		}

		void serve(boolean isJob) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					int id = (frame[0] & 0xff) << 8 | frame[1] & 0xff;
					byte[] body = Arrays.copyOfRange(frame, 3, frame.length);
					if (!isJob) {
						firstHandshake(id, frame[2], body);
					} else {
						onJobFrame(id, frame[2], body);
					}
				}
			} catch (Exception e) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		void send(int id, int type, int code, byte[]... parts) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(new byte[] { 0, 0, (byte) (id >> 8), (byte) id, (byte) type, (byte) (code >> 8), (byte) code });
			for (byte[] part : parts) {
				frame.write(part);
			}
			byte[] bytes = frame.toByteArray();
			bytes[0] = (byte) ((bytes.length - 2) >> 8);
			bytes[1] = (byte) (bytes.length - 2);
			synchronized (this) {
				OutputStream out = socket.getOutputStream();
				out.write(bytes);
				out.flush();
			}
		}

		void firstHandshake(int id, int type, byte[] body) throws Exception {
			if (type != 1 || !appKey.equals(text(body, 0))) {
				send(id, type, UNKNOWN_APP);
				return;
			}
			JsonObject info = new JsonObject();
			info.addProperty("host", HOST);
			info.addProperty("port", getJobPort());
			byte[] desKey = new byte[8];
			System.arraycopy(InetAddress.getByName(HOST).getAddress(), 0, desKey, 0, 4);
			System.arraycopy(appKey.getBytes(StandardCharsets.UTF_8), 0, desKey, 4, 4);
			byte[] sign = new byte[16];
			random.nextBytes(sign);
			byte[] sealed = seal("AES", sign, seal("DES", desKey, gzip(utf8(info))));
			send(id, type, OK, new byte[] { 1 }, sign, sealed);
		}

		void onJobFrame(int id, int type, byte[] body) throws Exception {
			if (type == 2) {
				JsonObject request = JsonParser.parseString(text(body, 0)).getAsJsonObject();
				shaken = appKey.equals(request.get("appKey").getAsString()) && request.get("port").getAsInt() == getJobPort();
				send(id, type, shaken ? OK : BAD_HANDSHAKE);
				synchronized (entries) {
					if (shaken && entries.size() > 0) {
						send(0, 5, OK, utf8(entries));
					}
				}
			} else if (type == 7) {
				lastBeat = System.currentTimeMillis();
			} else if (type == 8) {
				authed = shaken && appKey.equals(text(body, 0));
			} else if (type == 6 && body[0] == 4) {
				int left = int4(body, 1);
				while (left > 0) {
					byte[] chunk = new byte[Math.min(left, BLOCK)];
					random.nextBytes(chunk);
					send(id, type, OK, chunk);
					left -= chunk.length;
				}
			} else if (!authed) {
				send(id, type, NOT_AUTHENTICATED);
			} else if (type == 6) {
				busiData(id, body[0], text(body, 1));
			} else if (type == 3) {
				upload(id, body);
			} else if (type == 4) {
				download(id, body);
			}
		}

		void busiData(int id, int kind, String text) throws Exception {
			if (kind == 0) {
				JsonObject settings = new JsonObject();
				settings.addProperty("userFileLimit", fileLimit);
				JsonArray models = new JsonArray();
				for (Map.Entry<Integer, int[]> entry : scaleModels.entrySet()) {
					JsonObject model = new JsonObject();
					model.addProperty("id", entry.getKey());
					model.addProperty("width", entry.getValue()[0]);
					model.addProperty("height", entry.getValue()[1]);
					models.add(model);
				}
				settings.add("userScaleModels", models);
				settings.addProperty("serverTime", System.currentTimeMillis() / 1000);
				send(id, 6, OK, utf8(settings));
			} else if (kind == 1) {
				send(id, 6, OK, utf8(((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress()));
			} else if (kind == 2) {
				JsonObject request = JsonParser.parseString(text).getAsJsonObject();
				String name = request.get("fileName").getAsString();
				int[] model = scaleModels.get(request.get("modelId").getAsInt());
				byte[] image = files.get(name);
				BufferedImage source = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
				if (source == null || model == null) {
					send(id, 6, source == null ? NO_FILE : NO_MODEL);
					return;
				}
				double scale = Math.min((double) model[0] / source.getWidth(), (double) model[1] / source.getHeight());
				int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
				int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
				BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = thumb.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(source, 0, 0, w, h, null);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(thumb, name.toLowerCase().endsWith(".png") ? "png" : "jpg", out);
				String thumbName = "thumb" + request.get("modelId").getAsInt() + "_" + name;
				files.put(thumbName, out.toByteArray());
				JsonObject answer = new JsonObject();
				answer.addProperty("fileName", thumbName);
				answer.addProperty("url", url(thumbName));
				send(id, 6, OK, utf8(answer));
			} else if (kind == 3) {
				reports.add(text);
				send(id, 6, OK);
			} else {
				send(id, 6, BAD_REQUEST);
			}
		}

		void upload(int id, byte[] body) throws Exception {
			Upload upload = uploads.get(id);
			if (upload == null) {
				JsonObject request = JsonParser.parseString(text(body, 0)).getAsJsonObject();
				String name = request.get("fileName").getAsString();
				long size = request.get("fileSize").getAsLong();
				if (size > fileLimit) {
					send(id, 3, TOO_LARGE);
					return;
				}
				String key = name + ":" + size;
				upload = partial.get(key);
				if (upload == null) {
					upload = new Upload(name, (int) size, request.get("fileType").getAsInt());
					partial.put(key, upload);
				}
				uploads.put(id, upload);
				JsonObject state = new JsonObject();
				state.addProperty("bufferSize", BLOCK);
				state.addProperty("sign", upload.done > 0 ? 1 : 0);
				state.addProperty("completedCount", upload.done);
				state.addProperty("mode", 0);
				state.addProperty("compressType", 0);
				send(id, 3, OK, new byte[] { 0 }, utf8(state));
				return;
			}
			int index = int4(body, 1);
			System.arraycopy(body, 5, upload.data, index * BLOCK, body.length - 5);
			upload.done = Math.max(upload.done, index + 1);
			if (upload.done < upload.blocks) {
				send(id, 3, OK, new byte[] { 1 }, int4(index));
				return;
			}
			files.put(upload.name, upload.data);
			fileTypes.put(upload.name, upload.fileType);
			partial.remove(upload.name + ":" + upload.data.length);
			uploads.remove(id);
			JsonObject answer = new JsonObject();
			answer.addProperty("fileName", upload.name);
			answer.addProperty("url", url(upload.name));
			send(id, 3, OK, new byte[] { 2 }, utf8(answer));
		}

		void download(int id, byte[] body) throws Exception {
			byte[] data = downloads.get(id);
			if (data == null) {
				String name = text(body, 0);
				data = files.get(name);
				if (data == null) {
					send(id, 4, NO_FILE, new byte[] { 0 });
					return;
				}
				downloads.put(id, data);
				Integer type = fileTypes.get(name);
				JsonObject header = new JsonObject();
				header.addProperty("fileSize", data.length);
				header.addProperty("fileType", type == null ? 0 : type);
				header.addProperty("bufferSize", BLOCK);
				header.addProperty("blockCount", Math.max(1, (data.length + BLOCK - 1) / BLOCK));
				header.addProperty("mode", 0);
				header.addProperty("indexMode", 1);
				send(id, 4, OK, new byte[] { 0 }, utf8(header));
				return;
			}
			if (body[0] == 3) {
				downloads.remove(id);
				return;
			}
			int blocks = Math.max(1, (data.length + BLOCK - 1) / BLOCK);
			for (int i = int4(body, 1); i < blocks; i++) {
				byte[] block = blocks == 1 ? gzip(data)
						: Arrays.copyOfRange(data, i * BLOCK, Math.min(data.length, (i + 1) * BLOCK));
				send(id, 4, OK, new byte[] { 1 }, int4(i), block);
				if (i + 1 - int4(body, 1) == cutAfter) {
					cutAfter = 0;
					throw new IOException("cut");
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		FileServer server = new FileServer(args[0], Long.parseLong(args[1]));
		server.start(args.length > 3 ? Integer.parseInt(args[2]) : 0, args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("first server " + HOST + ":" + server.getFirstPort() + ", job server " + HOST + ":"
				+ server.getJobPort());
		Thread.currentThread().join();
	}
}
