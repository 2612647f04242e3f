package filehalf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.bmob.utils.TaskUtils;
import constants.FileType;

/** Rules the file half's jobs rest on: which paths are images, how often a task fetches. */
public class FileHalfRulesTest {

	@Test
	public void imagesAreKnownByExtensionInAnyCase() {
		// Only the last extension counts, and its case is ignored.
		assertTrue(FileType.isImage(FileType.fromPath("/sdcard/DCIM/a.b.JPG").code));
		assertFalse(FileType.isImage(FileType.fromPath("notes.txt").code));
		// A path without an extension has no type.
		assertNull(FileType.fromPath("/sdcard/README"));
		assertFalse(FileType.isImage(0));
	}

	@Test
	public void transferTasksFetchAtLeastOnce() {
		// A size of 0, an empty type and the largest size all give one fetch; 1024 bytes of jpg
		// give more.
		assertEquals(1, TaskUtils.getCount(0, "jpg"));
		assertEquals(1, TaskUtils.getCount(100, ""));
		assertEquals(1, TaskUtils.getCount(Long.MAX_VALUE, "jpg"));
		assertTrue(TaskUtils.getCount(1024, "jpg") > 1);
	}
}
