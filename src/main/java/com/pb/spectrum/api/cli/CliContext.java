/*
 * A Spring component that creates its one connection when it is built, so cli.url must be set
 * before the context starts; if it is not set, the local default address is used.
 */
package com.pb.spectrum.api.cli;

import org.springframework.stereotype.Component;

/**
 * Holds the connection to the server, whose address is the system property cli.url.
 */
@Component
public class CliContext {

	private static final String DEFAULT_URL = "http://localhost:8080";

	private final CliConnection connection = new CliConnection(System.getProperty("cli.url", DEFAULT_URL));

	public CliConnection getConnection() {
		return connection;
	}
}
