/*
 * Ignores the boolean it receives and only queues a BackgroundTask with code 3, carrying the
 * owner, the held WebView and the stored script, on the owner activity's UI thread.
 */
package app.bridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.jobs.BackgroundTask;

public final class ScriptEvalCallback implements ValueCallback<Boolean> {
	public final DriverWebViewClient owner;
	public final WebView webView;
	public final String script;

	public ScriptEvalCallback(DriverWebViewClient owner, WebView webView, String script) {
		this.owner = owner;
		this.webView = webView;
		this.script = script;
	}

	@Override
	public void onReceiveValue(Boolean ignored) {
		owner.activity.runOnUiThread(new BackgroundTask(owner, webView, script, 3));
	}
}
