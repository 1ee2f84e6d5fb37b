/*
 * Shared setup for the glossary command tests: each test class gets one stub server and one shell.
 * Both share a JSON store, which the tests read and write directly to arrange and inspect what the
 * server holds. Commands run as typed text, and their results come back as strings.
 */
package com.pb.spectrum.platform.cli.glossary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.JLineShellComponent;

import stub.PlatformServerStub;

/**
 * Starts the server stub on a free port and the shell pointed at it through cli.url, as a user does.
 */
public abstract class ShellTestBase {

	/**
	 * This is the same object the stub serves from, so a put or clear here changes the server's
	 * answers without any request.
	 */
	protected static JSONObject store;
	protected static PlatformServerStub server;
	private static JLineShellComponent shell;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServerAndShell() throws IOException {
		store = new JSONObject();
		// Port 0 lets the system pick a free port, which is read back through getPort.
		server = new PlatformServerStub(0, store);
		// This must come before the shell starts, because the connection reads cli.url when it is
		// created.
		System.setProperty("cli.url", "http://localhost:" + server.getPort());
		shell = new Bootstrap().getJLineShellComponent();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	protected static String run(String command) {
		// The cast expects every command to return text or null.
		return (String) shell.executeCommand(command).getResult();
	}

	protected File csv(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		// Each line is written followed by a line separator, so calling this with no lines gives
		// an empty file.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}
}
