package ir.melvivel.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final long EXIT_WINDOW_MS = 2000; // دوبار زدن سریع = خروج
  private long lastBackAt = 0;
  private UpdateChecker updater;

  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    // همهٔ درخواست‌های Service Worker را از سرور محلی Capacitor رد می‌کنیم.
    try {
      android.webkit.ServiceWorkerController.getInstance().setServiceWorkerClient(
          new android.webkit.ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) {
              return bridge.getLocalServer().shouldInterceptRequest(r);
            }
          });
    } catch (Throwable t) { /* ignore */ }

    // رابط بومی در دسترس وب با نام TikaaNative
    try {
      WebView wv = (bridge != null) ? bridge.getWebView() : null;
      if (wv != null) wv.addJavascriptInterface(new NativeBridge(), "TikaaNative");
    } catch (Throwable t) { /* ignore */ }

    // بررسی‌کنندهٔ آپدیت و اتصال آن به WebView
    updater = new UpdateChecker(this);
    try { updater.setWebView(bridge.getWebView()); } catch (Throwable t) {}

    // باز کردن لینکی که برنامه با آن اجرا شده است
    openLink(getIntent(), true);

    // === دکمهٔ بازگشت ===
    // تصمیم با وب است: h = هیچ کاری، r = خروج از برنامه، در غیر این صورت بازگشت در WebView
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        WebView wv = (bridge != null) ? bridge.getWebView() : null;
        if (wv == null) { exitOrWarn(); return; }
        wv.evaluateJavascript(
            "(function(){try{return window.__tikaaBack?window.__tikaaBack():(location.pathname==='/'?'r':'b')}catch(e){return 'b'}})()",
            result -> {
              String r = (result == null) ? "" : result.replace("\"", "");
              if ("h".equals(r)) return;                 // هیچ کاری
              if ("r".equals(r)) { exitOrWarn(); return; } // خروج از برنامه
              if (wv.canGoBack()) wv.goBack();           // بازگشت عادی
              else wv.evaluateJavascript("location.replace('/')", null); // به صفحهٔ شروع
            });
      }
    });
  }

  @Override public void onResume() {
    super.onResume();
    try { if (updater != null) updater.onResume(); } catch (Throwable t) {}
  }

  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    setIntent(i);
    openLink(i, false);
  }

  // لینک‌های https دامنه‌های برنامه را در WebView باز می‌کند.
  private void openLink(Intent i, boolean coldStart) {
    try {
      Uri u = (i != null) ? i.getData() : null;
      if (u == null) return;
      if (!"https".equals(u.getScheme())) return;
      String host = (u.getHost() == null) ? "" : u.getHost();
      boolean ours = host.equals("app-site.example") || host.endsWith(".app-site.example")
        || host.equals("app-mirror.example") || host.endsWith(".app-mirror.example");
      if (!ours) return;
      WebView wv = (bridge != null) ? bridge.getWebView() : null;
      if (wv == null) return;
      String target = u.toString();
      if (coldStart) {
        // اجرای اول: بارگذاری مستقیم آدرس
        wv.post(() -> wv.loadUrl(target));
      } else {
        // در حال اجرا: ابتدا __tvOpen وب، وگرنه location.assign
        String js = "(function(){try{if(window.__tvOpen&&window.__tvOpen("
          + JSONObject.quote(target) + "))return 1}catch(e){}"
          + "location.assign("+JSONObject.quote(target)+");return 0})()";
        wv.evaluateJavascript(js, null);
      }
    } catch (Throwable t) { /* ignore */ }
  }

  // خروج از اپ با دوبار زدن دکمهٔ بازگشت
  private void exitOrWarn() {
    long now = System.currentTimeMillis();
    if (now - lastBackAt < EXIT_WINDOW_MS) {
      lastBackAt = 0;
      moveTaskToBack(true); // فرستادن به پس‌زمینه (نه kill)
    } else {
      lastBackAt = now;
      Toast.makeText(this, "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u06a9\u0645\u0647\u0654 \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
    }
  }

  // رابط بومی در دسترس وب
  private class NativeBridge {
    @JavascriptInterface public void setKeepAwake(boolean on) {
      runOnUiThread(() -> {
        if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      });
    }
    // — فرمان‌های آپدیت که به UpdateChecker سپرده می‌شوند
    @JavascriptInterface public void updClaim() { if (updater != null) updater.claimWeb(); }
    @JavascriptInterface public boolean updCanSelf() { return updater != null && updater.canSelfUpdate(); }
    @JavascriptInterface public void updStart(String url, String cancelJson) {
      try { if (updater != null) updater.startWeb(url, Long.parseLong(cancelJson)); } catch (Throwable ignore) {}
    }
    @JavascriptInterface public void updCancel() { if (updater != null) updater.cancelWeb(); }
    @JavascriptInterface public void updPerm() { if (updater != null) updater.openInstallSettings(); }
    @JavascriptInterface public void updInstall() { if (updater != null) updater.installWeb(); }
    @JavascriptInterface public void exitApp() {
      runOnUiThread(() -> finishAffinity());
    }

    // نسخه، کد نسخه، منبع نصب و وجود پیکربندی Firebase به صورت JSON
    @JavascriptInterface public String appInfo() {
      try {
        android.content.pm.PackageManager pm = getPackageManager();
        android.content.pm.PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        long code = pi.versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) code = pi.getLongVersionCode();
        // بستهٔ نصب‌کننده
        String src = null;
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            src = pm.getInstallSourceInfo(getPackageName()).getInstallingPackageName();
          else src = pm.getInstallerPackageName(getPackageName());
        } catch (Throwable ig) {}
        String store;
        if (src == null || src.isEmpty()
            || src.equals("com.google.android.packageinstaller")
            || src.equals("com.android.packageinstaller") || src.equals(getPackageName()))
          store = "direct";
        else if (src.startsWith("com.farsitel.bazaar")) store = "bazaar";
        else if (src.startsWith("ir.mservices.market")) store = "myket";
        else if (src.equals("com.android.vending")) store = "play";
        else store = "other";
        JSONObject o = new JSONObject();
        o.put("version", pi.versionName == null ? "" : pi.versionName);
        o.put("code", code);
        o.put("source", store);
        // وجود پیکربندی Firebase
        o.put("push", getResources().getIdentifier(
            "google_app_id", "string", getPackageName()) != 0);
        return o.toString();
      } catch (Throwable t) { return "{}"; }
    }
  }
}
