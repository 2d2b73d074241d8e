/*
 * Downloads an update APK on a background thread and reports its progress to a page in a WebView,
 * which can then hand the finished file to the system installer. startWeb writes to a fresh
 * `.part` file in the cache dir and records it in `job`. On success that file is renamed to
 * `update.apk`. Every state change goes through set, which drops updates from any part file that
 * is no longer `job`, so a stopped or replaced download can never overwrite newer state. report
 * pushes the state as JSON to `window.__tikaaUpd` on the main thread.
 */
package ir.melvivel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

// دانلود و نصب آپدیت برای وب
public class UpdateChecker {
  private final Activity activity;
  private final File apk;
  private final Handler main = new Handler(Looper.getMainLooper());
  private WebView webView;
  /**
   * Volatile because the download thread reads it in its loop condition without holding the lock.
   */
  private volatile File job; // فایل نیمه‌کارهٔ دانلود جاری
  private String state = "idle"; // idle, downloading, ready, failed, cancelled
  /**
   * A total of -1 means the length is unknown.
   */
  private long done, total = -1;

  public UpdateChecker(Activity a) {
    activity = a;
    apk = new File(a.getCacheDir(), "update.apk");
  }

  public void setWebView(WebView wv) { webView = wv; }

  public void claimWeb() { report(); }

  public void onResume() { report(); }

  public boolean canSelfUpdate() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
  }

  // cancel: میلی‌ثانیه تا رها کردن دانلود (۰ = بی‌حد)
  public synchronized void startWeb(String url, long cancel) {
    // Deletes the previous part file and clears `job`, so an older thread's loop exits and its
    // later set calls are ignored.
    stop();
    // The nanoTime suffix gives each job its own file, so an old thread that is still running
    // never writes to the new one.
    File part = job = new File(apk.getPath() + "." + System.nanoTime() + ".part");
    set(part, "downloading", 0, -1);
    new Thread(() -> download(url, part)).start();
    if (cancel > 0) main.postDelayed(() -> {
      // This cancels only the download the timer was started for. If startWeb ran again, `job`
      // differs and nothing happens. If this job already finished, the state is no longer
      // downloading, so cancelWeb only re-reports.
      synchronized (this) { if (job == part) cancelWeb(); }
    }, cancel);
  }

  public synchronized void cancelWeb() {
    if (!"downloading".equals(state)) { report(); return; }
    stop();
    set(null, "cancelled", done, total);
  }

  public void openInstallSettings() {
    activity.startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))
        : new Intent(Settings.ACTION_SECURITY_SETTINGS));
  }

  public void installWeb() {
    synchronized (this) { if (!"ready".equals(state) || !apk.exists()) { report(); return; } }
    Uri u = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
    activity.startActivity(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(u, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  private void stop() {
    if (job != null) job.delete();
    job = null;
  }

  private synchronized void set(File part, String s, long n, long size) {
    // Stale-job guard: updates from a replaced or cancelled download stop here.
    if (part != job) return;
    state = s; done = n; total = size;
    report();
  }

  private synchronized void report() {
    WebView wv = webView;
    if (wv == null) return;
    // The `&&` guard skips the call if the page has not defined the hook. Example output:
    // {"state":"downloading","done":65536,"total":300000,"canInstall":true}.
    String js = "window.__tikaaUpd&&window.__tikaaUpd({\"state\":\"" + state + "\",\"done\":" + done
        + ",\"total\":" + total + ",\"canInstall\":" + canSelfUpdate() + "})";
    // evaluateJavascript must run on the main thread, but report is also reached from the download
    // thread.
    main.post(() -> wv.evaluateJavascript(js, null));
  }

  private void download(String url, File part) {
    long total = -1, done = 0, step = -1;
    try {
      var conn = new URL(url).openConnection();
      total = conn.getContentLengthLong();
      try (var in = conn.getInputStream(); var out = new FileOutputStream(part)) {
        byte[] buf = new byte[65536];
        // `job` is rechecked before every read, so cancelling or restarting stops the loop at the
        // next chunk.
        for (int r; job == part && (r = in.read(buf)) > 0; ) {
          out.write(buf, 0, r);
          done += r;
          // Progress is whole percent when the length is known, otherwise whole MiB, and it is
          // reported only when that number changes. For example, 65536 of 300000 bytes gives 21.
          long now = total > 0 ? done * 100 / total : done >> 20;
          if (now != step) { step = now; set(part, "downloading", done, total); }
        }
      }
      // Locked so a cancel cannot fall between the rename and the ready report. If the job was
      // dropped, neither the rename nor the report happens.
      synchronized (this) {
        if (job == part && !part.renameTo(apk)) throw new IOException("rename");
        set(part, "ready", done, total);
      }
    } catch (Exception e) {
      set(part, "failed", done, total);
    }
    // After a successful rename this part file no longer exists. Otherwise it removes the partial
    // data.
    part.delete();
  }
}
