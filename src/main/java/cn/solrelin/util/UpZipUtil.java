/*
 * Extracts every entry of a zip archive under a target folder and rebuilds its directory tree
 * there. The ZipFile is closed in a finally block, even when an entry fails to extract.
 */
package cn.solrelin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class UpZipUtil {

	// 解压zip中的所有文件到folderPath, 同时建立子文件夹
	public static void upZipFile(File zipFile, String folderPath) throws ZipException, IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// Entry names resolve relative to folderPath, so an entry "map/level.dat" lands in
				// folderPath/map/level.dat.
				File file = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// The parent folders are created here as well, because an archive need not list a
				// directory entry before the files inside it.
				file.getParentFile().mkdirs();
				InputStream is = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int iLength;
				// The entry is copied in chunks of up to 1024 bytes until read returns -1 at the
				// end of the entry.
				while ((iLength = is.read(buf)) != -1) {
					os.write(buf, 0, iLength);
				}
				os.close();
				is.close();
			}
		} finally {
			zf.close();
		}
	}
}
