// Stand-in for com.syspatch.zip, written from its callers.
package com.syspatch.zip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads a zip archive like java.util.zip.ZipInputStream, decoding entry names in fileCharset (for
 * instance GBK for archives made on Chinese Windows). Names flagged as UTF-8 in the archive stay
 * UTF-8. Reading returns the data of the current entry.
 */
public class ZipInputStream extends InputStream {
	/**
	 * The charset of entry names, UTF-8 when null or empty. It must be set before the first
	 * getNextEntry.
	 */
	public String fileCharset;
	private final InputStream in;
	private java.util.zip.ZipInputStream zip;

	public ZipInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * The next entry, placed for reading its data; null at the end of the archive.
	 */
	public ZipEntry getNextEntry() throws IOException {
		java.util.zip.ZipEntry entry = zip().getNextEntry();
		return entry == null ? null : new ZipEntry(entry);
	}

	@Override
	public int read() throws IOException {
		return zip().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return zip().read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return zip().available();
	}

	@Override
	public void close() throws IOException {
		if (zip != null) {
			zip.close();
		} else {
			in.close();
		}
	}

	private java.util.zip.ZipInputStream zip() {
		if (zip == null) {
			Charset charset = fileCharset == null || fileCharset.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(fileCharset);
			zip = new java.util.zip.ZipInputStream(in, charset);
		}
		return zip;
	}
}
