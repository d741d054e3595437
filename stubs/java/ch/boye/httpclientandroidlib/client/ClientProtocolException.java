// Stand-in for the outside HTTP library's ClientProtocolException (not served from a registry):
// a plain IOException subclass, so that callers can catch it before IOException.
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {

	public ClientProtocolException() {
	}

	public ClientProtocolException(String message) {
		super(message);
	}
}
