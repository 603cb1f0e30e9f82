/*
 * Unchecked exception, message only, thrown when a TCP peer connection fails.
 */
package com.zenvalia.kiron.kvn.exceptions;

import com.zenvalia.kiron.exceptions.RuntimeKironException;

public class RuntimeKSocketException extends RuntimeKironException
{

	public RuntimeKSocketException(String message)
	{
		super(message);
	}

}
