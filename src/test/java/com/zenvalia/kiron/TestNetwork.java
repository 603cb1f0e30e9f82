package com.zenvalia.kiron;

import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.KRouterProperties;
import com.zenvalia.leasing.LeasedResource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Joins a KRouter and peers in this JVM as the server does, on free ports.
 */
public class TestNetwork {

	public static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * The KRouter on a free port, loaded before it is built as KRouter.init() does.
	 */
	public static void startKRouter(Properties krouterProperties) throws Exception {
		if (!krouterProperties.containsKey("KRouter.port"))
			krouterProperties.put("KRouter.port", "" + freePort());
		KRouter.init(krouterProperties);
	}

	/**
	 * The KRouter and the server peer (local, KIP "0"). The returned properties are shared by every
	 * peer of this JVM, as PeerProperties keeps them.
	 */
	public static Properties startServer() throws Exception {
		return startServer(new Properties(), new Properties());
	}

	public static Properties startServer(Properties krouterProperties, Properties peers) throws Exception {
		startKRouter(krouterProperties);
		peers.put("connectionType", "local");
		peers.put("KIP", "0");
		peers.put("kvn.timeout", "100");
		Peer.initialize(peers);
		return peers;
	}

	/**
	 * A named peer connected over TCP to this JVM's KRouter, with a KIP from VDHCP.
	 */
	public static void startTCPPeer(Properties peers, String name) {
		startTCPPeer(peers, name, Integer.parseInt(KRouterProperties.getProperty("KRouter.port", null)));
	}

	public static void startTCPPeer(Properties peers, String name, int port) {
		peers.put(name + ".connectionType", "tcp");
		peers.put(name + ".KIP", "VDHCP");
		peers.put(name + ".KRouter.IP", "localhost");
		peers.put(name + ".KRouter.port", "" + port);
		Peer.initializePeerName(name, peers);
	}

	/**
	 * Starts a Java program of this project in its own process, with the tests' class path.
	 */
	public static Process java(String mainClass, String[] args) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/**
	 * A server in its own process: the KRouter on the port args[0] and the server peer. It prints
	 * "ready", then ends when its input closes.
	 */
	public static void main(String[] args) throws Exception {
		Properties krouterProperties = new Properties();
		krouterProperties.put("KRouter.port", args[0]);
		startServer(krouterProperties, new Properties());
		System.out.println("ready");
		System.out.flush();
		while (System.in.read() != -1)
			;
	}

	/**
	 * Waits up to five seconds for the condition.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/**
	 * Renews the lease every 20 ms for the given time, as a polling browser does.
	 */
	public static void keepRenewing(LeasedResource resource, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			resource.renewLease();
			Thread.sleep(20);
		}
	}
}
