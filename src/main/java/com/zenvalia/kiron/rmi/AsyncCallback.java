/*
 * Delivers an asynchronous call's result to onSuccess, or its error to onFailure.
 */
package com.zenvalia.kiron.rmi;

public interface AsyncCallback
{

	void onSuccess(Object result);

	void onFailure(Throwable caught);
}
