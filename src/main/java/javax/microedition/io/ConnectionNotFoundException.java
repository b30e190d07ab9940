/*
 * An IOException with a message, for a connection or request target that cannot be served.
 */
package javax.microedition.io;

import java.io.IOException;

/**
 * Thrown when the target of a connection or platform request is not supported.
 */
public class ConnectionNotFoundException extends IOException {
	
	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
