/*
 * A checked exception that carries a numeric error code next to its message; the code is boxed and
 * may be null.
 */
package com.adventnet.netflow.appmonitoring.exceptions;

/**
 * An app-monitoring failure, with the code the callers report (6500 a general error, 6504 a
 * wrong API key, or the server's own response code).
 */
public class AppMonitoringException extends Exception {
	private Long errorCode;

	public AppMonitoringException(String message, Long errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public Long getErrorCode() {
		return errorCode;
	}
}
