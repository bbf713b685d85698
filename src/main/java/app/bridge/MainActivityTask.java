/*
 * Runnable that lets callers post one of two MainActivity actions chosen by mode, as the web view
 * client does to recreate the activity after a renderer crash.
 */
package app.bridge;

import com.obmeto.driver.MainActivity;

public final class MainActivityTask implements Runnable {
   // 0: start location tracking, otherwise recreate the activity
   public final int mode;
   public final MainActivity activity;

   public MainActivityTask(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   public final void run() {
      switch(mode) {
      case 0:
         activity.startLocationTracking();
         break;
      default:
         activity.recreate();
      }

   }
}
