/*
 * One listener class serves two dispatch-screen buttons, told apart by the mode set at
 * construction. The reload replaces whatever page the web view shows.
 */
package app.bridge;

import android.view.View;

import com.obmeto.driver.DispatchActivity;

public final class DispatchClickListener implements View.OnClickListener {
   // 0: close the screen, otherwise reload the dispatch page
   public final int mode;
   public final DispatchActivity activity;

   public DispatchClickListener(DispatchActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   public final void onClick(View view) {
      switch(mode) {
      case 0:
         activity.finish();
         break;
      default:
         activity.webView.loadUrl("https://admin.fleet.example/admin/dispatch");
      }

   }
}
