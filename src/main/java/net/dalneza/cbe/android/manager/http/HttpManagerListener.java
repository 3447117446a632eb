/*
 * HttpManager calls these on the UI thread, each time passing the execCode set in setData.
 */
package net.dalneza.cbe.android.manager.http;

public interface HttpManagerListener {
	void OnError(String execCode, String message, Exception exception);

	void OnResponse(String execCode, String response);
}
