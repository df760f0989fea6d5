// Stand-in for the maker's framework library (ks.fintech.framework), written from its callers.
package ks.fintech.framework.core.exception;

/**
 * Unchecked exception of the framework.
 */
public class KRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KRuntimeException() {
		super();
	}

	public KRuntimeException(String message) {
		super(message);
	}

	public KRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public KRuntimeException(Throwable cause) {
		super(cause);
	}
}
