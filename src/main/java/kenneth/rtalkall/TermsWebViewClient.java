/*
 * Reloads every clicked link in the same WebView and returns true, so the link is never handed to
 * another app.
 */
package kenneth.rtalkall;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the terms page inside the terms screen's WebView
 */

public class TermsWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
