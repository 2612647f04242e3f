package filehalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bmob.BmobConfiguration;
import com.bmob.BmobPro;
import com.bmob.BmobProFile;
import com.bmob.btp.callback.LocalThumbnailListener;
import constants.ErrorCode;
import db.TaskDatabase;
import g.ConfigStore;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import javax.imageio.ImageIO;
import model.DownloadInfo;
import model.FileHeader;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Thumbnails from the server and of local images, BmobPro's cache, signed URLs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCacheTest extends FileCase {
	static File image(String name, int w, int h) throws Exception {
		File file = new File(app.getFilesDir(), name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	static String size(byte[] image) throws Exception {
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
		return read.getWidth() + "x" + read.getHeight();
	}

	@Test
	public void submitThumnailTaskAnswersTheServersScaledImage() throws Exception {
		BmobProFile files = BmobProFile.getInstance(app);
		int[] codes = new int[3];
		// Paired by index with the names; each pair breaks a different rule and gets its own code.
		int[] ids = { 1, 7, 4 };
		for (int i = 0; i < 3; i++) {
			Answer refused = new Answer(1);
			files.submitThumnailTask(i == 0 ? "" : "x.png", ids[i], refused);
			codes[i] = refused.await().code;
		}
		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_FILE_NAME_NULL.getValue(), codes[0]);
		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_MODEL_ID_0.getValue(), codes[1]);
		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST.getValue(), codes[2]);

		assertEquals(0, upload(files, image("photo.png", 640, 480)));
		Answer thumb = new Answer(1);
		files.submitThumnailTask("photo.png", 3, thumb);
		thumb.await();
		// Model 3 names the result thumb3_ plus the file name and halves 640x480 to 320x240.
		assertEquals("thumb3_photo.png", thumb.name);
		assertEquals("http://127.0.0.1:" + server.getJobPort() + "/thumb3_photo.png", thumb.url);
		assertEquals("320x240", size(server.getFile(thumb.name)));
	}

	static int upload(BmobProFile files, File file) throws Exception {
		Answer answer = new Answer(1);
		files.upload(file.getPath(), answer);
		return answer.await().code;
	}

	static class Local extends Answer implements LocalThumbnailListener {
		Local() {
			super(1);
		}

		public void onSuccess(String path) {
			url = path;
			done.countDown();
		}
	}

	static Local local(String path, int... scale) throws Exception {
		Local answer = new Local();
		BmobProFile files = BmobProFile.getInstance(app);
		if (scale.length == 0) {
			// Mode 1 takes no size; mode 2 takes a width and a height and, optionally, a third
			// number.
			files.getLocalThumbnail(path, 1, answer);
		} else if (scale.length == 2) {
			files.getLocalThumbnail(path, 2, scale[0], scale[1], answer);
		} else {
			files.getLocalThumbnail(path, 2, scale[0], scale[1], scale[2], answer);
		}
		return (Local) answer.await();
	}

	@Test
	public void getLocalThumbnailScalesIntoTheThumbnailFolderOnce() throws Exception {
		String source = image("local.png", 400, 200).getPath();
		File model = new File(local(source).url);
		assertEquals(BmobPro.getInstance(app).getCacheThumbnailDir(), model.getParent());
		// The default model shrinks 400x200 to 100x50, keeping the ratio.
		assertEquals("100x50", size(UploadTest.read(model)));
		// An old timestamp shows whether the second call rewrites the file; it must not.
		model.setLastModified(1000);
		assertEquals(model.getPath(), local(source).url);
		assertEquals(1000, model.lastModified());

		assertEquals("60x60", size(UploadTest.read(new File(local(source, 60, 60).url))));
		// 30x90 comes back as asked even though the source is 2:1.
		assertEquals("30x90", size(UploadTest.read(new File(local(source, 30, 90, 80).url))));
		assertEquals(ErrorCode.SDK_ERROR_THUMBNAIL_SUFFIX_NOT_CONRRECT.getValue(),
				local(file("notes.txt", 10).getPath()).code);
		assertEquals(ErrorCode.SDK_ERROR_FILE_NOT_EXIST.getValue(), local(source + ".gone").code);
	}

	@Test
	public void bmobProCountsAndClearsItsCacheAndTakesAConfiguration() throws Exception {
		BmobPro pro = BmobPro.getInstance(app);
		BmobConfiguration first = pro.configuration;
		assertEquals("BmobCache", new File(pro.getCacheDir()).getName());
		pro.initConfig(new BmobConfiguration.Builder(app).customExternalCacheDir("mine").build());
		try {
			assertEquals("mine", new File(pro.getCacheDir()).getName());
			assertEquals(pro.getCacheDir(), new File(pro.getCacheDownloadDir()).getParent());
			Files.write(new File(pro.getCacheDownloadDir(), "d.bin").toPath(), new byte[1024]);
			Files.write(pro.getThumbnail("t.jpg").toPath(), new byte[512]);
			// 1024 + 512 bytes, shown as 1.50K.
			assertEquals(1536, pro.getCacheFileSize());
			assertEquals("1.50K", pro.getCacheFormatSize());
			JSONObject header = new JSONObject("{\"fileSize\":1024,\"bufferSize\":8192,\"blockCount\":1}");
			// A download record, which clearCache must drop along with the files.
			TaskDatabase.getInstance(app).insertDownload(new DownloadInfo("d.bin", 0), new FileHeader(header));
			assertTrue(TaskDatabase.getInstance(app).hasDownload("d.bin"));

			pro.clearCache();
			assertEquals("0B", pro.getCacheFormatSize());
			assertFalse(TaskDatabase.getInstance(app).hasDownload("d.bin"));
			// The thumbnail folder remains after clearing.
			assertTrue(new File(pro.getCacheThumbnailDir()).isDirectory());
			try {
				// A null configuration is refused and the current one stays.
				pro.initConfig(null);
				fail();
			} catch (IllegalArgumentException refused) {
				assertEquals("mine", new File(pro.getCacheDir()).getName());
			}
		} finally {
			// Restores the first configuration so later tests use the default cache.
			pro.initConfig(first);
		}
	}

	@Test
	public void signURLAddsTheKeyAndWithASecretAnEndTimeAndToken() throws Exception {
		BmobProFile files = BmobProFile.getInstance(app);
		String url = "http://127.0.0.1/a.png";
		// Without a secret only t=2 and the key are added.
		assertEquals(url + "?t=2&a=key", files.signURL("a.png", url, "key", 600, null));
		// A server interval of 20 moves the end time back 20 seconds: now/1000 - 20 + 600.
		files.spUtil.put("server_interval", "20");
		String signed = files.signURL("a.png", url, "key", 600, "secret");
		long end = System.currentTimeMillis() / 1000 - 20 + 600;
		String e = signed.replaceAll(".*&e=(\\d+)&.*", "$1");
		// Either value passes, since a second may tick over between signing and this check.
		assertTrue(Long.parseLong(e) == end || Long.parseLong(e) == end - 1);
		// The token is the URL-safe Base64 of ConfigStore.sign over the path and query, keyed with
		// the secret.
		String token = Base64.getUrlEncoder().encodeToString(ConfigStore.sign("/a.png?t=2&a=key&e=" + e, "secret"));
		assertEquals(url + "?t=2&a=key&e=" + e + "&token=" + token, signed);
	}
}
