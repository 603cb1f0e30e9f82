package com.zenvalia.kiron.security;

/**
 * The constructor is private, so only code inside this class can create an instance.
 */
public class KVNSecurityManager {
	
	private KVNSecurityManager instance;
	
	private KVNSecurityManager() {	
	}
	
	public KVNSecurityManager getInstance() {
		if (instance == null)
			instance = new KVNSecurityManager();
		return instance;
	}


}
