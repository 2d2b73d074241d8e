/*
 * Starts MainActivity the way the launcher does and reads back what its bridge's local server
 * returns for a URL. launch is shared with MainActivityTest. The `start` test can be run alone
 * with `-Dlink` to print the loaded URL and the first line served for it.
 */
package ir.melvivel.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

// Starts the app from the launcher, -Dlink=URL as its data (see README).
@RunWith(RobolectricTestRunner.class)
public class Start {
  static MainActivity launch(String link) {
    PackageInfo web = new PackageInfo(); // Capacitor reads its version
    web.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(web);
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // setup drives the activity through its start lifecycle, and idling the looper then runs the
    // work it posted.
    MainActivity a = Robolectric.buildActivity(MainActivity.class, link == null ? i : i.setData(Uri.parse(link))).setup().get();
    shadowOf(a.getMainLooper()).idle();
    return a;
  }

  // The WebView asks for "/" where the path is empty; null if not served locally.
  static String served(MainActivity a, String url) throws Exception {
    Uri u = Uri.parse(url.matches("https?://[^/]*") ? url + "/" : url);
    // A minimal main-frame GET with no headers, the least a request needs for the local server to
    // answer.
    WebResourceResponse page = a.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
      public Uri getUrl() { return u; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
    // Only the first line is returned, for example "<!DOCTYPE html>" for the bundled page.
    return page == null ? null : new Scanner(page.getData()).nextLine();
  }

  @Test public void start() throws Exception {
    // Without `-Dlink` the property is null, giving a plain launcher start.
    MainActivity a = launch(System.getProperty("link"));
    String url = shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    System.out.println("Loaded: " + url + "\nServed: " + served(a, url));
  }
}
