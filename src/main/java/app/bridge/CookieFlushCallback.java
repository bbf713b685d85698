/*
 * Ignores the boolean it receives; it first flushes the shared cookie store to persistent storage,
 * then queues DispatchTask code 3 for the held WebView on the owner activity's UI thread.
 */
package app.bridge;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.tasks.DispatchTask;

public final class CookieFlushCallback implements ValueCallback<Boolean> {
	public final DriverWebViewClient owner;
	public final WebView webView;

	public CookieFlushCallback(DriverWebViewClient owner, WebView webView) {
		this.owner = owner;
		this.webView = webView;
	}

	@Override
	public void onReceiveValue(Boolean ignored) {
		CookieManager.getInstance().flush();
		owner.activity.runOnUiThread(new DispatchTask(3, webView));
	}
}
