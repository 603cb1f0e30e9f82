/*
 * Callback for the closing of the connection of one KIP it registered for.
 */
package com.zenvalia.kiron.krouter;

import com.zenvalia.kiron.kvn.KRouterConnection;

public interface KRouterConnectionStateListener {

    public void connectionClosed(KRouterConnection krouterConnection);

}
