/*
 * Fetches a URL's body as text on an AsyncTask and hands it to a NetworkRequestListener on the
 * main thread. Each call to get starts a new task, so setListener should come before get. Any
 * failure, including an HTTP error status, yields an empty string rather than null.
 */
package fi.gallaren.watchercommon;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkRequest {

	RequestTask mRequestTask;
	NetworkRequestListener mListener;

	public NetworkRequest() {
	}

	public void get( String url ) {
		mRequestTask = new RequestTask();
		mRequestTask.execute(url);
	}

	public void setListener( NetworkRequestListener listener ) {
		mListener = listener;
	}


	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpURLConnection urlConnection = null;
			String result = "";
			boolean success = false;
			try {
				URL url = new URL(uri[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				// HttpURLConnection throws here for error statuses, which lands in the catch
				// below.
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());

				InputStreamReader isw = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(isw);
				StringBuilder sb = new StringBuilder(100000);

				char[] rb = new char[1024];

				int rc = 0;

				// Reads in 1024-char chunks until read returns -1; the 100000 capacity is only the
				// builder's starting size.
				while ( (rc = br.read(rb,0,rb.length)) > 0 ) {
					sb.append(rb,0,rc);
				}
				success = true;
				result = sb.toString();

			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsHandler.logError("Download");
			} finally {
				if ( urlConnection != null )
					urlConnection.disconnect();
			}
			if (!success ) result = "";
			return result;
		}

		@Override
		protected void onPostExecute( String result ) {
			super.onPostExecute(result);
			if ( mListener != null ) {
				mListener.onRequestFinished(result);
			}
		}
	}
}
