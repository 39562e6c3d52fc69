/*
 * Callback that receives a response body as text; NetworkRequest passes an empty string on
 * failure.
 */
package fi.gallaren.watchercommon;

public interface NetworkRequestListener {
	public void onRequestFinished( String result );
}
