/*
 * Carries the HTTP error status and the body the server sent, and builds its message from both, so
 * a 404 with body "No such service" reads "HTTP 404 Not Found: No such service".
 */
package com.pb.spectrum.api.cli;

import javax.ws.rs.core.Response;

/**
 * Thrown when the server answers with an HTTP error status.
 */
public class CliRESTException extends CliException {

	private static final long serialVersionUID = 1L;

	private final Response.StatusType status;
	private final String serverMessage;

	public CliRESTException(Response.StatusType status, String serverMessage) {
		super(String.format("HTTP %s %s: %s", status.getStatusCode(), status.getReasonPhrase(), serverMessage));
		this.status = status;
		this.serverMessage = serverMessage;
	}

	public Response.StatusType getStatus() {
		return status;
	}

	public String getServerMessage() {
		return serverMessage;
	}
}
