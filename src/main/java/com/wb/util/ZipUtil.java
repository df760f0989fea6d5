package com.wb.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.wb.common.Var;

/**
 * Zip helpers.
 */
public class ZipUtil {
	/**
	 * Writes the files and folders, with everything inside the folders, as one zip to out. Entry
	 * names are relative to each given file's parent; every folder gets its own entry ("a/") ahead
	 * of its contents. Names use the charset of sys.locale.filenameCharset, as the module import
	 * reads them (UTF-8 when unset). out is finished but not closed.
	 */
	public static void zip(File[] files, OutputStream out) throws IOException {
		Charset charset = Charset.forName(Var.getString("sys.locale.filenameCharset", "utf-8"));
		ZipOutputStream zip = new ZipOutputStream(out, charset);
		for (File file : files) {
			add(zip, file, file.getName());
		}
		zip.finish();
	}

	private static void add(ZipOutputStream zip, File file, String name) throws IOException {
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(name + "/"));
			zip.closeEntry();
			for (File child : FileUtil.listFiles(file)) {
				add(zip, child, name + "/" + child.getName());
			}
		} else {
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(file.lastModified());
			zip.putNextEntry(entry);
			Files.copy(file.toPath(), zip);
			zip.closeEntry();
		}
	}
}
