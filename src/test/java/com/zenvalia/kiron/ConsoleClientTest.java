/*
 * Runs ConsoleClient as a separate process against a KRouter and servlet acceptor started in this
 * JVM on a free port, and checks its printed output. Each command is given host, port and command
 * words; maintenance commands and http enable or disable print a status block. The test also
 * checks that the HTTP switch really changes in this JVM, and that missing or unknown commands
 * print usage.
 */
package com.zenvalia.kiron;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.krouter.ServletAcceptor;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ConsoleClient in its own process, against a server started as the web app starts it.
 */
public class ConsoleClientTest {

	private static String port;

	@BeforeClass
	public static void startServer() throws Exception {
		Properties krouterProperties = new Properties();
		TestNetwork.startKRouter(krouterProperties);
		port = krouterProperties.getProperty("KRouter.port");
		// The acceptor is started as the web container would start it; the status checks then
		// expect the HTTP connector to be reported as enabled.
		new ServletAcceptor().init();
	}

	private String run(String... args) throws Exception {
		Process process = TestNetwork.java("com.zenvalia.kiron.ConsoleClient", args);
		// All output is read before waitFor, so the child cannot block on a full output pipe while
		// this thread waits for it to exit.
		String output = Utils.streamToString(process.getInputStream());
		process.waitFor();
		return output;
	}

	private void assertStatus(String output, boolean http) {
		assertTrue(output, output.startsWith("-------- STATUS --------"));
		assertTrue(output, output.contains("Processors: " + Runtime.getRuntime().availableProcessors()));
		assertTrue(output, output.contains("Tasks Queue: 0"));
		assertTrue(output, output.matches("(?s).*Used memory: [0-9.,\\u00a0]+ KB.*"));
		assertTrue(output, output.contains("HTTP connector enabled: " + http));
		assertTrue(output, output.contains("TCP connector enabled: true"));
	}

	@Test
	public void statusAndMaintenanceCommandsPrintTheStatus() throws Exception {
		assertStatus(run("localhost", port, "status"), true);
		assertStatus(run("localhost", port, "gc"), true);
		assertStatus(run("localhost", port, "clearTasks"), true);
		assertStatus(run("localhost", port, "resetPool"), true);
	}

	@Test
	public void httpDisableAndEnable() throws Exception {
		assertStatus(run("localhost", port, "http", "disable"), false);
		// The client is another process, so this flag changing shows that the command reached this
		// JVM's ServletAcceptor through the server.
		assertFalse(ServletAcceptor.isEnabled());
		assertStatus(run("localhost", port, "http", "enable"), true);
		assertTrue(ServletAcceptor.isEnabled());
	}

	@Test
	public void tooFewArgumentsOrUnknownCommandPrintUsage() throws Exception {
		// Host and port alone, "http" without enable or disable, and an unknown command all print
		// the usage text.
		assertTrue(run("localhost", port).startsWith("---- USAGE ----"));
		assertTrue(run("localhost", port, "http").startsWith("---- USAGE ----"));
		assertTrue(run("localhost", port, "reboot").startsWith("---- USAGE ----"));
	}
}
