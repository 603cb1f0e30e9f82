/*
 * Checks ProxyGenerator.main by capturing what it prints. For a known class, the output is a call
 * to RMI.buildProxyFromRepresentation with a JSON object naming the module and its static and
 * instance method names. For a class that cannot be found, the object is empty.
 */
package com.zenvalia.kiron.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ProxyGeneratorTest {

	private String generate(String name, String className) throws Exception {
		// System.out is swapped for a UTF-8 buffer and restored in finally, so an exception from
		// main cannot leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ProxyGenerator.main(new String[] { name, className });
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8").trim();
	}

	@Test
	public void printsTheStaticAndInstanceMethodsOfAClass() throws Exception {
		String printed = generate("Widget", RMITest.Widget.class.getName());
		assertTrue(printed, printed.startsWith("RMI.buildProxyFromRepresentation(Widget,{") && printed.endsWith("});"));
		// The slice drops the prefix and the trailing ");", leaving just the JSON object to parse.
		JSONObject representation = new JSONObject(printed.substring("RMI.buildProxyFromRepresentation(Widget,".length(), printed.length() - 2));
		assertEquals(RMITest.Widget.class.getName(), representation.getString("module"));
		List statics = representation.getJSONArray("staticMethods").toList();
		List methods = representation.getJSONArray("methods").toList();
		assertTrue(statics.contains("twice") && statics.contains("echo"));
		// hashCode is listed among the instance methods, so methods inherited from Object count
		// too, while statics and instance methods stay in separate arrays.
		assertTrue(methods.contains("name") && methods.contains("hashCode"));
		assertFalse(methods.contains("twice") || statics.contains("name"));

		// An unknown class name still prints the call, just with an empty representation, rather
		// than failing.
		assertEquals("RMI.buildProxyFromRepresentation(Nothing,{});", generate("Nothing", "com.zenvalia.Missing"));
	}
}
