/*
 * Tests VLogger configuration and output by writing lines into a StringWriter and checking the
 * exact text. Each test calls configure, which applies VLogger settings from Properties and then
 * attaches a WriterAppender with a "%p %m%n" layout to the log4j root logger. The test logs
 * through loggers obtained with getVLogger and matches the captured text.
 */
package com.zenvalia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class VLoggerTest {

	/**
	 * Quiet, Plain and Elsewhere give each test a logger of its own class, separate from
	 * VLoggerTest's.
	 */
	static class Quiet {
	}

	static class Plain {
	}

	static class Elsewhere {
	}

	private StringWriter configure(String level, String appendContext) {
		Properties properties = new Properties();
		properties.put("log4j.rootLogger", level);
		properties.put("logger.appendContextOnDebug", appendContext);
		VLogger.configure(properties);
		StringWriter written = new StringWriter();
		// The appender goes on after VLogger.configure, so the writer captures only lines logged
		// afterwards.
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%p %m%n"), written));
		return written;
	}

	@Test
	public void debugLinesCarryTheirContextWhenDebugIsOn() {
		StringWriter written = configure("DEBUG", "true");
		VLogger logger = VLogger.getVLogger(VLoggerTest.class);
		// Repeated lookups for one class return the same cached instance.
		assertSame(logger, VLogger.getVLogger(VLoggerTest.class));
		assertTrue(logger.isDebugEnabled());
		logger.debug("found");
		// With appendContextOnDebug true, a debug message gets a "(VLoggerTest.java:N) - " prefix
		// naming the calling file and line.
		assertTrue(written.toString(), written.toString().matches("DEBUG \\(VLoggerTest\\.java:\\d+\\) - found\\s*"));
	}

	@Test
	public void contextCanBeTurnedOffAndLevelsFilter() {
		StringWriter written = configure("DEBUG", "false");
		VLogger.getVLogger(Plain.class).debug("plain");
		assertEquals("DEBUG plain", written.toString().trim());

		// A WARN root level filters out info and passes error, and a fresh writer holds only these
		// lines.
		written = configure("WARN", "true");
		VLogger quiet = VLogger.getVLogger(Quiet.class);
		assertFalse(quiet.isInfoEnabled());
		quiet.info("hidden");
		quiet.error("shown");
		assertEquals("ERROR shown", written.toString().trim());
	}

	@Test
	public void anotherLoggerSettingKeepsLog4jAsItWas() {
		StringWriter written = configure("DEBUG", "false");
		Properties other = new Properties();
		other.put("logger", "other");
		other.put("logger.appendContextOnDebug", "false");
		// These settings name a logger other than log4j, so the log4j level and appender set up
		// just before still apply.
		VLogger.configure(other);
		VLogger.getVLogger(Elsewhere.class).debug("still logged");
		assertEquals("DEBUG still logged", written.toString().trim());
	}
}
