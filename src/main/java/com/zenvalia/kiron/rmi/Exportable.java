package com.zenvalia.kiron.rmi;

/**
 * The objects that needs to be marshalled should be marked
 * with this interface... this way we have to marshall objects
 * without this interface by value and objects with this
 * interface by reference.
 * For example, if we want to make an RMI call and we don't
 * want to hold the object which receives the call instance,
 * implement this interface and we have only to hold
 * a reference (ID) of it.
 *
 */
public interface Exportable
{}
