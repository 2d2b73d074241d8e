/*
 * Robolectric tests of MainActivity driven the way its page would drive it. Each test launches
 * through Start.launch and calls methods on the `TikaaNative` JavaScript interface by reflection.
 * Results are checked through the shadow WebView's last loaded URL or evaluated script, started
 * intents and window state. The update tests download from a local HttpServer and run the main
 * looper's tasks until the page has been sent the expected state.
 */
package ir.melvivel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  HttpServer server;
  MainActivity a;
  ShadowWebView web;

  @Before public void launch() throws Exception {
    // Port 0 picks a free port, which url() later reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/app.apk", x -> { // 300 kB; with a query 1%/50 ms till hung up
      boolean slow = x.getRequestURI().getQuery() != null;
      // The slow variant announces 30,000,000 bytes but sends 300,000 every 50 ms until the client
      // hangs up. Each chunk is therefore 1% and the download never completes on its own.
      x.sendResponseHeaders(200, slow ? 30_000_000 : 300_000);
      // A write failing after the client disconnects is the expected way a slow response ends.
      try { do { x.getResponseBody().write(new byte[300_000]); Thread.sleep(50); } while (slow); } catch (Exception e) { }
      x.close();
    });
    server.start();
    launch(null);
  }

  void launch(String link) {
    a = Start.launch(link);
    web = shadowOf(a.getBridge().getWebView());
  }

  /**
   * Takes the first public method with that name, so overloads are not told apart.
   */
  Object call(String name, Object... args) throws Exception { // as the page calls TikaaNative
    Object n = web.getJavascriptInterface("TikaaNative");
    for (Method m : n.getClass().getMethods())
      if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(n, args); }
    throw new AssertionError(name);
  }

  @Test public void startLoadsLocalPageWithNativeInterface() throws Exception {
    assertEquals("<!DOCTYPE html>", Start.served(a, web.getLastLoadedUrl()));
    assertNotNull(web.getJavascriptInterface("TikaaNative"));
  }

  @Test public void appLinksOpenOnlyOurHttpsHosts() {
    String link = "https://app-site.example/watch/1", running = "https://m.app-mirror.example/p?a=1";
    launch(link);
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(running));
    // Only the https mirror link should resolve to exactly one activity.
    assertEquals(1, a.getPackageManager().queryIntentActivities(i, 0).size());
    a.onNewIntent(i);
    String js = web.getLastEvaluatedJavascript();
    assertTrue(js, js.contains("__tvOpen(" + JSONObject.quote(running) + ")"));
    // Plain http and a look-alike host must leave the last evaluated script unchanged.
    for (String other : new String[] {"http://app-site.example/", "https://app-site.example.org/"}) {
      a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
      assertEquals(js, web.getLastEvaluatedJavascript());
    }
    assertEquals(link, web.getLastLoadedUrl());
  }

  void back(String answer) {
    a.getOnBackPressedDispatcher().onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
  }

  /**
   * "h" is handled by the page. The first "r" only shows a toast and the second moves the task
   * back. With no history, "b" sends the page to `/`; with history, it calls goBack.
   */
  @Test public void backFollowsThePage() {
    back("\"h\"");
    back("\"r\"");
    assertEquals(1, ShadowToast.shownToastCount());
    assertFalse(shadowOf(a).isTaskMovedToBack());
    back("\"r\"");
    assertTrue(shadowOf(a).isTaskMovedToBack());
    back("\"b\"");
    assertEquals("location.replace('/')", web.getLastEvaluatedJavascript());
    web.setCanGoBack(true);
    back("\"b\"");
    assertEquals(1, web.getGoBackInvocations());
  }

  @Test public void keepAwakeAndExit() throws Exception {
    call("setKeepAwake", true);
    assertEquals(128, a.getWindow().getAttributes().flags & 128); // FLAG_KEEP_SCREEN_ON
    call("setKeepAwake", false);
    assertEquals(0, a.getWindow().getAttributes().flags & 128);
    call("exitApp");
    assertTrue(a.isFinishing());
  }

  @Test public void appInfoTellsVersionAndStore() throws Exception {
    assertEquals("{\"version\":\"1.0\",\"code\":1,\"source\":\"direct\",\"push\":false}", call("appInfo"));
    // Pairs of installer package and expected source label. An unknown store maps to "other" and
    // the package installer to "direct".
    String[] stores = {"com.farsitel.bazaar", "bazaar", "ir.mservices.market", "myket", "com.android.vending", "play",
        "com.example.store", "other", "com.android.packageinstaller", "direct"};
    for (int i = 0; i < stores.length; i += 2) {
      shadowOf(a.getPackageManager()).setInstallSourceInfo(a.getPackageName(), null, stores[i]);
      assertTrue(call("appInfo").toString().contains("\"source\":\"" + stores[i + 1]));
    }
  }

  /**
   * Tasks run one at a time because each report posts its own script, and checking only after
   * idling would skip intermediate states.
   */
  String await(String state) throws Exception { // runs the UI thread's tasks till the page is told the state
    ShadowLooper ui = shadowOf(a.getMainLooper());
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5))
      while (!ui.isIdle()) {
        ui.runOneTask();
        if (web.getLastEvaluatedJavascript().contains("\"state\":\"" + state)) return web.getLastEvaluatedJavascript();
      }
    throw new AssertionError(state + " not reached");
  }

  void assertNothingToInstall() throws Exception {
    // Neither update.apk nor any part file may remain, and install must start nothing.
    assertArrayEquals(new String[0], a.getCacheDir().list((d, n) -> n.startsWith("update")));
    call("updInstall");
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  String url(String query) { return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk" + query; }

  @Test public void updateDownloadsAndInstalls() throws Exception {
    call("updStart", url(""), "0");
    assertTrue(await("ready").contains("\"done\":300000,\"total\":300000,\"canInstall\":"));
    call("updInstall");
    // launchFlags 0x1 is FLAG_GRANT_READ_URI_PERMISSION.
    assertEquals("content://ir.melvivel.app.fileprovider/cache/update.apk#Intent;"
        + "type=application/vnd.android.package-archive;launchFlags=0x1;end", shadowOf(a).getNextStartedActivity().toUri(0));
  }

  @Test public void failedOrCancelledUpdateLeavesNothingToInstall() throws Exception {
    // `/missing.apk` has no handler, so the server answers with an error and the download fails.
    call("updStart", url("").replace("app", "missing"), "0");
    await("failed");
    assertNothingToInstall();
    call("updStart", url("?slow"), "0");
    // `"done":3` matches the first 1% report. Reads add at most 65536 bytes, so done is between
    // 300000 and 365535 at that point.
    await("downloading\",\"done\":3"); // progress
    call("updCancel");
    await("cancelled");
    assertNothingToInstall();
    call("updStart", url("?slow"), "500"); // abandoned after 500 ms
    await("downloading\",\"done\":3");
    // Advances the looper clock so the 500 ms cancel timer fires.
    shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(web.getLastEvaluatedJavascript().contains("cancelled"));
    assertNothingToInstall();
  }

  @Test public void installPermissionFollowsTheSystem() throws Exception {
    for (boolean can : new boolean[] {false, true}) {
      shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(can);
      assertEquals(can, call("updCanSelf"));
    }
    call("updPerm");
    assertEquals("package:ir.melvivel.app#Intent;action=android.settings.MANAGE_UNKNOWN_APP_SOURCES;end",
        shadowOf(a).getNextStartedActivity().toUri(0));
  }
}
