/*
 * Web view client for both activities: mode 0 is the dispatch screen and any other value is the
 * main screen. On the dispatch screen it shows retry for main-frame failures, keeps navigation to
 * dispatch URLs, sends other links to apps, and turns custom dictation links into speech
 * recognition. On the main screen it serves the bundled driver app from assets, reloads that app
 * after load errors, clears cookies once on oversized-header errors, and sends untrusted links
 * out. Both modes rebuild after a renderer crash.
 */
package app.bridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obmeto.driver.DispatchActivity;
import com.obmeto.driver.MainActivity;

import policy.UrlPolicy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;

public final class DriverWebViewClient extends WebViewClient {
   // 0: DispatchActivity, otherwise MainActivity
   public final int mode;
   public final Activity activity;

   public DriverWebViewClient(Activity activity, int mode) {
      super();
      this.mode = mode;
      this.activity = activity;
   }

   public final void onPageFinished(WebView view, String url) {
      // Cookies are written to storage after every finished load, so the session persists.
      CookieManager.getInstance().flush();
   }

   /**
    * A new page load clears the dictation lock and hides the retry button.
    */
   public void onPageStarted(WebView view, String url, Bitmap favicon) {
      switch(this.mode) {
      case 0:
         DispatchActivity dispatchActivity = (DispatchActivity)this.activity;
         // Recognition starts in shouldOverrideUrlLoading only while this is null, so the next
         // dictation link can start a new one.
         dispatchActivity.dictationPageUrl = null;
         dispatchActivity.retryButton.setVisibility(View.GONE);
         return;
      default:
         super.onPageStarted(view, url, favicon);
      }
   }

