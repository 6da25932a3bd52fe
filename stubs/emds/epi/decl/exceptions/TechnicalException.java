// Stand-in for the host platform: technical error, retryable or permanent
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException {
	private static final long serialVersionUID = 1L;

	/** true: the failed step may be retried; false: permanent error */
	private final boolean retry;

	public TechnicalException(String message, boolean retry) {
		super(message);
		this.retry = retry;
	}

	public TechnicalException(String message, Throwable cause, boolean retry) {
		super(message, cause);
		this.retry = retry;
	}

	public TechnicalException(Throwable cause, boolean retry) {
		super(cause);
		this.retry = retry;
	}

	public boolean isRetry() {
		return retry;
	}
}
