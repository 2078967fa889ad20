/*
 * Unchecked exception whose message has the cause's toString appended on a new line when a cause
 * is given.
 */
package ralralia;

public class StoryException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public StoryException(String message, Throwable cause) {
		super(message + ((cause != null) ? "\n" + cause.toString() : ""), cause);
	}
}
