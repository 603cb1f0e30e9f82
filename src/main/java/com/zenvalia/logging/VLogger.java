/*
 * Abstract logging facade. Its static side holds shared configuration and caches one Log4JVLogger
 * per class, while subclasses supply the level checks and the level methods, each with and without
 * a Throwable. configure needs to run before getVLogger, because each logger reads the properties
 * only when it is constructed.
 */
package com.zenvalia.logging;

import java.util.Hashtable;
import java.util.Properties;

public abstract class VLogger {

	private static Hashtable loggers = new Hashtable();
	protected static Properties properties = new Properties();
	protected static int stackLevel = 0;

	protected boolean appendContext = false;
	
	public static void configure(Properties properties) {
		if (properties != null) {
			VLogger.properties = properties;
		}
		// Even when the argument is null, stackLevel is read again from the current properties; a
		// non-numeric value throws NumberFormatException.
		stackLevel = Integer.parseInt(VLogger.properties.getProperty("logger.stackLevel", "0"));
		if (VLogger.properties.getProperty("logger", "log4j").equalsIgnoreCase("log4j"))
			Log4JVLogger.configure(VLogger.properties);
	}
	
	public static VLogger getVLogger(Class aClass) {
		// Loggers are cached per Class, so repeated calls with the same class return the same
		// instance.
		Log4JVLogger instance = (Log4JVLogger) loggers.get(aClass);
		if (instance == null) {
			// Log4j is the only backend, so every "logger" value gets one; configure alone reads it
			instance = new Log4JVLogger(aClass);
			loggers.put(aClass, instance);
		}
		return instance;
	}

	public abstract boolean isInfoEnabled();
	public abstract boolean isTraceEnabled();
	public abstract boolean isDebugEnabled();

	public abstract void trace(Object message);
	public abstract void trace(Object message, Throwable t);
	
	public abstract void debug(Object message);
	public abstract void debug(Object message, Throwable t);
	
	public abstract void info(Object message);
	public abstract void info(Object message, Throwable t);

	public abstract void warn(Object message);
	public abstract void warn(Object message, Throwable t);

	public abstract void error(Object message);
	public abstract void error(Object message, Throwable t);

	public abstract void fatal(Object message);
	public abstract void fatal(Object message, Throwable t);
}
