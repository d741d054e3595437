/*
 * Checked exception that carries only a message.
 */
package print.io;

public class PIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public PIOException(String message) {
		super(message);
	}
}
