/*
 * Part of the start's stand-in for the device: Robolectric's WebView, which also keeps every URL the app
 * loads, so that the `javascript:` calls the pages would receive can be shown. See README.md.
 */
package stubs;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewRecorder extends ShadowWebView {
	public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());
	/** the page this WebView shows: the last URL it loaded that is not a javascript: call */
	public String page;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loaded.add(url);
		if (!url.startsWith("javascript:")) {
			page = url;
		}
		super.loadUrl(url);
	}
}
