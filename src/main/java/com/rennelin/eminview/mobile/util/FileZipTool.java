/*
 * Extracts a zip archive into a directory, recreating each entry's relative path under it.
 */
package com.rennelin.eminview.mobile.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip解压
 */
public class FileZipTool {

	/**
	 * 把zip文件解压到目录dir，保留其中的文件夹
	 */
	public static void unzipFile(File zip, String dir) throws IOException {
		ZipFile zf = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(dir, entry.getName());
				// Directory entries only create the folder.
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// File entries create their parent folders too, because an archive need not list a
				// directory before its files, or at all.
				f.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[4096];
				int len;
				// Copies in 4096-byte chunks until read returns -1 at the end of the entry.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
			}
		} finally {
			// The ZipFile is closed even when an entry fails.
			zf.close();
		}
	}
}