   public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      switch(this.mode) {
      case 0:
         // Subresource failures are ignored; only a main-frame failure offers retry.
         if (request.isForMainFrame()) {
            ((DispatchActivity)this.activity).retryButton.setVisibility(View.VISIBLE);
         }

         return;
      default:
         MainActivity mainActivity = (MainActivity)this.activity;
         // The equality check stops a failing app page from reloading itself in a loop. Failures
         // outside the trusted portal are left alone.
         if (request.isForMainFrame() && MainActivity.isTrustedPortalUrl(mainActivity, request.getUrl()) && !"https://portal.fleet.example/native-driver/app".equals(request.getUrl().toString())) {
            view.loadUrl("https://portal.fleet.example/native-driver/app");
         }
      }

   }

   public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
      switch(mode) {
      case 0:
         // Only main-frame server errors, status 500 and above, offer retry; 4xx pages are shown
         // as served.
         if (request.isForMainFrame() && response.getStatusCode() >= 500) {
            ((DispatchActivity)activity).retryButton.setVisibility(View.VISIBLE);
         }
         break;
      default:
         MainActivity mainActivity = (MainActivity)activity;
         int statusCode = response.getStatusCode();
         // Request headers too large: clear the cookies once, handing the session value to the callback.
         if (request.isForMainFrame() && MainActivity.isTrustedPortalUrl(mainActivity, request.getUrl()) && !mainActivity.cookiesCleared && (statusCode == 400 || statusCode == 431 || statusCode == 494)) {
            // This runs at most once while cookiesCleared stays set, so a repeated oversized-header
            // error cannot clear cookies in a loop.
            mainActivity.cookiesCleared = true;
            // Only the portal origin's cookie header is searched. session stays null when the
            // cookie is absent or empty.
            String cookies = CookieManager.getInstance().getCookie("https://portal.fleet.example");
            String session = null;
            if (cookies != null && !cookies.isEmpty()) {
               for (String cookie : cookies.split(";")) {
                  String part = cookie.trim();
                  // A length above the prefix's needs a non-empty value.
                  // For example, "a=1; obmeto_driver_session=abc" yields "abc".
                  if (part.startsWith("obmeto_driver_session=") && part.length() > "obmeto_driver_session=".length()) {
                     session = part.substring("obmeto_driver_session=".length());
                     break;
                  }
               }
            }

            // removeAllCookies finishes in the background, and then ScriptEvalCallback gets this
            // client, the view and the possibly null session.
            CookieManager.getInstance().removeAllCookies(new ScriptEvalCallback(this, view, session));
         }
      }

   }

   public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      switch(this.mode) {
      case 0:
         // Both modes cancel on certificate errors; the dispatch screen also offers retry.
         handler.cancel();
         ((DispatchActivity)this.activity).retryButton.setVisibility(View.VISIBLE);
         break;
      default:
         handler.cancel();
      }

   }

   public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      switch(this.mode) {
      case 0:
         DispatchActivity dispatchActivity = (DispatchActivity)this.activity;
         // The dead renderer takes pending dictation and file requests with it. A null answer
         // cancels the page's open chooser.
         dispatchActivity.dictationPageUrl = null;
         ValueCallback callback = dispatchActivity.fileCallback;
         if (callback != null) {
            callback.onReceiveValue(null);
            dispatchActivity.fileCallback = null;
         }

         // The dead view is detached and destroyed before setupWebView runs, and retry lets the
         // user reload.
         dispatchActivity.contentLayout.removeView(view);
         view.destroy();
         dispatchActivity.setupWebView();
         dispatchActivity.retryButton.setVisibility(View.VISIBLE);
         break;
      default:
         // Cookies are flushed before the view is destroyed. MainActivityTask mode 1 then
         // recreates the activity on the UI thread.
         CookieManager.getInstance().flush();
         view.destroy();
         MainActivity mainActivity = (MainActivity)this.activity;
         mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 1));
      }

      // Returning true tells WebView the crash was handled, so the app process is not killed.
      return true;
   }

   public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      Uri url;
      MainActivity mainActivity;
      String path;
      switch(this.mode) {
      case 0:
      default:
         return super.shouldInterceptRequest(view, request);
      case 1:
         url = request.getUrl();
         path = url.getPath();
         mainActivity = (MainActivity)this.activity;
         // Serve the bundled driver app from the assets.
         if (MainActivity.isTrustedPortalUrl(mainActivity, url) && "GET".equals(request.getMethod()) && path != null && path.startsWith("/native-driver/")) {
            String asset = path.substring("/native-driver/".length());
            // "app" maps to a per-language page. A device language of "nl" or "en" keeps its code
            // and anything else uses "fr", so German gives app-fr.html.
            if ("app".equals(asset)) {
               String language = Locale.getDefault().getLanguage();
               String pageLanguage = language.equals("nl") || language.equals("en") ? language : "fr";
               asset = "app-" + pageLanguage + ".html";
            }

            // Names containing ".." or a backslash are not opened and get the 404 below.
            if (!asset.contains("..") && !asset.contains("\\")) {
               String mimeType;
               if (asset.endsWith(".html")) {
                  mimeType = "text/html";
               } else if (asset.endsWith(".js")) {
                  mimeType = "application/javascript";
               } else if (asset.endsWith(".css")) {
                  mimeType = "text/css";
               } else if (asset.endsWith(".png")) {
                  mimeType = "image/png";
               } else {
                  mimeType = "application/octet-stream";
               }

               try {
                  // no-store stops WebView from caching the assets, so a replaced asset is read on
                  // the next load.
                  return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), mainActivity.getAssets().open("local-driver/" + asset));
               } catch (IOException e) {
                  // missing asset: answered with 404 below
               }
            }

            // Unknown or refused names get an empty 404 and never fall through to the network.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
         } else {
            return null;
         }
      }
   }

   public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      boolean voicePage = false;
      Intent intent;
      switch(this.mode) {
      case 0:
         DispatchActivity dispatchActivity = (DispatchActivity)this.activity;
         // Dictation links are always consumed by the true below, whether or not recognition
         // starts.
         if ("obmeto-dictate".equals(request.getUrl().getScheme())) {
            // Dictation starts only from a user gesture on the voice courses page.
            if (request.isForMainFrame() && request.hasGesture()) {
               String pageUrl = view.getUrl();
               if (UrlPolicy.isDispatchUrl(pageUrl)) {
                  try {
                     // Only this exact raw path counts, and a malformed page URL leaves voicePage
                     // false.
                     voicePage = "/admin/voice-courses".equals(new URI(pageUrl).getRawPath());
                  } catch (Exception e) {
                  }
               }

               // A second dictation link is ignored while dictationPageUrl is set, and the stored
               // page URL stays with the activity.
               if (voicePage && dispatchActivity.dictationPageUrl == null) {
                  dispatchActivity.dictationPageUrl = view.getUrl();
                  intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                  intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                  // The link's lang query picks the recognizer locale: "nl" gives nl-BE, "en"
                  // gives en-GB, and anything else, including no parameter, gives fr-BE.
                  String lang = request.getUrl().getQueryParameter("lang");
                  String speechLanguage;
                  if ("nl".equals(lang)) {
                     speechLanguage = "nl-BE";
                  } else if ("en".equals(lang)) {
                     speechLanguage = "en-GB";
                  } else {
                     speechLanguage = "fr-BE";
                  }

                  intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage);

                  try {
                     dispatchActivity.startActivityForResult(intent, 502);
                  } catch (SecurityException | ActivityNotFoundException e) {
                     // When no recognizer can start, the page is told at once with empty text and
                     // "unavailable".
                     dispatchActivity.sendDictationResult("", "unavailable");
                  }
               }
            }
         } else {
            if (UrlPolicy.isDispatchUrl(request.getUrl().toString())) {
               // Dispatch URLs load in this web view; everything else is kept out by returning
               // true below.
               return false;
            }

            if (request.isForMainFrame()) {
               Uri target = request.getUrl();
               String scheme = target.getScheme();
               // Only main-frame https, mailto and tel links go to another app. Other schemes and
               // subframe navigations are dropped.
               if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
                  try {
                     dispatchActivity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                  } catch (ActivityNotFoundException e) {
                     dispatchActivity.retryButton.setVisibility(View.VISIBLE);
                  }
               }
            }
         }

         return true;
      default:
         MainActivity mainActivity = (MainActivity)this.activity;
         Uri url = request.getUrl();
         if (request.isForMainFrame() && UrlPolicy.isDispatchUrl(url.toString())) {
            // Dispatch URLs open in DispatchActivity through the "url" extra, and the main web
            // view stays where it is.
            mainActivity.startActivity(new Intent(mainActivity, DispatchActivity.class).putExtra("url", url.toString()));
         } else {
            // Links off the trusted portal open in another app, and a maps web page opens if that
            // fails.
            if (!MainActivity.isTrustedPortalUrl(mainActivity, url)) {
               Uri mapsUri = Uri.parse("https://www.google.com/maps");
               intent = new Intent(Intent.ACTION_VIEW, url);

               try {
                  mainActivity.startActivity(intent);
               } catch (Exception e) {
                  mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, mapsUri));
               }

               return true;
            }

            // Trusted pages other than /driver/app load normally. /driver/app is swapped for the
            // bundled copy at the native-driver path.
            if (!"/driver/app".equals(url.getPath())) {
               return false;
            }

            view.loadUrl("https://portal.fleet.example/native-driver/app");
         }

         return true;
      }
   }
}
