package com.zenvalia.kiron;

/**
 * Classes implementing this interface are stating 
 * that instances of them will be disposed at some 
 * point and therefore should release any resources
 * in the disposed method.
 * 
 */
public interface Disposable
{
	/**
	 * Release resources held by this instance here.
	 */
	void disposed();
}
