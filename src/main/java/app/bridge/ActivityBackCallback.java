/*
 * Handles the system back gesture for one of two activities. On the dispatch screen it steps back
 * through the web history and closes the screen when there is none. On the main screen it asks the
 * loaded page, and BackScriptCallback acts on the answer.
 */
package app.bridge;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import com.obmeto.driver.DispatchActivity;
import com.obmeto.driver.MainActivity;

public final class ActivityBackCallback implements OnBackInvokedCallback {
   // 0: DispatchActivity, otherwise MainActivity
   public final int mode;
   public final Activity activity;

   public ActivityBackCallback(Activity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   public final void onBackInvoked() {
      switch(mode) {
      case 0:
         DispatchActivity dispatchActivity = (DispatchActivity)activity;
         // The activity closes only when the web view has no earlier entry to return to.
         if (dispatchActivity.webView.canGoBack()) {
            dispatchActivity.webView.goBack();
         } else {
            dispatchActivity.finish();
         }
         break;
      default:
         MainActivity mainActivity = (MainActivity)activity;
         // Let the page handle back first; its answer decides what happens next.
         mainActivity.webView.evaluateJavascript("typeof window.obmetoDriverBack === 'function' ? window.obmetoDriverBack() : null", new BackScriptCallback(mainActivity));
      }

   }
}
