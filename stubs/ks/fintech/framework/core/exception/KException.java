// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.core.exception;

/**
 * Checked exception of the framework.
 */
public class KException extends Exception {
	private static final long serialVersionUID = 1L;

	public KException(String message) {
		super(message);
	}

	/**
	 * Callers pass a title ("导出文件错误") and the message. The message is "title: message", or
	 * only the message when the title is empty.
	 */
	public KException(String title, String message) {
		super(title == null || title.isEmpty() ? message : title + ": " + message);
	}

	public KException(String message, Throwable cause) {
		super(message, cause);
	}

	public KException(Throwable cause) {
		super(cause);
	}
}
