/*
 * Writes real zip archives into a temporary folder, runs UnzipUtil.startUnzipFile on them and
 * blocks on a latch until the listener reports completion or failure. An archive with a nested
 * entry must be extracted in full and, since deletion was asked, removed. An entry named with a
 * parent-directory step must fail without writing outside the destination and without deleting the
 * archive. A file that is not a zip must fail as well.
 */
package com.quanotra.SmartEco.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An archive is extracted for real, on a worker thread, and the listener learns the outcome; an
 * entry that would land outside the destination fails the archive.
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipUtilTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * The arguments alternate between entry name and UTF-8 content, so they come in pairs.
	 */
	private File zip(String... namesAndContents) throws Exception {
		File zip = mFolder.newFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < namesAndContents.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndContents[i]));
			out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		out.close();
		return zip;
	}

	private boolean unzip(File zip, File dest, boolean delete) throws Exception {
		// A one-element array lets the anonymous listener, which may run on another thread, hand
		// back the result. The countDown that precedes the return from await makes that write
		// visible here.
		final boolean[] result = new boolean[1];
		final CountDownLatch done = new CountDownLatch(1);
		new UnzipUtil(null, new UnzipUtil.IUnzipProgressListener() {
			@Override
			public void onCompletion(File zipFile, File destDirectory) {
				result[0] = true;
				done.countDown();
			}

			@Override
			public void onFailure(File zipFile, File destDirectory) {
				done.countDown();
			}
		}).startUnzipFile(zip, dest, delete);
		// Waits up to ten seconds, so a listener that never calls back fails the test here instead
		// of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return result[0];
	}

	@Test
	public void extractsEveryEntryAndDeletesTheArchiveWhenAsked() throws Exception {
		File zip = zip("poi/sort_keys.txt", "1 2 3", "readme.txt", "hi");
		File dest = new File(mFolder.getRoot(), "out");
		assertTrue(unzip(zip, dest, true));
		assertEquals("1 2 3", new String(Files.readAllBytes(new File(dest, "poi/sort_keys.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(dest, "readme.txt").isFile());
		assertFalse(zip.exists());
	}

	@Test
	public void entryOutsideTheDestinationFailsAndBrokenArchiveFails() throws Exception {
		File dest = new File(mFolder.getRoot(), "out");
		File zip = zip("../escaped.txt", "x");
		assertFalse(unzip(zip, dest, true));
		assertFalse(new File(mFolder.getRoot(), "escaped.txt").exists());
		// The archive is still there although deletion was asked, because extraction failed.
		assertTrue(zip.exists());
		File notZip = mFolder.newFile();
		Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		assertFalse(unzip(notZip, dest, false));
	}
}
