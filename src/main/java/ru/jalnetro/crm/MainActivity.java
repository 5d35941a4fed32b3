/*
 * Hosts the Capacitor web view and, while the activity is visible, polls an HTTPS endpoint every
 * three minutes for an update manifest, offers a newer build in a dialog, downloads and verifies
 * the APK, then hands it to the system installer. Polling is driven by the main-thread handler,
 * network and file work runs on one worker thread, and results are posted back, so busy,
 * offeredVersion and pendingUpdate are only changed on the main thread. Debuggable stage builds
 * switch host and send HTTP Basic credentials from a private file, both in the web view and on
 * update requests.
 */
package ru.jalnetro.crm;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  /**
   * Request code matched in onActivityResult when the user returns from the unknown-sources
   * settings screen.
   */
  private static final int INSTALL_SETTINGS = 101;
  /**
   * 3 × 60 × 1000 = 180000 ms between polls.
   */
  private static final long CHECK_INTERVAL = 3L * 60L * 1000L;
  private static final String PROD_HOST = "portal.example";
  private static final String STAGE_HOST = "test.portal.example";
  /**
   * One thread, so manifest fetches and downloads run one at a time in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable check = this::checkUpdate;
  /**
   * Set in onResume and cleared in onPause; checkUpdate stops rescheduling itself and drops late
   * results when it is false.
   */
  private boolean foreground;
  /**
   * True while a check or download is in flight; always cleared in a callback posted back to the
   * main thread.
   */
  private boolean busy;
  private int installedVersion;
  /**
   * versionCode last shown in the dialog, so the same build is not offered on every poll;
   * updateFailed resets it to 0 to allow a retry.
   */
  private int offeredVersion;
  /**
   * Manifest parked while the user is in settings granting install permission; while non-null,
   * polls are skipped.
   */
  private JSONObject pendingUpdate;

  /**
   * Needs both the stage package name and a debuggable build; a release build with that package
   * name still uses production.
   */
  private boolean isStage() {
    return getPackageName().equals("ru.jalnetro.crm.stage") && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  // Stage credentials are stored as "user:password" in the app's private files
  private String stageAuth() throws IOException {
    // Only the first line is read, so it returns null for an empty file; a missing file throws.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("stage-auth"), "UTF-8"))) {
      return reader.readLine();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (isStage()) {
      getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
          // Credentials go only to the stage host; other hosts, a missing file or a value without
          // a colon cancel the challenge. The split limit of 2 keeps colons in the password:
          // "a:b:c" gives user "a", password "b:c".
          if (STAGE_HOST.equals(host)) {
            try {
              String auth = stageAuth();
              if (auth != null && auth.contains(":")) {
                String[] parts = auth.split(":", 2);
                handler.proceed(parts[0], parts[1]);
                return;
              }
            } catch (IOException ignored) {
            }
          }
          handler.cancel();
        }
      });
      // Remote web-view debugging is turned on only in stage mode.
      WebView.setWebContentsDebuggingEnabled(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    foreground = true;
    // The first check runs right after resume; checkUpdate then schedules the next one itself.
    handler.post(check);
  }

  @Override
  public void onPause() {
    foreground = false;
    // Stops future polls; a check already on the worker still posts its result, which is discarded
    // because foreground is false.
    handler.removeCallbacks(check);
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Interrupts any running download; posted callbacks check isDestroyed before touching the
    // dialog.
    worker.shutdownNow();
    super.onDestroy();
  }

  private HttpsURLConnection openUpdateFile(String name) throws IOException {
    String host = isStage() ? STAGE_HOST : PROD_HOST;
    HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + host + "/android-updates/" + name).openConnection();
    // Redirects are not followed, so only the fixed host can answer.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    connection.setUseCaches(false);
    if (isStage()) {
      String auth = stageAuth();
      if (auth != null)
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
    }
    return connection;
  }

  private void checkUpdate() {
    if (!foreground)
      return;

    // Rescheduled before the busy check so polling keeps going even when this round is skipped.
    handler.postDelayed(check, CHECK_INTERVAL);
    if (busy || pendingUpdate != null)
      return;

    busy = true;
    worker.execute(() -> {
      JSONObject update = null;
      try {
        installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        HttpsURLConnection connection = openUpdateFile("latest.json");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
          char[] buffer = new char[1024];
          StringBuilder response = new StringBuilder();
          int read;
          while ((read = reader.read(buffer)) != -1) {
            response.append(buffer, 0, read);
            // Checked after each append, so at most about 4096 + 1024 chars are read before giving
            // up.
            if (response.length() > 4096)
              throw new IOException("Update manifest too large");
          }
          update = new JSONObject(response.toString());
        } finally {
          connection.disconnect();
        }
      } catch (Exception e) {
        // Any network, parse or size failure only logs and leaves update null, so nothing is
        // shown.
        Log.d("AppUpdate", "Update check unavailable", e);
      }
      JSONObject available = update;
      handler.post(() -> {
        busy = false;
        // Accepts only a newer versionCode not already offered (a missing one reads as 0), a
        // versionName of two to four numeric parts such as "1.2.3", and a 64-char lowercase hex
        // sha256 in the same form download computes.
        if (!foreground || isFinishing() || available == null || available.optInt("versionCode") <= installedVersion
            || available.optInt("versionCode") == offeredVersion || !available.optString("versionName").matches("[0-9]+(\\.[0-9]+){1,3}")
            || !available.optString("sha256").matches("[0-9a-f]{64}"))
          return;
        // Recorded before showing, so pressing "Later" also suppresses repeats until updateFailed.
        offeredVersion = available.optInt("versionCode");
        new AlertDialog.Builder(this)
          .setTitle("Доступно обновление приложения")
          .setMessage("Версия " + available.optString("versionName") + ". Скачивание начнётся в приложении, затем Android предложит установить обновление.")
          .setNegativeButton("Позже", null)
          .setPositiveButton("Обновить", (dialog, which) -> startUpdate(available))
          .show();
      });
    });
  }

  private void startUpdate(JSONObject update) {
    // A poll or download in flight blocks a new start; the tap is ignored.
    if (busy)
      return;
    // From API 26 the app needs per-app install permission; without it the update waits in
    // pendingUpdate and polling pauses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      pendingUpdate = update;
      startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), INSTALL_SETTINGS);
      return;
    }
    busy = true;
    AlertDialog progress = new AlertDialog.Builder(this)
      .setMessage("Скачиваем обновление…")
      .setCancelable(false)
      .show();
    worker.execute(() -> {
      File apk = null;
      try {
        apk = download(update);
        File file = apk;
        // busy is cleared even if the activity is gone, so a new instance state is not left
        // locked.
        handler.post(() -> {
          busy = false;
          if (isDestroyed())
            return;
          progress.dismiss();
          try {
            // getUriForFile throws IllegalArgumentException when no configured path covers the
            // file, which is caught below as a RuntimeException.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", file);
            startActivity(new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, "application/vnd.android.package-archive")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
          } catch (RuntimeException e) {
            updateFailed(e);
          }
        });
      } catch (Exception e) {
        if (apk != null)
          //noinspection ResultOfMethodCallIgnored
          apk.delete();
        handler.post(() -> {
          busy = false;
          if (isDestroyed())
            return;
          progress.dismiss();
          updateFailed(e);
        });
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // pendingUpdate is consumed once; if permission is still missing the update is dropped, and
    // since offeredVersion still holds it, polling will not offer that build again.
    if (requestCode == INSTALL_SETTINGS && pendingUpdate != null) {
      JSONObject update = pendingUpdate;
      pendingUpdate = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls())
        startUpdate(update);
    }
  }

  private File download(JSONObject update) throws Exception {
    // Picks the file by versionCode, e.g. 42 fetches /android-updates/42.apk; a missing key
    // throws.
    int versionCode = update.getInt("versionCode");
    File directory = new File(getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Cannot create update directory");
    // Fixed name, so each download overwrites the previous file.
    File apk = new File(directory, "jalnetro.apk");
    HttpsURLConnection connection = openUpdateFile(versionCode + ".apk");
    try {
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
        throw new IOException("APK unavailable");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(apk)) {
        byte[] buffer = new byte[32768];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // Cap of 100 MiB (104857600 bytes), enforced while streaming.
          if (total > 100L * 1024L * 1024L)
            throw new IOException("APK too large");
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
        }
      }
      StringBuilder checksum = new StringBuilder();
      for (byte value : digest.digest())
        checksum.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      if (!checksum.toString().equals(update.getString("sha256")))
        throw new IOException("APK checksum mismatch");

      // The downloaded package must be a newer build of this app signed with the same key
      PackageManager packages = getPackageManager();
      @SuppressWarnings("deprecation")
      PackageInfo current = packages.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      @SuppressWarnings("deprecation")
      PackageInfo downloaded = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      // Rejects an unparseable archive, another package, a versionCode differing from the manifest
      // or not above the installed one, and any signer set not equal to the current one.
      if (downloaded == null || !current.packageName.equals(downloaded.packageName) || downloaded.versionCode != versionCode
          || downloaded.versionCode <= current.versionCode || current.signatures == null || !Arrays.equals(current.signatures, downloaded.signatures))
        throw new IOException("APK identity mismatch");
    } catch (Exception e) {
      //noinspection ResultOfMethodCallIgnored
      apk.delete();
      // The partial or rejected file is removed before rethrowing, so startUpdate reports the
      // failure.
      throw e;
    } finally {
      connection.disconnect();
    }
    return apk;
  }

  private void updateFailed(Exception cause) {
    Log.w("AppUpdate", "Could not install update", cause);
    // Clearing it lets the next poll offer the same version again.
    offeredVersion = 0;
    Toast.makeText(this, "Обновление не удалось. Попробуйте снова позже.", Toast.LENGTH_LONG).show();
  }
}
