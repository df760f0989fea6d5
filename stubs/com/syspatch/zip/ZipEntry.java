// Stand-in for com.syspatch.zip, written from its callers.
package com.syspatch.zip;

/**
 * An entry read by com.syspatch.zip.ZipInputStream, its name decoded in the stream's charset.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

	public ZipEntry(java.util.zip.ZipEntry entry) {
		super(entry);
	}
}
