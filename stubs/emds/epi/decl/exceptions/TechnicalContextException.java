// Stand-in for the host platform: technical error carrying a context message
package emds.epi.decl.exceptions;

import emds.epi.decl.server.message.Message;

public class TechnicalContextException extends TechnicalException {
	private static final long serialVersionUID = 1L;

	/** message that belongs to the error (e.g. the BAPI response), may be null */
	private final Message contextMessage;

	public TechnicalContextException(String message, boolean retry, Message contextMessage) {
		super(message, retry);
		this.contextMessage = contextMessage;
	}

	public TechnicalContextException(String message, Throwable cause, boolean retry, Message contextMessage) {
		super(message, cause, retry);
		this.contextMessage = contextMessage;
	}

	public Message getContextMessage() {
		return contextMessage;
	}
}
