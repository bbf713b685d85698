/*
 * Registers a back callback on an OnBackInvokedDispatcher. Both methods make the same call with
 * priority 0, the default priority.
 */
package app.bridge;

import android.window.OnBackInvokedDispatcher;

public abstract class BackDispatch {
   public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,   ActivityBackCallback callback) {
      dispatcher.registerOnBackInvokedCallback(0, callback);
   }

   public static void registerBackCallbackLegacy(OnBackInvokedDispatcher dispatcher,   ActivityBackCallback callback) {
      dispatcher.registerOnBackInvokedCallback(0, callback);
   }
}
