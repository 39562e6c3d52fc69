/*
 * Sends any link the WebView is asked to load to an ACTION_VIEW intent from the parent activity
 * instead of loading it in place.
 */
package fi.gallaren.watcherwear;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WatcherWebViewClient extends WebViewClient {
    Activity mParentActivity;

    WatcherWebViewClient(Activity parent) {
        mParentActivity = parent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mParentActivity.startActivity(i);

    	// Returning true tells the WebView the URL is handled, so it never loads the page itself.
    	return true;
    }
}
