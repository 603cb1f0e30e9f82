/*
 * Holds one MethodSubject per method name for a single object, creating each one the first time
 * its name is asked for.
 */
package com.zenvalia.kiron.rmi.concurrent;

import java.util.Hashtable;

public class RemoteObjectSubject {
	private Hashtable methodSubjects = new Hashtable();
	
	public MethodSubject getMethodSubject(String methodName) {
		MethodSubject methodSubject = (MethodSubject)methodSubjects.get(methodName);
		if(methodSubject == null) {
			methodSubject = new MethodSubject();
			methodSubjects.put(methodName, methodSubject);
		}
		return methodSubject;
	}
}
