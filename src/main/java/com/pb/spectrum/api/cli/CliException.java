/*
 * A checked exception for failed commands that carries only a message.
 */
package com.pb.spectrum.api.cli;

public class CliException extends Exception {

	private static final long serialVersionUID = 1L;

	public CliException(String message) {
		super(message);
	}
}
