/*
 * Caches reflective lookups of public methods and constructors by name and argument count. One
 * lazily created instance keeps a table for each. On a miss it scans getMethods or
 * getConstructors, takes the first member with that many parameters and stores it.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.logging.VLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class ReflectionCache {
	static VLogger logger = VLogger.getVLogger(ReflectionCache.class);
	
	private static ReflectionCache instance;
	
	private Hashtable methodCache = new Hashtable();
    private Hashtable constructorCache = new Hashtable();
	
	private ReflectionCache() {
		super();
	}
	
	public static ReflectionCache getInstance() {
		if (instance == null) {
			instance = new ReflectionCache();
		}
		
		return instance;
	}
	
	public Method getMethod(String className, String methodName, int numberOfArgs) throws ClassNotFoundException {
		return getMethod(Class.forName(className), methodName, numberOfArgs);
	}
	
	/**
	 * The key joins class name, method name and count without separators, e.g. class a.B, method
	 * run, 2 args gives "a.Brun2". Overloads with equal counts share one entry, and the first
	 * match in getMethods order wins. A miss with no match returns null and is not cached, so it
	 * is scanned again next time.
	 */
	public Method getMethod(Class c, String methodName, int numberOfArgs) {
		StringBuffer key = new StringBuffer(c.getName());
		key.append(methodName);
		key.append(numberOfArgs);
		
		Method method = (Method)methodCache.get(key.toString());
		if (method == null) {
			Method[] methods = c.getMethods();
	        for (int i = 0; i < methods.length; i++) {
	        	if (methods[i].getName().equals(methodName) && methods[i].getParameterTypes().length == numberOfArgs) {
	                method = methods[i];
	                methodCache.put(key.toString(), method);
	                break;
	            }
	        }
	        
			return method;
		} else {
			return method;
		}	
	}
	
    /**
     * The key is class name plus count, e.g. a.B with 1 arg gives "a.B1"; only arity is checked,
     * so the first public constructor with it is used.
     */
    public Constructor getConstructor(String className, int numberOfArgs) throws ClassNotFoundException {
        StringBuffer key = new StringBuffer(className);
        key.append(numberOfArgs);
        
        Constructor constructor = (Constructor)constructorCache.get(key.toString());
        if (constructor == null) {
	        // Class.forName runs only on a cache miss, so ClassNotFoundException can only arise
	        // then.
	        Class c = Class.forName(className);
	        Constructor[] constructors = c.getConstructors();
	        for (int i = 0; i < constructors.length; i++) {
	            if (constructors[i].getParameterTypes().length == numberOfArgs) {
	                constructor = constructors[i];
	                constructorCache.put(key.toString(), constructor);
	                break;
	            }
	        }
	        
	        // Returns null when nothing matches, as getMethod does.
	        return constructor;
        } else {
        	return constructor;
        }
    }
	
}
