/*
 * Pins the ImageUtils rules that decide which files the sync jobs pick up, what MIME type they
 * send, whether a file goes up directly and how far an image is scaled down.
 */
package com.lanbetec.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbetec.cloud.sync.utils.ImageUtils;

import org.junit.Test;

/** The file type, MIME and scaling rules the sync jobs rest on. */
public class ImageUtilsTest {

	@Test
	public void fileTypesMatchLowerOrUpperCaseEndingsAndHonourPngGifAndCacheRules() {
		assertTrue(ImageUtils.isAllowableImageFileType("/DCIM/a.jpg", false, false));
		assertTrue(ImageUtils.isAllowableImageFileType("/DCIM/a.JPEG", false, false));
		// Endings match only when all lower case or all upper case, so the mixed-case .Jpg is
		// rejected.
		assertFalse(ImageUtils.isAllowableImageFileType("/DCIM/a.Jpg", false, false));
		// The two flags gate PNG and GIF separately: with the first set PNG passes and GIF does
		// not, and with the second set the reverse holds.
		assertFalse(ImageUtils.isAllowableImageFileType("/DCIM/a.png", false, true));
		assertTrue(ImageUtils.isAllowableImageFileType("/DCIM/a.PNG", true, false));
		assertFalse(ImageUtils.isAllowableImageFileType("/DCIM/a.gif", true, false));
		assertTrue(ImageUtils.isAllowableImageFileType("/DCIM/a.gif", false, true));
		// A path inside a .driveSync folder is refused even with both flags set.
		assertFalse(ImageUtils.isAllowableImageFileType("/sdcard/.driveSync/DCIM/a.jpg", true, true));
		assertTrue(ImageUtils.isVideoFileType("/DCIM/v.3gp"));
		assertTrue(ImageUtils.isVideoFileType("/DCIM/v.MKV"));
		assertFalse(ImageUtils.isVideoFileType("/DCIM/v.Mp4"));
		assertFalse(ImageUtils.isVideoFileType("/DCIM/a.jpg"));
	}

	@Test
	public void mimeTypesDirectUploadAndScale() {
		assertEquals("image/jpeg", ImageUtils.getMimeType("a.JPG"));
		// A .jpeg ending and, below, an .mkv ending get no MIME type, unlike .JPG and .MP4.
		assertEquals("", ImageUtils.getMimeType("a.jpeg"));
		assertEquals("image/png", ImageUtils.getMimeType("a.png"));
		assertEquals("image/gif", ImageUtils.getMimeType("a.gif"));
		assertEquals("video/3gpp", ImageUtils.getMimeType("v.3gp"));
		assertEquals("video/mp4v-es", ImageUtils.getMimeType("v.MP4"));
		assertEquals("", ImageUtils.getMimeType("v.mkv"));
		assertFalse(ImageUtils.getDirectUpload("v.mp4"));
		assertFalse(ImageUtils.getDirectUpload("v.3GP"));
		assertTrue(ImageUtils.getDirectUpload("v.mkv"));
		assertTrue(ImageUtils.getDirectUpload("a.jpg"));
		// A 4000 by 3000 image gives 10 in either orientation, so the order of width and height
		// does not change the result. An image under the target size, or one with negative
		// dimensions, gets 1.
		assertEquals(10, ImageUtils.getScale(4000, 3000, 300, 300));
		assertEquals(10, ImageUtils.getScale(3000, 4000, 300, 300));
		assertEquals(1, ImageUtils.getScale(200, 100, 300, 300));
		assertEquals(1, ImageUtils.getScale(-1, -1, 300, 300));
	}
}
