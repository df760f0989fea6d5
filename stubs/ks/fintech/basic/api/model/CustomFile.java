// Stand-in for the maker's basic library (ks.fintech.basic.api), written from its callers.
package ks.fintech.basic.api.model;

/**
 * A stored file with its content.
 */
public class CustomFile {
	private String fileName;
	private byte[] fileContent;

	public String getFileName() {
		return fileName;
	}

	public byte[] getFileContent() {
		return fileContent;
	}
}
