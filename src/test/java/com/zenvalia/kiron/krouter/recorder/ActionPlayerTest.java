package com.zenvalia.kiron.krouter.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.krouter.BrowserKRouterConnection;
import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.krouter.TestConnection;
import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.kiron.kvn.SocketManager;
import com.zenvalia.kiron.rmi.RMIServer;
import com.zenvalia.kiron.rmi.RemoteObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A fresh KRouter plays back a browser's session that an earlier KRouter spilled to its folder.
 */
public class ActionPlayerTest {

	public static class Notebook implements RemoteObject {
		static List pages = new ArrayList();

		public Notebook(int page) {
			pages.add(page);
		}
	}

	private static File folder;

	@BeforeClass
	public static void startServer() throws Exception {
		folder = Files.createTempDirectory("krouter").toFile();
		Properties krouterProperties = new Properties();
		krouterProperties.put("fsRecorder.backupFolder", folder.getPath());
		Properties peers = new Properties();
		peers.put("leaserReaper.timeout", "50");
		TestNetwork.startServer(krouterProperties, peers);
	}

	/**
	 * The session as the recorder of an earlier KRouter wrote it, three actions a file: the connection
	 * and its socket in the first, a page of the browser's notebook in each action of the next three,
	 * the last three pages still in memory.
	 */
	private void recordSession(String kip) {
		ActionList recording = new ActionList(2);
		recording.add(new NewKipAction(kip));
		recording.add(new NewConnectionAction(new RecordedKRouterConnection(new ConnectionInformation("10.0.0.4", kip, true, "en", "Linux", "Firefox", "http"))));
		JSONObject connect = new JSONObject().put("action", "connect").put("src", kip).put("CID", "b1");
		recording.add(new PacketAction(new Packet(kip, "0", "1099", connect.toString())));
		for (int i = 0; i < 12; i++) {
			JSONObject newInstance = new JSONObject().put("action", "newInstance").put("module", Notebook.class.getName()).put("instance", 77 + i).put("params", new JSONArray().put(i));
			recording.add(new PacketAction(new Packet(kip, "0", "b1", newInstance.toString())));
		}
		assertEquals(4, folder.listFiles().length);
	}

	@Test
	public void playbackRecreatesTheBrowsersObjectAndTheBrowserKeepsItsSession() throws Exception {
		String kip = "4711";
		recordSession(kip);
		assertTrue(ActionPlayer.playFromBackupFolder());
		assertEquals(0, folder.listFiles().length);
		assertTrue(KRouter.getInstance().getConnection(kip) instanceof RecordedKRouterConnection);
		// a lease of its own, from the replay on, not the lost state of the recording
		RecordedKRouterConnection recorded = (RecordedKRouterConnection) KRouter.getInstance().getConnection(kip);
		assertEquals(300000, recorded.getDuration());
		assertTrue(recorded.getExpiration() > System.currentTimeMillis() + 200000);
		assertTrue(RMIServer.getInstance().getModuleManager(kip).getInstance(77) instanceof Notebook);
		// The files replay in the order written
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8), Notebook.pages);

		// Off the playback, an unknown socket is answered "socket closed" again
		TestConnection peer = new TestConnection("x");
		KRouter.getInstance().registerConnection("test", "x", peer);
		SocketManager.getInstance().dispatchPacket(new Packet("x", "0", "nobody", "data"));
		assertEquals(1, peer.sent.size());
		assertEquals("socket closed", peer.last().getMsg());

		// The browser comes back, as ServletAcceptor turns the recorded connection into a live one
		// a short lease, so that it lapses within the test
		recorded.setDuration(300);
		BrowserKRouterConnection live = new BrowserKRouterConnection(recorded);
		KRouter.getInstance().replaceConnection("10.0.0.4", kip, live);
		// past the recorded lease, while the browser keeps polling
		TestNetwork.keepRenewing(live, 600);
		assertSame(live, KRouter.getInstance().getConnection(kip));
		assertTrue(RMIServer.getInstance().getModuleManager(kip).getInstance(77) instanceof Notebook);
	}

	@Test
	public void playbackIsRefusedOnlyWhileRecordingOrPlaying() {
		KRouter.getInstance().setRecordingIncomingActions(true);
		assertFalse(ActionPlayer.playFromBackupFolder());
		KRouter.getInstance().setRecordingIncomingActions(false);
		assertTrue(ActionPlayer.playFromBackupFolder());

		// An action of the memory queue that fails ends that playback, not the later ones
		KRouter.getInstance().registerConnection("test", "y", new TestConnection("y") {
			public boolean sendPacket(Packet packet) {
				throw new IllegalStateException("gone");
			}
		});
		ActionList memory = KRouter.getInstance().getRecordedActions();
		memory.add(new PacketAction(new Packet("x", "y", "c", "lost")));
		assertTrue(ActionPlayer.playFromBackupFolder());
		assertTrue(memory.isEmpty());
		assertTrue(ActionPlayer.playFromBackupFolder());
	}
}
