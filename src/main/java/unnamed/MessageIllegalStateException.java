/*
 * Unchecked exception whose getMessage returns the text kept in its own field, which is never
 * passed to the superclass.
 */
package unnamed;

/**
 * A IllegalStateException with a message
 */
public final class MessageIllegalStateException extends IllegalStateException {

	public final String message;

	public MessageIllegalStateException(String message) {
		this.message = message;
	}

	@Override
	public final String getMessage() {
		return this.message;
	}

}
