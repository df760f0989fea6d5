package com.wb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * A temp copy of the webapp's wb/system files made the webapp root (PathUtil's wb.webContent), so
 * tests that write config files leave src/main/webapp as it is.
 */
public class WebRootCopy {
	public static File make() throws IOException {
		File root = Files.createTempDirectory("wb-root").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp/wb/system"), new File(root, "wb/system"));
		System.setProperty("wb.webContent", root.getPath());
		return root;
	}

	public static void drop(File root) {
		System.clearProperty("wb.webContent");
		FileUtils.deleteQuietly(root);
	}
}
