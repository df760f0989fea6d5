package com.wb.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import com.wb.common.Base;

/**
 * File helpers.
 */
public class FileUtil {
	/**
	 * The path of file relative to the module folder, with "/" as separator and no leading or
	 * trailing "/": "sys/admin/a.xwl"; "" for the module folder itself.
	 */
	public static String getModulePath(File file) {
		Path base = Base.modulePath.getAbsoluteFile().toPath().normalize();
		Path path = file.getAbsoluteFile().toPath().normalize();
		return getPath(base.relativize(path).toString());
	}

	/**
	 * The absolute path of file with "/" as separator.
	 */
	public static String getPath(File file) {
		return getPath(file.getAbsolutePath());
	}

	/**
	 * The path with "/" as separator; a trailing separator is kept.
	 */
	public static String getPath(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * The children of folder sorted by name; empty when folder is not a folder.
	 */
	public static File[] listFiles(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/**
	 * Saves content to file as UTF-8. See {@link #syncSave(File, String, String, boolean)}.
	 */
	public static void syncSave(File file, String content) {
		syncSave(file, content, "utf-8", false);
	}

	/**
	 * Saves content to file in the charset, creating missing folders. Saves run one at a time, so
	 * two saves of one file do not mix.
	 * 
	 * @param keepLastModified true to leave the file's last-modified time as it was
	 */
	public static synchronized void syncSave(File file, String content, String charset,
			boolean keepLastModified) {
		long lastModified = file.lastModified();
		cn.hutool.core.io.FileUtil.writeString(content, file, charset);
		if (keepLastModified && lastModified != 0) {
			file.setLastModified(lastModified);
		}
	}

	/**
	 * Writes content to file as UTF-8, creating missing folders.
	 */
	public static void writeString(File file, String content) {
		cn.hutool.core.io.FileUtil.writeUtf8String(content, file);
	}

	/**
	 * Creates the folder and its missing parents.
	 */
	public static void createMkdirs(String path) {
		cn.hutool.core.io.FileUtil.mkdir(path);
	}

	/**
	 * True when time is on or after since, i.e. the item changed since then; false when time is
	 * null.
	 */
	public static boolean checkLastModified(Date since, Date time) {
		return time != null && !time.before(since);
	}

	/**
	 * The file name with the extension added unless it already ends with it: ("a", "wb") gives
	 * "a.wb", and so does ("a.wb", "wb").
	 */
	public static String addExtension(String filename, String extension) {
		String suffix = extension.startsWith(".") ? extension : "." + extension;
		return filename.toLowerCase().endsWith(suffix.toLowerCase()) ? filename : filename + suffix;
	}

	/**
	 * The extension of a file name without the dot: "xwl" for "a.xwl"; "" when there is none.
	 */
	public static String getFileExt(String filename) {
		return cn.hutool.core.io.FileUtil.extName(filename);
	}

	/**
	 * Reads the rest of the stream into memory, so its bytes can be read many times. The stream is
	 * not closed.
	 */
	public static ByteArrayOutputStream cloneInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.copy(in, out);
		return out;
	}
}
