/*
 * Acts on the page's back-handler answer, which evaluateJavascript hands over as JSON text.
 */
package app.bridge;

import android.webkit.ValueCallback;

import com.obmeto.driver.MainActivity;

public final class BackScriptCallback implements ValueCallback<String> {
   public final MainActivity activity;

   public BackScriptCallback(MainActivity activity) {
      this.activity = activity;
   }

   // "false" closes the screen, "true" means the page handled back itself.
   public final void onReceiveValue(String result) {
      if ("false".equals(result)) {
         this.activity.finish();
      } else if (!"true".equals(result)) {
         String url = this.activity.webView.getUrl();
         if (url != null && url.contains("/driver/login")) {
            this.activity.finish();
         } else {
            this.activity.webView.loadUrl("https://portal.fleet.example/native-driver/app");
         }
      }

   }
}
