/*
 * Routes packets between connections keyed by KIP strings, from a single lazily created router
 * whose construction also starts a TCPAcceptor thread. registerConnection and replaceConnection
 * store a connection under its KIP and close any previous one. They also hook the connection's
 * received packets into dispatchPacket, which forwards each packet to the destination KIP's
 * connection or answers the sender with "connection closed". While recording is on, new
 * connections, packets, new KIPs and KIP changes are appended to an ActionList. playRecordedAction
 * replays those through the same methods with the KironClock set to each action's timestamp.
 * Disposal of a watched connection arrives through objectDisposed and ends in removeConnection,
 * which tells per-KIP state listeners and then KRouter listeners.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.Disposable;
import com.zenvalia.kiron.DisposableObjectListener;
import com.zenvalia.kiron.KironClock;
import com.zenvalia.kiron.Utils;
import com.zenvalia.kiron.krouter.recorder.ActionList;
import com.zenvalia.kiron.krouter.recorder.ChangedKipAction;
import com.zenvalia.kiron.krouter.recorder.NewConnectionAction;
import com.zenvalia.kiron.krouter.recorder.NewKipAction;
import com.zenvalia.kiron.krouter.recorder.PacketAction;
import com.zenvalia.kiron.krouter.recorder.RecordedAction;
import com.zenvalia.kiron.krouter.recorder.RecordedKRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnection;
import com.zenvalia.kiron.kvn.KRouterConnectionListener;
import com.zenvalia.kiron.kvn.Packet;
import com.zenvalia.logging.VLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class KRouter implements DisposableObjectListener {
    static VLogger logger = VLogger.getVLogger(KRouter.class);
    private static KRouter instance;
    private TCPAcceptor tcpAcceptor;
    /**
     * Maps a KIP string to the KRouterConnection that receives packets addressed to it;
     * registering a KIP again closes and replaces the earlier entry, so each KIP has one
     * connection.
     */
    private Hashtable KIPConnections = new Hashtable();
    private ArrayList krouterListeners = new ArrayList();
    /**
     * Maps a KIP to an ArrayList of KRouterConnectionStateListener; the list for a KIP is dropped
     * when its connection is removed, so those listeners are called at most once.
     */
    private Hashtable krouterConnectionStateListeners = new Hashtable();
    /**
     * Field initializers run before the constructor body, so the size comes from whatever
     * KRouterProperties holds at that moment; the init methods load properties before creating the
     * instance. It is 50 when the key is unset, and a non-numeric value makes parseInt throw
     * during construction.
     */
    private ActionList recordedActions = new ActionList(Integer.parseInt(KRouterProperties.getProperty("fsRecorder.queueSize", "50")));
    private boolean recordingIncomingActions = false;

    /**
     * Reachable only through getInstance. The classpath krouter.properties is loaded only when
     * nothing was loaded before, so settings passed to init take precedence; the acceptor thread
     * starts here.
     */
    private KRouter() {
        if(!KRouterProperties.isLoaded()) {
            KRouterProperties.load(KRouter.class.getResourceAsStream("/krouter.properties"));
        }

        tcpAcceptor = new TCPAcceptor();
        tcpAcceptor.start();
    }

    /**
     * Properties are loaded on every call, but once the instance exists getInstance returns it
     * unchanged, so no second acceptor is started.
     */
    public static void init() {
        init(KRouter.class.getResourceAsStream("/krouter.properties"));
    }
    public static void init(InputStream propertiesStream) {
        KRouterProperties.load(propertiesStream);
        getInstance();
    }

    public static void init(Properties properties) {
        KRouterProperties.load(properties);
        getInstance();
    }

    /**
     * The first call builds the router and so starts the TCP acceptor; later calls return the same
     * object.
     */
    public static KRouter getInstance() {
        if (instance == null)
            instance = new KRouter();
        return instance;
    }

    public boolean isRecordingIncomingActions() {
        return recordingIncomingActions;
    }

    /**
     * Affects only later actions; anything already in the recorded list stays there.
     */
    public void setRecordingIncomingActions(boolean recordingIncomingActions) {
        this.recordingIncomingActions = recordingIncomingActions;
    }

    public ActionList getRecordedActions() {
        return recordedActions;
    }

    /**
     * Registers a KRouterListener.
     *
     * @param listener
     */
    public void addKRouterListener(KRouterListener listener) {
        krouterListeners.add(listener);
    }

    /**
     * Registers a KRouterConnectionStateListener for the connection with the given KIP.
     *
     * @param connectionkIP
     * @param kRouterConnectionStateListener
     */
    public void addKrouterConnectionStateListener(String connectionkIP, KRouterConnectionStateListener kRouterConnectionStateListener) {
        // The list for a KIP is created on first use, and the KIP need not have a connection yet;
        // listeners are called in the order they were added.
        ArrayList listeners = (ArrayList) krouterConnectionStateListeners.get(connectionkIP);
        if(listeners == null) {
            listeners = new ArrayList();
            krouterConnectionStateListeners.put(connectionkIP, listeners);
        }
        listeners.add(kRouterConnectionStateListener);
    }


    /**
     * Removes all KRouterConnectionStateListeners registered for the given KIP.
     *
     * @param listenerKIP
     */
    private void removeKrouterConnectionStateListeners(String listenerKIP) {
        krouterConnectionStateListeners.remove(listenerKIP);
    }

    /**
     * Removes a KRouterListener.
     *
     * @param listener
     */
    public void removeKRouterListener(KRouterListener listener) {
        krouterListeners.remove(listener);
    }

    /**
     * Returns null when no connection is registered under kip.
     */
    public static ConnectionInformation getConnectionInformation(String kip) {
        KRouterConnection connection = getInstance().getConnection(kip);
        if(connection != null)
            return connection.getConnectionInformation();
        else
            return null;
    }


    /**
     * Draws random numbers until the string form is not a key of KIPConnections. The KIP is not
     * added to the table here, and IP is used only in the log line.
     */
    public synchronized String VDHCP(String IP) {
        // Generate a semi random KIP
        String KIP = "" + Utils.positiveRandom();
        while (KIPConnections.containsKey(KIP)) {
            KIP = "" + Utils.positiveRandom();
        }
        logger.debug("VDHCP: " + KIP + " IP: " + IP);
        return KIP;
    }

    public boolean connectionExists(String KIP) {
        return KIPConnections.containsKey(KIP);
    }


    public void registerConnection(String IP, String KIP, KRouterConnection connection) {
        logger.debug("Registering connection: " + IP + " " + KIP + " " + connection);
        // The recorded copy is a RecordedKRouterConnection built from the live connection's
        // ConnectionInformation, which is what replay later registers.
        if(recordingIncomingActions) {
            recordedActions.add(new NewConnectionAction(new RecordedKRouterConnection(connection.getConnectionInformation())));
        }
        // Only browser and recorded connections report their disposal back to objectDisposed;
        // other connection types are not watched this way.
        if(connection instanceof BrowserKRouterConnection) {
            ((BrowserKRouterConnection)connection).addListener(this);
        } else if(connection instanceof RecordedKRouterConnection) {
            ((RecordedKRouterConnection)connection).addListener(this);
        }

        // The earlier connection for this KIP is closed and dropped before the new one is stored.
        KRouterConnection oldConnection = (KRouterConnection) KIPConnections.get(KIP);
        if (oldConnection != null) {
            logger.debug("removing old connection: " + oldConnection);
            oldConnection.close();
            KIPConnections.remove(KIP);
        }

        // Every packet the connection receives is routed by its destination KIP through
        // dispatchPacket.
        connection.setConnectionListener(new KRouterConnectionListener() {
            public void packetReceived(Packet packet) {
                dispatchPacket(packet);
            }
        });

        KIPConnections.put(KIP, connection);

        logger.debug("Notifying KRouter listeners (count)" + krouterListeners.size());
        // A failing listener is logged and skipped, so the remaining listeners are still told.
        for (int i = 0; i < krouterListeners.size(); i++) {
            KRouterListener listener = (KRouterListener) krouterListeners.get(i);
            try {
                listener.newConnection(connection);
            } catch (Exception e) {
                logger.error("Handling new connection listener", e);
            }
        }
    }

    /**
     * Replaces the connection for a KIP without notifying the KRouter listeners.
     */
    public void replaceConnection(String IP, String KIP, BrowserKRouterConnection connection) {
        logger.debug("Replacing connection: " + IP + " " + KIP + " " + connection);
        connection.addListener(this);
        KRouterConnection oldConnection = (KRouterConnection) KIPConnections.get(KIP);
        if (oldConnection != null) {
            logger.debug("removing old connection: " + oldConnection);
            oldConnection.close();
            KIPConnections.remove(KIP);
        }

        connection.setConnectionListener(new KRouterConnectionListener() {
            public void packetReceived(Packet packet) {
                dispatchPacket(packet);
            }
        });

        KIPConnections.put(KIP, connection);
    }

    /**
     *
     * @param KIP
     * @return The connection associated with the destination KIP
     */
    public KRouterConnection getConnection(String KIP) {
        return (KRouterConnection)KIPConnections.get(KIP);
    }


    /**
     * Builds a fresh list with one ConnectionInformation per registered connection, in the table's
     * iteration order.
     */
    public ArrayList getAllConnectionInformation() {
        ArrayList res = new ArrayList();
        Iterator it = KIPConnections.values().iterator();
        while (it.hasNext()) {
            KRouterConnection connection = (KRouterConnection) it.next();
            res.add(connection.getConnectionInformation());
        }
        return res;
    }

    /**
     * Example: a packet from "A" to "B" with no entry for "B" produces Packet("B", "A", sameId,
     * "connection closed"), which is dispatched and delivered to A's connection. If A is gone too,
     * that reply is itself "connection closed" and is dropped. Packets whose source host is "0"
     * are routed but never recorded.
     */
    private void dispatchPacket(Packet packet) {
        if(recordingIncomingActions && !packet.getSourceHost().equals("0"))
            recordedActions.add(new PacketAction(packet));

        KRouterConnection kRouterConnection = (KRouterConnection) KIPConnections.get(packet.getDestinationHost());

        if (kRouterConnection != null) {
            // When the send fails, a "connection closed" packet goes back to the sender. It keeps
            // the same communication ID, with source and destination swapped. The same reply is
            // sent when no connection exists for the destination. A "connection closed" itself is
            // never answered, so no reply goes round between two unreachable ends.
            if (!kRouterConnection.sendPacket(packet) && !packet.getMsg().equals("connection closed")) {
                logger.debug("Peer not connected, sending 'close' msg");
                dispatchPacket(new Packet(packet.getDestinationHost(), packet.getSourceHost(), packet.getCommunicationID(), "connection closed"));
            }
        } else if (!packet.getMsg().equals("connection closed")) {
            // Hard close
            dispatchPacket(new Packet(
                    packet.getDestinationHost(),
                    packet.getSourceHost(),
                    packet.getCommunicationID(),
                    "connection closed"
            ));
        }
    }


    /**
     * Kills the TCPAcceptor thread in KRouter.
     */
    public void kill() {
        // Stop the TCP Acceptor
        tcpAcceptor.kill();
        // join blocks until the acceptor thread has ended; if this thread is interrupted, the
        // error is logged and the method returns without waiting further.
        try {
            logger.debug("Waiting for TCPAcceptor to die");
            tcpAcceptor.join();
            logger.debug("TCPAcceptor killed");
        } catch (InterruptedException e) {
            logger.error("Killing TCPAcceptor", e);
        }
    }

    /**
     * Records the event first, then calls newUser on each KRouter listener, logging and skipping
     * any that throw.
     */
    public void notifyNewKip(String kIP) {
        if(recordingIncomingActions) {
            recordedActions.add(new NewKipAction(kIP));
        }
        for (int i = 0; i < krouterListeners.size(); i++) {
            KRouterListener listener = (KRouterListener) krouterListeners.get(i);
            try {
                listener.newUser(kIP);
            } catch (Exception e) {
                logger.error("Handling new kip listener", e);
            }
        }
    }

    /**
     * Records the old and new KIP, then calls userKipChanged on each KRouter listener, logging and
     * skipping any that throw.
     */
    public void notifyKipChanged(String oldKip, String kIP) {
        if(recordingIncomingActions) {
            recordedActions.add(new ChangedKipAction(oldKip, kIP));
        }
        logger.debug("KIP changed: " + oldKip + " -> " + kIP);
        for (int i = 0; i < krouterListeners.size(); i++) {
            KRouterListener listener = (KRouterListener) krouterListeners.get(i);
            try {
                listener.userKipChanged(oldKip, kIP);
            } catch (Exception e) {
                logger.error("Handling changed kip listener", e);
            }
        }
    }

    /**
     * Only connections registered through registerConnection or replaceConnection have this router
     * as their listener, so the cast to KRouterConnection holds for them.
     */
    public void objectDisposed(Disposable resource) {
        logger.debug("Resource has disposed: " + resource);
        KRouterConnection connection = (KRouterConnection) resource;
        removeConnection(connection);
    }

    public void removeConnection(KRouterConnection connection) {
        // Only the call that takes the KIP out of the table goes on, so a removal entered again
        // through the connection's own close() tells no listener twice.
        if (KIPConnections.remove(connection.getConnectionInformation().getKIP()) == null)
            return;
        // The list is taken before its map entry is dropped, so a listener added for this KIP
        // during the callbacks goes into a new list and is not called for this close.
        ArrayList connectionStateListeners = (ArrayList) krouterConnectionStateListeners.get(connection.getConnectionInformation().getKIP());
        removeKrouterConnectionStateListeners(connection.getConnectionInformation().getKIP());

        // Notify connection state listeners
        if (connectionStateListeners != null) {
            Iterator it = connectionStateListeners.iterator();
            while (it.hasNext()) {
                KRouterConnectionStateListener listener = (KRouterConnectionStateListener) it.next();
                try {
                    listener.connectionClosed(connection);
                } catch (Exception e) {
                    logger.error("Handling connection state listner", e);
                }
            }
        }

        // The connection left the table before it is closed. KRouter listeners hear about it only
        // after the close.
        logger.debug("Closing connection: " + connection);
        connection.close();

        for (int i = 0; i < krouterListeners.size(); i++) {
            KRouterListener listener = (KRouterListener) krouterListeners.get(i);
            try {
                listener.connectionClosed(connection);
            } catch (Exception e) {
                logger.error("Handling KRouter listener", e);
            }
        }
    }

    /**
     * The clock runs at the recorded timestamp only while the action is replayed and is reset
     * after it. A replayed action is recorded again if recording is on, and an action of any other
     * type only moves the clock.
     */
    public void playRecordedAction(RecordedAction recordedAction) {
        KironClock.getInstance().setBaseDate(recordedAction.getTimeStamp());

        if(recordedAction instanceof PacketAction) {
            dispatchPacket(((PacketAction)recordedAction).getPacket());
        } else if(recordedAction instanceof NewConnectionAction) {
            NewConnectionAction newConnectionAction = (NewConnectionAction) recordedAction;
            // IP and KIP both come from the recorded connection's ConnectionInformation, and the
            // recorded connection itself becomes the registered one.
            registerConnection(newConnectionAction.getKRouterConnection().getConnectionInformation().getIP(), newConnectionAction.getKRouterConnection().getConnectionInformation().getKIP(), newConnectionAction.getKRouterConnection());
        } else if(recordedAction instanceof NewKipAction) {
            notifyNewKip(((NewKipAction)recordedAction).getKip());
        } else if(recordedAction instanceof ChangedKipAction) {
            notifyKipChanged(((ChangedKipAction)recordedAction).getOldKip(), ((ChangedKipAction)recordedAction).getKip());
        }


        KironClock.getInstance().reset();
    }
}
