/*
 * Extracts the entries of a zip file into a destination directory, creating folders as needed and
 * overwriting existing files. Any IOException stops the extraction, keeping whatever was already
 * written.
 */
package com.velnero.iptv;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("ParserError")
public class Unzip {
	public static void unZip(String unZipfileName, String mDestPath) {
		if (!mDestPath.endsWith("/")) {
			mDestPath = mDestPath + "/";
		}
		
		
		byte[] buf = new byte[4096];
		int readedBytes;
		
		try (ZipInputStream zipIn = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(unZipfileName)))) {
			// The trailing separator stops a sibling such as "files2" from passing the prefix
			// check for "files".
			String dest = new File(mDestPath).getCanonicalPath() + File.separator;

			while (true) {
				ZipEntry ze = null;
				ze = zipIn.getNextEntry();
				if (ze == null) {
					break;
				}
				
				File mTvFile = new File(mDestPath + ze.getName());
				// An entry whose name leads out of mDestPath (such as "../x") is skipped.
				if (!mTvFile.getCanonicalPath().startsWith(dest)) {
					continue;
				}
				
				if (!ze.isDirectory()) {
					// Parents are made for files as well, since entries can arrive without their
					// own directory entries.
					File dstPath = mTvFile.getParentFile();
					if (!dstPath.exists())
						dstPath.mkdirs();
				} else {
					mTvFile.mkdirs();
					zipIn.closeEntry();
					continue;
				}
				try (FileOutputStream fout = new FileOutputStream(mTvFile)) {
					while (true) {
						readedBytes = zipIn.read(buf);
						// read returns -1 at the end of the current entry.
						if (readedBytes <= 0) {
							break;
						}
						fout.write(buf, 0, readedBytes);
					}
				}
				zipIn.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
