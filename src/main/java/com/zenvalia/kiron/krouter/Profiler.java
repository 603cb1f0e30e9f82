/*
 * Keeps recent packets per host and forwards packets to profiler clients that watch a peer.
 * logPacket appends each packet to a list keyed by its source host and to one keyed by its
 * destination host, then hands it to reportPacket. reportPacket gives the packet to every client
 * whose peer host is the source or destination, unless that client's own profiler host is one of
 * the two ends.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.Packet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class Profiler {

    /**
     * A list grows to 201 packets; the next logPacket for that host finds size 201 > 200, clears
     * it and adds the new packet, leaving one entry.
     */
    public final static int BUFFER = 200;
    private ArrayList profilerFrontEnds = new ArrayList();
    private ArrayList connectedPeers = new ArrayList();
    private Hashtable sourcePackets = new Hashtable();
    private Hashtable destinationPackets = new Hashtable();

    public void addProfilerFrontend(ProfilerClient profilerFrontEnd) {
        profilerFrontEnds.add(profilerFrontEnd);
    }

    public void logNewPeer(ConnectionInformation peer) {
        connectedPeers.add(peer);
    }

    public void logPacket(Packet packet) {

        ArrayList sPackets = (ArrayList)sourcePackets.get(packet.getSourceHost());
        if(sPackets == null) {
            sPackets = new ArrayList();
            sourcePackets.put(packet.getSourceHost(), sPackets);
        }
        // The list is emptied entirely rather than trimmed, so the recent history for a host
        // restarts from the current packet.
        if(sPackets.size() > BUFFER)
            sPackets.clear();
        sPackets.add(packet);
        
        ArrayList dPackets = (ArrayList)destinationPackets.get(packet.getDestinationHost());
        if(dPackets == null) {
            dPackets = new ArrayList();
            destinationPackets.put(packet.getDestinationHost(), dPackets);
        }
        if(dPackets.size() > BUFFER)
            dPackets.clear();
        dPackets.add(packet);

        reportPacket(packet);
    }

    private void reportPacket(Packet packet) {
        Iterator it = profilerFrontEnds.iterator();
        while (it.hasNext()) {
            ProfilerClient profilerClient = (ProfilerClient) it.next();
            // Packets sent to or from the profiler's own host are never added to that client, even
            // when its peer is the other end.
            if(profilerClient.getProfilerHost().equals(packet.getDestinationHost()) || profilerClient.getProfilerHost().equals(packet.getSourceHost()))
                continue;
            if(profilerClient.getPeerHost().equals(packet.getDestinationHost()) || profilerClient.getPeerHost().equals(packet.getSourceHost())) {
                profilerClient.addPacket(packet);
            }
        }
    }
}
