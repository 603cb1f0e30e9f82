/*
 * Buffers the packets that concern one peer host until a profiler front end collects them;
 * Profiler fills the buffer through addPacket, and getPackets drains it.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.kiron.rmi.RMIServer;

import java.util.ArrayList;

public class ProfilerClient {

    private String profilerHost;
    private String peerHost;

    private ArrayList packets = new ArrayList();

    public ProfilerClient(String peerHost) {
        this.peerHost = peerHost;
        // The profiler host defaults to the value of RMIServer.getInvokerHost() at construction;
        // setProfilerHost replaces it.
        profilerHost = RMIServer.getInvokerHost();
    }

    public void setProfilerHost(String host) {
        profilerHost = host;
    }

    public String getPeerHost() {
        return peerHost;
    }

    public String getProfilerHost() {
        return profilerHost;
    }

    public void addPacket(Packet packet) {
        packets.add(packet);
    }

    /**
     * Returns the packets added since the previous call, in arrival order, and empties the buffer,
     * so each packet is handed out once.
     */
    public Packet[] getPackets() {
        Packet[] res = (Packet[]) packets.toArray(new Packet[packets.size()]);
        packets.clear();
        return res;
    }
}
