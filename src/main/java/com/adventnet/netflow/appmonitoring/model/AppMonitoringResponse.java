/*
 * Holds the status line, the full body text and the entity headers of one HTTP reply from a
 * monitoring server. Only the body is exposed here, as a String that has already been read.
 */
package com.adventnet.netflow.appmonitoring.model;

import org.apache.http.Header;
import org.apache.http.StatusLine;

/**
 * The reply of one request to a monitoring server; the body is read in full.
 */
public class AppMonitoringResponse {
	private StatusLine statusLine;
	private String content;
	private Header contentEncoding;
	private Long contentLength;
	private Header contentType;

	public AppMonitoringResponse(StatusLine statusLine, String content, Header contentEncoding, Long contentLength, Header contentType) {
		this.statusLine = statusLine;
		this.content = content;
		this.contentEncoding = contentEncoding;
		this.contentLength = contentLength;
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}
}
