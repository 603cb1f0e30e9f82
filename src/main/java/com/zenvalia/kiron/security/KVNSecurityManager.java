/*
 * Holds one lazily created instance that has no fields or behaviour of its own.
 */
package com.zenvalia.kiron.security;

public class KVNSecurityManager {
	
	private static KVNSecurityManager instance;
	
	private KVNSecurityManager() {	
	}
	
	public static KVNSecurityManager getInstance() {
		if (instance == null)
			instance = new KVNSecurityManager();
		return instance;
	}


}
