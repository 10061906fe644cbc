/*
 * Exercises IOUtils' zip and file helpers on a small tree that each test builds fresh in a
 * temporary folder. The tree holds readme.txt at the top and outfits/hat.txt and
 * outfits/collars/red.txt below it, zipped into tree.zip. The tests cover whole and partial
 * unzips, refusal of entries that escape the target, file handles left open, and copying, deleting
 * and temporary folders.
 */
package com.privotec.mobile.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File source;
	private File zip;

	@Before
	public void zipATree() throws IOException {
		source = temp.newFolder("source");
		FileUtils.writeStringToFile(new File(source, "readme.txt"), "read me", "UTF-8");
		FileUtils.writeStringToFile(new File(source, "outfits/hat.txt"), "hat", "UTF-8");
		FileUtils.writeStringToFile(new File(source, "outfits/collars/red.txt"), "red", "UTF-8");
		zip = new File(temp.getRoot(), "tree.zip");
		IOUtils.copyToZip(source, zip);
	}

	/**
	 * Reads a file under folder as UTF-8, the encoding the setup wrote it in.
	 */
	private static String read(File folder, String path) throws IOException {
		return FileUtils.readFileToString(new File(folder, path), "UTF-8");
	}

	@Test
	public void aZippedFolderUnzipsWhole() throws IOException {
		File target = temp.newFolder("target");
		IOUtils.copyFromZip(zip, target);
		assertEquals("read me", read(target, "readme.txt"));
		assertEquals("hat", read(target, "outfits/hat.txt"));
		assertEquals("red", read(target, "outfits/collars/red.txt"));
	}

	@Test
	public void aPatternUnzipsASubtreeOrOneEntry() throws IOException {
		File subtree = temp.newFolder("subtree");
		// The pattern outfits/ is stripped from the entries it matches, so the subtree lands at
		// the target's root as collars/ and hat.txt. No outfits folder and no readme.txt appear.
		IOUtils.copyFromZip(zip, subtree, "outfits/");
		String[] names = subtree.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "collars", "hat.txt" }, names);
		assertEquals("red", read(subtree, "collars/red.txt"));

		File one = temp.newFolder("one");
		// An exact entry name extracts only that file, under its last name. For example,
		// outfits/collars/red.txt becomes red.txt, and the second call adds readme.txt beside it.
		IOUtils.copyFromZip(zip, one, "outfits/collars/red.txt");
		IOUtils.copyFromZip(zip, one, "readme.txt");
		String[] entries = one.list();
		Arrays.sort(entries);
		assertArrayEquals(new String[] { "readme.txt", "red.txt" }, entries);
	}

	@Test
	public void anEntryThatClimbsOutOfTheTargetIsRefused() throws IOException {
		File evil = new File(temp.getRoot(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil));
		// The entry ../escaped.txt would resolve one level above target, into temp's root, which
		// is where the catch checks that nothing was written.
		out.putNextEntry(new ZipEntry("../escaped.txt"));
		out.write(1);
		out.close();
		File target = temp.newFolder("target");
		try {
			IOUtils.copyFromZip(evil, target);
			fail("the entry was extracted");
		} catch (IOException e) {
			assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
		}
	}

	@Test
	public void zippingAFolderLeavesNoneOfItsFilesOpen() throws IOException {
		// Zips again over the tree.zip made in setup before checking which files are still open.
		IOUtils.copyToZip(source, zip);
		String folder = source.getCanonicalPath() + File.separator;
		// Lists this process's open descriptors through the Linux /proc/self/fd folder; any that
		// resolves inside source would be a file the zip left open.
		for (File descriptor : new File("/proc/self/fd").listFiles()) {
			assertFalse(descriptor.getCanonicalPath().startsWith(folder));
		}
	}

	@Test
	public void filesAndFoldersAreCopiedAndDeleted() throws IOException {
		File hat = new File(source, "outfits/hat.txt");
		// A fixed timestamp shows that copyFile keeps the modification time as well as the
		// contents.
		hat.setLastModified(1500000000000L);
		File copy = new File(temp.getRoot(), "hat-copy.txt");
		IOUtils.copyFile(hat, copy);
		assertEquals("hat", read(temp.getRoot(), "hat-copy.txt"));
		assertEquals(1500000000000L, copy.lastModified());

		File copiedDir = new File(temp.getRoot(), "copied");
		IOUtils.copyDir(source, copiedDir);
		assertEquals("red", read(copiedDir, "outfits/collars/red.txt"));

		// source still holds files and subfolders, so its absence afterwards shows that delete
		// removes a whole tree.
		assertTrue(IOUtils.delete(source));
		assertFalse(source.exists());

		// Only the name prefix and that a folder exists are checked; the suffix and the parent are
		// not.
		File tempDir = IOUtils.createTempDirectory("dogs", ".tmp", temp.getRoot());
		assertTrue(tempDir.isDirectory());
		assertTrue(tempDir.getName().startsWith("dogs"));
	}
}
