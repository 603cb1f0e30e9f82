/*
 * Decides whether a module may be invoked remotely, throwing RemoteException when it may not. The
 * module can be given as a class name or as a class, and the name form loads the class and passes
 * it to the class form. Checks happen only while restricted is true, and the class test runs only
 * while exportableFromInterface is true. Both flags start true, and nothing here changes them.
 */
package com.zenvalia.kiron.security;

import com.zenvalia.kiron.rmi.RemoteObject;
import com.zenvalia.kiron.rmi.exceptions.RemoteException;
import com.zenvalia.logging.VLogger;

public class RMISecurityManager {

	static VLogger logger = VLogger.getVLogger(RMISecurityManager.class);
	
	private static RMISecurityManager instance;

	private boolean restricted = true;
	private boolean exportableFromInterface = true;
	private boolean exportableFromConfFile = true;

	private RMISecurityManager() {
	}

	public static RMISecurityManager getInstance() {
		if (instance == null) {
			instance = new RMISecurityManager();
		}
		return instance;
	}

	public boolean isRestriced() {
		return restricted;
	}
	public boolean isExportableFromInterface() {
		return exportableFromInterface;
	}
	public boolean isExportableFromConfFile() {
		return exportableFromConfFile;
	}

	/**
	 * 1) Verifica se o módulo existe
	 * 2) Verifica se pode exportar o módulo
	 */
	public void checkInvocationPermission(String moduleName) throws com.zenvalia.kiron.rmi.exceptions.RemoteException {
		Class c = null;

		if (restricted) {
			logger.debug("Checking persmissions for: " + moduleName);
			try {
				// Class.forName also initializes the class. A missing class is logged and rethrown
				// as a RemoteException naming the module, without the original exception attached
				// as its cause.
				c = Class.forName(moduleName);
				checkInvocationPermission(c);
			} catch (ClassNotFoundException e1) {
				logger.error("Module: " + moduleName + " - not found", e1);
				throw new com.zenvalia.kiron.rmi.exceptions.RemoteException("Module: " + moduleName + " - not found");
			}
		}
	}
	public void checkInvocationPermission(Class c) throws RemoteException {
		if (restricted) {
			if (exportableFromInterface) {
				// A class passes only if it is RemoteObject itself or extends or implements it.
				if (!RemoteObject.class.isAssignableFrom(c)) {
					logger.debug("Module: " + c.getName() + " - permission denied" );
					throw new com.zenvalia.kiron.rmi.exceptions.RemoteException("Module: " + c.getName() + " - permission denied");
				}
			}
		}
	}

}
