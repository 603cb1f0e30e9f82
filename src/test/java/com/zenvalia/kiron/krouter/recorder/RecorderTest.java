package com.zenvalia.kiron.krouter.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvalia.kiron.TestNetwork;
import com.zenvalia.kiron.krouter.BrowserKRouterConnection;
import com.zenvalia.kiron.krouter.ConnectionInformation;
import com.zenvalia.kiron.krouter.KRouter;
import com.zenvalia.kiron.kvn.Packet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The KRouter records a browser's actions into a folder, spilling past the queue size.
 */
public class RecorderTest {

	@Test
	public void recordsEveryActionOfABurstAcrossSpills() throws Exception {
		File folder = Files.createTempDirectory("krouter").toFile();
		Properties krouterProperties = new Properties();
		krouterProperties.put("fsRecorder.backupFolder", folder.getPath());
		krouterProperties.put("fsRecorder.queueSize", "3");
		TestNetwork.startServer(krouterProperties, new Properties());
		KRouter router = KRouter.getInstance();
		router.setRecordingIncomingActions(true);

		// A browser comes back with a KIP the KRouter no longer knows, as ServletAcceptor sees it
		String kip = router.VDHCP("10.0.0.3");
		router.notifyKipChanged("777", kip);
		BrowserKRouterConnection browser = new BrowserKRouterConnection(new ConnectionInformation("10.0.0.3", kip, false, "en", "Linux", "Firefox", "http"));
		router.registerConnection("10.0.0.3", kip, browser);
		router.notifyNewKip("778");
		List burst = new ArrayList();
		for (int i = 0; i < 20; i++)
			burst.add(new Packet(kip, "0", "nobody", "p" + i));
		browser.sendLocalPackets(burst);

		// Every action is in a spill file or still in the memory queue, in the order recorded when the
		// files are read in the order of their names; the answers of "0" are not
		List actions = new ArrayList();
		File[] files = folder.listFiles();
		assertTrue(files.length >= 5);
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			assertTrue(files[i].getName(), files[i].getName().startsWith("krouter") && files[i].getName().endsWith(".data"));
			actions.addAll(ActionList.readFromFile(files[i]));
		}
		actions.addAll(router.getRecordedActions());
		assertEquals(23, actions.size());
		assertEquals("777", ((ChangedKipAction) actions.get(0)).getOldKip());
		assertEquals(kip, ((ChangedKipAction) actions.get(0)).getKip());
		assertEquals(kip, ((NewConnectionAction) actions.get(1)).getKRouterConnection().getConnectionInformation().getKIP());
		assertEquals("778", ((NewKipAction) actions.get(2)).getKip());
		for (int i = 0; i < 20; i++) {
			Packet packet = ((PacketAction) actions.get(3 + i)).getPacket();
			assertEquals(kip, packet.getSourceHost());
			assertEquals("p" + i, packet.getMsg());
		}
	}
}
