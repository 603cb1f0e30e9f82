/*
 * Describes a class, found by name, as JSON for building a proxy: its name goes under module, and
 * the names of its public methods are split into staticMethods and methods. main first configures
 * logging from the log4j.properties resource. It then prints that JSON inside a call to
 * RMI.buildProxyFromRepresentation, with the first argument.
 */
package com.zenvalia.kiron.rmi;

import com.zenvalia.logging.VLogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for generation of Proxy representation for using on a
 * dynamic proxy.
 * 
 */
public class ProxyGenerator implements RemoteObject
{

	static VLogger logger = VLogger.getVLogger(ProxyGenerator.class);

	public static String generate(String module)
	{
		logger.debug("generating proxy for: " + module);

		JSONObject objectRepresentation = new JSONObject();

		try
		{
			// Get module class
			Class klass = Class.forName(module);
			// Set only after the class loads, so an unknown name yields '{}' after the error is
			// logged.
			objectRepresentation.put("module", klass.getName());

			// Get public methods...
			// ... normal methods
			JSONArray methods = new JSONArray();

			
			// ... static methods
			JSONArray staticMethods = new JSONArray();
			// getMethods lists public methods including inherited ones, so names such as toString
			// appear, and overloads repeat a name.
			for (int i = 0; i < klass.getMethods().length; i++)
			{
				Method method = klass.getMethods()[i];
				if ((method.getModifiers() & Modifier.STATIC) == Modifier.STATIC)
					staticMethods.put(method.getName());
				else
					methods.put(method.getName());
			}

			objectRepresentation.put("staticMethods", staticMethods);
			objectRepresentation.put("methods", methods);
		}
		catch (ClassNotFoundException e)
		{
			logger.error("Generating proxy: " + module, e);
		}
		catch (JSONException e)
		{
			logger.error(e);
		}

		logger.debug("Representation generated:" + objectRepresentation.toString());

		return objectRepresentation.toString();
	}

	public static void main(String[] args)
	{
		try
		{
			Properties loggingProperties = new Properties();
			loggingProperties.load(ProxyGenerator.class.getResourceAsStream("/log4j.properties"));
			VLogger.configure(loggingProperties);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		System.out.println("RMI.buildProxyFromRepresentation(" + args[0] + "," + generate(args[1]) + ");");
	}
}
