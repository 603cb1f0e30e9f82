/*
 * Receives router-wide events: new and changed KIPs, and opened and closed connections.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.KRouterConnection;

public interface KRouterListener {
    public void newUser(String kIP);

    public void userKipChanged(String oldKip, String kIP);

    public void newConnection(KRouterConnection krouterConnection);

    public void connectionClosed(KRouterConnection krouterConnection);
}
