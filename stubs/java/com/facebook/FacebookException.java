// A stand-in for the Facebook SDK's FacebookException (unchecked).
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
