/*
 * Sends GET and POST requests to paths under one server base address through a single JAX-RS
 * client and returns each response body as text. Both verbs build their request the same way and
 * pass through invoke. invoke turns an unreachable server into a CliException. It turns any status
 * of 400 or more into a CliRESTException that carries the body the server sent.
 */
package com.pb.spectrum.api.cli;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The connection to the server's REST services, over the JAX-RS client.
 */
public class CliConnection {

	private final String url;
	private final Client client = ClientBuilder.newClient();

	public CliConnection(String url) {
		this.url = url;
	}

	public String get(String path, MediaType accept) throws CliException {
		return invoke(request(path, accept).buildGet());
	}

	public String post(String path, String body, MediaType contentType, MediaType accept) throws CliException {
		return invoke(request(path, accept).buildPost(Entity.entity(body, contentType)));
	}

	private Invocation.Builder request(String path, MediaType accept) {
		return client.target(url).path(path).request(accept);
	}

	private String invoke(Invocation invocation) throws CliException {
		Response response;
		try {
			response = invocation.invoke();
		} catch (ProcessingException e) {
			throw new CliException(String.format("Unable to reach the server at %s: %s", url, e.getMessage()));
		}
		// The body is read before the status check so that an error response can pass the server's
		// own text on in the exception.
		String body = response.readEntity(String.class);
		if (response.getStatus() >= 400) {
			throw new CliRESTException(response.getStatusInfo(), body);
		}
		return body;
	}
}
