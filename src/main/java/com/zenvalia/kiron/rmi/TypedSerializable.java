/*
 * Marker interface for Serializable types; it adds no members.
 */
package com.zenvalia.kiron.rmi;

public interface TypedSerializable extends Serializable {
}
