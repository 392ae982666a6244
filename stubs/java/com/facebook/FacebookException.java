/*
 * Stand-in for the Facebook SDK 3 exception, which no registry serves: an unchecked exception.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
