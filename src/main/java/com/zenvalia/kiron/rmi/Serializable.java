package com.zenvalia.kiron.rmi;

/**
 * A Serializable object is an Exportable object that is serialized/deserialized
 * in order to be transmitted/received.
 */
public interface Serializable extends Exportable {
}
