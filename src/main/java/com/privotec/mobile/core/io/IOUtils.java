package com.privotec.mobile.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A wrapper for commons-IO's IOUtils, Just adding some stuff to ease development...
 * 
 */
public class IOUtils extends org.apache.commons.io.IOUtils {

	/**
	 * @param prefix
	 * @param suffix
	 * @return a new temporary folder.
	 * @throws IOException
	 */
	public static File createTempDirectory(String prefix, String suffix) throws IOException {
		return createTempDirectory(prefix, suffix, null);
	}
	
	/**
	 * @param prefix
	 * @param suffix
	 * @param dir
	 * @return a new temporary folder.
	 * @throws IOException
	 */
	public static File createTempDirectory(String prefix, String suffix, File dir) throws IOException {
		// The temp file is created only to reserve a unique name; it is then replaced by a
		// directory of the same name.
		File file = File.createTempFile(prefix, suffix, dir);
		
		// The file must be deleted first, or mkdir fails because the path already exists.
		if (!file.delete()) {
			throw new IOException("Could not delete temp file: " + file.getAbsolutePath());
		}
		
		if (!file.mkdir()) {
			throw new IOException("Could not create temp directory: " + file.getAbsolutePath());
		}
		
		return file;
	}
	
	/**
	 * Creates a zip archive from the source file / directory
	 * 
	 * @param source source file or directory
	 * @param target target zip file
	 * @throws IOException if something goes haywire
	 */
	public static void copyToZip(File source, File target) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target));
		processFile(out, null, source);
		out.flush();
		out.close();
	}
	
	/**
	 * Extracts the source zip archive to the target file / directory
	 * 
	 * @param source source zip file
	 * @param target target file or directory
	 * @throws IOException if something goes haywire
	 */
	public static void copyFromZip(File source, File target) throws IOException {
		copyFromZip(source, target, null);
	}
	
	/**
	 * Extracts the source zip archive to the target file / directory, only copying entries with the given pattern path.  
	 * 
	 * @param source source zip file
	 * @param target target file or directory
	 * @throws IOException if something goes haywire
	 */
	public static void copyFromZip(File source, File target, String  pattern) throws IOException {
		ZipFile zip = new ZipFile(source);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			
			// A leading "/" or "./" is stripped so the entry resolves under target instead of the
			// file system root.
			if (name.startsWith("/")) {
				name = name.substring(1);
			}
			else if (name.startsWith("./")) {
				name = name.substring(2);
			}
			
			// A pattern ending in "/" selects a subtree and strips that prefix, e.g. "a/b/c.txt"
			// with "a/" becomes "b/c.txt"; any other pattern must match one entry exactly, which
			// is written under its last path segment.
			if (pattern != null && !pattern.isEmpty()) {
				if (pattern.endsWith("/")) {
					if (name.startsWith(pattern)) {
						name = name.substring(pattern.length());
					}
					else {
						continue;
					}
				}
				else if (name.equals(pattern)) {
					name = name.substring(name.lastIndexOf('/') + 1);
				}
				else {
					continue;
				}
			}
			
			File file = new File(target, name);
			
			// Canonical paths resolve "..", so an entry such as "../x" is rejected here before
			// anything is written.
			if (!isWithin(target, file)) {
				throw new IOException("Zip entry outside of target directory: " + entry.getName());
			}

			if (entry.isDirectory()) {
				file.mkdirs();
			}
			else {
				File dir = file.getParentFile();
				
				if (!dir.exists()) {				
					dir.mkdirs();
				}
				
				InputStream in = zip.getInputStream(entry);
				FileOutputStream out = new FileOutputStream(file);
				
				copy(in, out);
				
				// The timestamp is set before close; the later flush and close do not write
				// further bytes, so it is kept.
				file.setLastModified(entry.getTime());
				
				in.close();
				out.flush();
				out.close();
			}
		}
		
		zip.close();
	}
	
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "/out2" is not taken as inside
		// "/out".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}
	
	private static void processFile(ZipOutputStream out, String parent, File file) throws IOException {
		if (file.isDirectory()) {
			String p;
			
			// The top-level directory gets the empty name, so its children are stored without it;
			// an empty parent then means the child directory's own name starts the path.
			if (parent == null) {
				p = "";
			}
			else if (parent.isEmpty()) {
				p = file.getName();
			}
			else {
				p = parent + "/" + file.getName();
			}
			
			// Directory entries are only used to carry the name; they are never put into the
			// archive, so empty directories are not stored.
			ZipEntry zipEntry = new ZipEntry(p);
			
			for (File f : file.listFiles()) {
				processFile(out, zipEntry.getName(), f);
			}
		}
		else {
			StringBuilder sb = new StringBuilder();
			
			if (parent != null && !parent.isEmpty()) {
				sb.append(parent);
				sb.append("/");
			}
			sb.append(file.getName());
			
			ZipEntry entry = new ZipEntry(sb.toString());
			entry.setSize(file.length());
			entry.setTime(file.lastModified());
			
			out.putNextEntry(entry);
			
			InputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
		}
	}

	/**
	 * Deletes a file or a directory hierarchy
	 * 
	 * @param file
	 * @return true if deletion was succesfull
	 */
	public static boolean delete(File file) {
		boolean retVal = true;
		
		// Children are deleted before the directory itself, since a non-empty directory cannot be
		// deleted; the first failure stops further deletion.
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				retVal &= delete(f);
				
				if (!retVal) {
					break;
				}
			}
		} 
				
		if (retVal) {
			retVal &= file.delete();
		}
		
		return retVal;
	}
	
	/**
	 * Copy input file to output file. The destination file is overwritten if it already exists.
	 * 
	 * @param from
	 * @param to
	 * @throws IOException 
	 */
	public static void copyFile(File from, File to) throws IOException {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		
		try {
			fin = new FileInputStream(from);
			fout = new FileOutputStream(to);
			// The source timestamp is copied so the destination keeps the source's modification
			// time.
			long last_modified = from.lastModified();
			copy(fin, fout);
			to.setLastModified(last_modified);
		}
		finally {
			closeQuietly(fin);
			closeQuietly(fout);
		}
	}

	/**
	 * Copy input directory to output directory. The destination directory is overwritten if it already exists.
	 * 
	 * @param from
	 * @param to
	 * @throws IOException 
	 */
	public static void copyDir(File from, File to) throws IOException {
		// The copy goes through a temporary zip of the source, which is then extracted into the
		// destination.
		File tmp = File.createTempFile("tmp-", ".tmp");
		
		if (!to.exists()) {
			to.mkdirs();
		}
		
		copyToZip(from, tmp);
		copyFromZip(tmp, to);
		tmp.delete();
	}

}
