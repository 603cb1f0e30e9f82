/*
 * Runs the real web app from src/main/webapp in embedded Jetty and posts JSON as a browser would.
 * Each request holds packets to KIP "0" plus a list of socket IDs. The server replies with the
 * packets waiting for those sockets and, on connect, a KIP in both the body and a cookie. The
 * tests cover connect and an RMI call to ProxyGenerator, the HTTP switch and its admin exception,
 * a malformed body and a plain GET. They also check the copies sent to a traffic monitor socket.
 */
package com.zenvalia.kiron.krouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.kvn.ISocketListener;
import com.zenvalia.kiron.kvn.KSocket;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web app as the container runs it from web.xml, posted to as a browser posts.
 */
public class ServletAcceptorTest {

	private static Server server;
	private static String url;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The KRouter takes a free TCP port; the servlet's own start then finds it running
		TestNetwork.startKRouter(new Properties());

		// Port 0 lets Jetty choose a free port, which is read back from the connector to build the
		// URL.
		server = new Server(0);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		// With parent loader priority the web app loads KRouter and its other classes from the
		// test's class path, so the servlet and the tests share one KRouter instance.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/krouter";
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		server.stop();
	}

	/**
	 * Every post asserts status 200, so even refused or malformed requests are answered with 200,
	 * just with an empty body.
	 */
	private HttpURLConnection post(String body, String cookie, String referer) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0");
		connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		if (cookie != null)
			connection.setRequestProperty("Cookie", cookie);
		if (referer != null)
			connection.setRequestProperty("Referer", referer);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private String read(HttpURLConnection connection) throws Exception {
		return Utils.streamToString(connection.getInputStream());
	}

	/**
	 * Builds one request with a single packet for KIP "0" holding msg, plus the sockets whose
	 * pending packets the reply should include.
	 */
	private String request(String cid, String msg, String[] sockets) {
		JSONObject packet = new JSONObject();
		packet.put("dst", "0");
		packet.put("CID", cid);
		packet.put("msg", msg);
		JSONObject request = new JSONObject();
		request.put("packets", new JSONArray().put(packet));
		request.put("sockets", new JSONArray(sockets));
		return request.toString();
	}

	@Test
	public void browserGetsKipConnectsAndCallsTheServer() throws Exception {
		String connect = new JSONObject().put("action", "connect").put("src", "$nokip$").put("CID", "b1").toString();
		// "$nokip$" as source and the connect action ask the server for a new KIP; the reply
		// carries it both in the body and in a Set-Cookie header.
		HttpURLConnection first = post(request("1099", connect, new String[] { "b1" }), null, null);
		String cookie = first.getHeaderField("Set-Cookie");
		JSONObject reply = new JSONObject(read(first));
		String kip = reply.getString("KIP");
		assertTrue(cookie, cookie.startsWith("KIP=" + kip + ";"));
		JSONArray packets = reply.getJSONArray("packets");
		assertEquals(1, packets.length());
		assertEquals("b1", packets.getJSONObject(0).getString("CID"));
		// The only packet returned is the "ack" for socket b1, which was listed in sockets.
		assertEquals("ack", packets.getJSONObject(0).getString("msg"));

		ConnectionInformation information = KRouter.getConnectionInformation(kip);
		// The connection details come from the request headers: the first Accept-Language tag, and
		// Linux and "Firefox 120" from the User-Agent.
		assertEquals("en-US", information.getLanguage());
		assertEquals("Linux", information.getPlatform());
		assertEquals("Firefox 120", information.getTerminal());
		assertEquals("http", information.getType());

		// An RMI call on the socket: the browser's proxies come from ProxyGenerator
		String call = new JSONObject().put("ID", 7).put("action", "methodCall").put("module", "com.zenvalia.kiron.rmi.ProxyGenerator")
				.put("instance", -1).put("method", "generate").put("params", new JSONArray().put("com.zenvalia.kiron.rmi.Remoting")).toString();
		// The cookie brings back the KIP, and instance -1 calls the static method generate, as
		// KironRuntimeProxy does for static calls.
		reply = new JSONObject(read(post(request("b1", call, new String[] { "b1" }), "KIP=" + kip, null)));
		packets = reply.getJSONArray("packets");
		assertEquals(1, packets.length());
		// The reply nests JSON as strings: msg holds the response object, and its methodResponse
		// holds the generated proxy description, so each is parsed in turn.
		JSONObject response = new JSONObject(packets.getJSONObject(0).getString("msg"));
		assertEquals(7, response.getInt("ID"));
		JSONObject representation = new JSONObject(response.getString("methodResponse"));
		assertEquals("com.zenvalia.kiron.rmi.Remoting", representation.getString("module"));
		assertTrue(representation.getJSONArray("staticMethods").toList().contains("bind"));
		assertNotNull(KRouter.getInstance().getConnection(kip));
	}

	@Test
	public void disabledAnswersEmptyUnlessAdmin() throws Exception {
		// The switch is static, so it is turned back on in finally to keep the other tests
		// unaffected.
		ServletAcceptor.setEnabled(false);
		try {
			String connect = new JSONObject().put("action", "connect").put("src", "$nokip$").put("CID", "b2").toString();
			String body = request("1099", connect, new String[] { "b2" });
			// With HTTP disabled, an ordinary page's request gets an empty body, while the same
			// request referred from the admin console page is still answered.
			assertEquals("", read(post(body, null, "http://localhost/app")));
			JSONObject reply = new JSONObject(read(post(body, null, "http://localhost/admin/console")));
			assertEquals("ack", reply.getJSONArray("packets").getJSONObject(0).getString("msg"));
		} finally {
			ServletAcceptor.setEnabled(true);
		}
	}

	@Test
	public void malformedBodyIsIgnoredAndGetAnswersText() throws Exception {
		int connections = KRouter.getInstance().getAllConnectionInformation().size();
		// A body that is not JSON gets an empty answer and registers no new connection.
		assertEquals("", read(post("{not json", null, null)));
		assertEquals(connections, KRouter.getInstance().getAllConnectionInformation().size());

		HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
		// A GET gets a fixed text reply instead of packet JSON.
		assertEquals("KRouter - configuration", read(get));
	}

	@Test
	public void trafficMonitorGetsACopyOfEveryHttpPacket() throws Exception {
		final List copies = Collections.synchronizedList(new ArrayList());
		// The monitor socket on KIP "0", port "5764", receives a text copy of each packet that
		// passes through HTTP.
		KSocket monitor = new KSocket("0", "5764");
		monitor.addSocketListener(new ISocketListener() {
			public void dataReceived(KSocket receiver) {
				copies.add(receiver.getReceivedMessage());
			}
		});
		String connect = new JSONObject().put("action", "connect").put("src", "$nokip$").put("CID", "b3").toString();
		JSONObject reply = new JSONObject(read(post(request("1099", connect, new String[] { "b3" }), null, null)));
		String kip = reply.getString("KIP");

		// The count is checked right after the reply without waiting, so both copies must have
		// been delivered before the HTTP response returned: the inbound connect and the outbound
		// ack.
		assertEquals(2, copies.size());
		// Each copy lists Source, Destination, communicationID and Data on separate lines, so the
		// checks match across line breaks.
		assertTrue((String) copies.get(0), ((String) copies.get(0)).contains("Source: " + kip + "\nDestination: 0\ncommunicationID: 1099"));
		assertTrue((String) copies.get(1), ((String) copies.get(1)).contains("communicationID: b3\nData: ack"));
	}
}
