package com.zenvalia.kiron;

/**
 * Disposable object listener interface
 * 
 */
public interface DisposableObjectListener
{
	/**
	 * Called by DisposableObjectManager.disposeObject with the disposed object.
	 */
	void objectDisposed(Disposable object);
}
