/*
 * Marker interface: an Exportable type that is a remote object.
 */
package com.zenvalia.kiron.rmi;

public interface RemoteObject extends Exportable {
}
