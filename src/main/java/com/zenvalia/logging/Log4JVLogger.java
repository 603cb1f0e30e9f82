/*
 * Adapts the VLogger API to a Log4j Logger for one class and can prefix each message with the
 * caller's file name and line. Trace, debug and info check the level before doing any work, so the
 * costly context lookup is skipped when that level is off. Warn, error and fatal always build the
 * prefix and leave the level test to Log4j.
 */
package com.zenvalia.logging;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4JVLogger extends VLogger {

	private Logger logger;
	
	protected Log4JVLogger(Class aClass) {
		logger = Logger.getLogger(aClass);
		// Context is added only when the parent logger has debug enabled and
		// logger.appendContextOnDebug, read from VLogger's shared properties, is true or absent.
		// This is decided once, at construction.
		if ((logger.getParent() != null) && (logger.getParent().isDebugEnabled()) && (properties.getProperty("logger.appendContextOnDebug", "true").equalsIgnoreCase("true"))) {
			appendContext = true;
		}
	}
	
	public static void configure(Properties propeties) {
		PropertyConfigurator.configure(propeties);
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public Object appendContext(Object message) {
		try {
			// Throwing and catching an exception here is how the current call stack is captured.
			throw new Exception();
		} catch (Exception e) {
			// Index 0 is this method, 1 is the logging method such as debug, and 2 is that
			// method's caller. stackLevel moves that many frames further up, and an index past the
			// end of the stack throws ArrayIndexOutOfBoundsException.
			StackTraceElement stackElement = e.getStackTrace()[2+stackLevel]; //+1 para voltar um nivel +1 para n aparecer o método appendContext
			if (stackElement != null)
				return "(" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ") - " + message;
			else
				return message;
		}
	}

	public void trace(Object message) {
		if (logger.isTraceEnabled()) {
			message = appendContext ? appendContext(message) : message;
			logger.trace(message);
		}
	}
	public void trace(Object message, Throwable t) {
		if (logger.isTraceEnabled()) {
			message = appendContext ? appendContext(message) : message;
			logger.trace(message, t);
		}
	}
	
	public void debug(Object message) {
		if (logger.isDebugEnabled()) {
			message = appendContext ? appendContext(message) : message;
			logger.debug(message);
		}
	}
	public void debug(Object message, Throwable t) {
		if (logger.isDebugEnabled()) {
			message = appendContext ? appendContext(message) : message;
			logger.debug(message, t);
		}
	}
	
	public void info(Object message) {
		if (logger.isInfoEnabled()) {
			message = appendContext ? appendContext(message) : message;
			logger.info(message);
		}
	}
	public void info(Object message, Throwable t) {
		if (logger.isInfoEnabled()) {
			message = appendContext ? appendContext(message) : message;
			logger.info(message, t);
		}
	}

	public void warn(Object message) {
		message = appendContext ? appendContext(message) : message;
		logger.warn(message);
	}
	public void warn(Object message, Throwable t) {
		message = appendContext ? appendContext(message) : message;
		logger.warn(message, t);
	}

	public void error(Object message) {
		message = appendContext ? appendContext(message) : message;
		logger.error(message);
	}
	public void error(Object message, Throwable t) {
		message = appendContext ? appendContext(message) : message;
		logger.error(message, t);
	}

	public void fatal(Object message) {
		message = appendContext ? appendContext(message) : message;
		logger.fatal(message);
	}
	public void fatal(Object message, Throwable t) {
		message = appendContext ? appendContext(message) : message;
		logger.fatal(message, t);
	}

}
