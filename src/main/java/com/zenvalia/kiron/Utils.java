package com.zenvalia.kiron;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Helpers shared by the KRouter, the KVN sockets and the RMI layer.
 */
public class Utils
{
	private static Random random = new Random();

	/**
	 * A random int from 1 to Integer.MAX_VALUE - 1. It is never 0 (ModuleManager.NOT_REFERENCED)
	 * nor negative (ModuleManager.STATIC is -1).
	 */
	public static int positiveRandom()
	{
		return random.nextInt(Integer.MAX_VALUE - 1) + 1;
	}

	/**
	 * Reads the whole stream as UTF-8 text. The stream is left open.
	 */
	public static String streamToString(InputStream stream) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = stream.read(buffer)) != -1)
		{
			bytes.write(buffer, 0, read);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * The elements as text, separated by ", ", for log lines. A null array gives "null".
	 */
	public static String arrayToString(Object[] array)
	{
		if (array == null)
		{
			return "null";
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < array.length; i++)
		{
			if (i > 0)
			{
				result.append(", ");
			}
			result.append(array[i]);
		}
		return result.toString();
	}
}
