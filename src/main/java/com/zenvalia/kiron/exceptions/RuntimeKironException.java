package com.zenvalia.kiron.exceptions;

/**
 * <p>
 * Unchecked exception thrown by Kiron.
 * </p>
 */
public class RuntimeKironException extends RuntimeException  
{
  /**
   * This is unchecked, so callers need not declare or catch it.
   */
  public RuntimeKironException(String msg)
  {
       super(msg);
  }
}
