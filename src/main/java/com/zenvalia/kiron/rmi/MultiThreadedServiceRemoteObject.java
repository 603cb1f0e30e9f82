package com.zenvalia.kiron.rmi;

/**
 * This class represents the relationship between a
 * service and a client.
 * 
 * 
 */
public interface MultiThreadedServiceRemoteObject extends RemoteObject
{}
