// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.utils;

import java.io.File;

/**
 * Paths of the web application.
 */
public class PathUtil {

	/**
	 * The webapp root: the folder two levels above the classes folder holding this class when
	 * that folder is WEB-INF/classes; otherwise (tests, IDE) src/main/webapp under the working
	 * directory. Absolute, without a trailing separator. The system property wb.webContent, when
	 * set, names the root instead (tests point it at a copy of the webapp files).
	 */
	public static String getWebContent() {
		String root = System.getProperty("wb.webContent");
		if (root != null && !root.isEmpty()) {
			return new File(root).getAbsolutePath();
		}
		File classes = null;
		try {
			classes = new File(PathUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception e) {
			// no code source: fall through to the working directory
		}
		File webInf = classes == null ? null : classes.getParentFile();
		if (webInf != null && "classes".equals(classes.getName()) && "WEB-INF".equals(webInf.getName())
				&& webInf.getParentFile() != null) {
			return webInf.getParentFile().getAbsolutePath();
		}
		return new File("src/main/webapp").getAbsolutePath();
	}
}
