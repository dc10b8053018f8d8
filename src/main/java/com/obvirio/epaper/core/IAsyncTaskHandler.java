/*
 * Receives the AsyncTaskResult of a finished background request on the UI thread.
 */
package com.obvirio.epaper.core;

public interface IAsyncTaskHandler {

	void handleResult(AsyncTaskResult result);
}
