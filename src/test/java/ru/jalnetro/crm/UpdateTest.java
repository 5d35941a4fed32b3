/*
 * Checks MainActivity's update flow against UpdateServer serving a temporary folder. Each test
 * writes latest.json, and sometimes 2.apk, into that folder and launches the activity. TestHost
 * then runs the main looper until the worker's check or download finishes, and the outcome is read
 * from Robolectric's dialogs, toasts and started intents. The tests cover a check on resume and
 * every three minutes until pause, which manifests get offered, no repeat offer after a decline,
 * installing through the FileProvider, the unknown-sources permission round trip, and cleanup
 * after a failed download.
 */
package ru.jalnetro.crm;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.jalnetro.crm.stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /** Well-formed, and the checksum of no APK. */
  private static final String SHA = "0123456789abcdef".repeat(4);

  /**
   * The folder's root is what the server exposes under /android-updates/, so files written here
   * are what the app fetches.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
  private HttpsServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    // With null credentials, the server answers every request without checking Basic auth.
    server = UpdateServer.start(folder.getRoot().toPath(), null);
    // The installed app is signed by the key that signs target/updates/2.apk.
    packages.getInternalMutablePackageInfo("ru.jalnetro.crm").signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get("target/release.cer")))};
    // Install permission is on by default, so Install goes straight to the install intent; the
    // permission test turns it off.
    packages.setCanRequestPackageInstalls(true);
    // FileProvider keeps its roots in a static cache, and each test has a new cache folder.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void serve(String latest) throws Exception {
    Files.writeString(folder.getRoot().toPath().resolve("latest.json"), latest);
  }

  private static String manifest(int versionCode, String versionName, String sha256) {
    // For example, manifest(2, "2.0", SHA) gives a JSON object with versionCode 2, versionName
    // "2.0" and SHA as sha256.
    return String.format("{\"versionCode\": %d, \"versionName\": \"%s\", \"sha256\": \"%s\"}", versionCode, versionName, sha256);
  }

  private String serveApk(String from) throws Exception {
    // REPLACE_EXISTING lets repeated calls in a loop swap in a different build.
    Path apk = Files.copy(Paths.get("target", from, "2.apk"), folder.getRoot().toPath().resolve("2.apk"), StandardCopyOption.REPLACE_EXISTING);
    // The signum 1 keeps the number positive, and %064x pads it with leading zeros to 64 lowercase
    // hex digits. This matters because the manifest with uppercase hex is rejected.
    return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))));
  }

  private void launch() throws Exception {
    // setup() runs create, start and resume, and resume starts the first check.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    TestHost.await(activity);
  }

  private static AlertDialog offer(String versionName) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Доступно обновление приложения", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Версия " + versionName + ". "));
    return dialog;
  }

  /**
   * The click's work may go to the worker thread, so the test waits until it has posted its
   * result.
   */
  private void press(AlertDialog dialog, int button) throws Exception {
    dialog.getButton(button).performClick();
    TestHost.await(activity);
  }

  @Test
  public void checksOnResumeAndEveryThreeMinutesUntilPaused() throws Exception {
    serve(manifest(2, "2.0", SHA));
    launch();
    offer("2.0");
    serve(manifest(3, "3.0", SHA));
    // Advances the clock three minutes so the repeating check reads the new manifest.
    TestHost.nextPoll(activity);
    offer("3.0");
    controller.pause();
    // After pause, a further three minutes starts no check, so busy stays false.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    assertFalse(TestHost.busy(activity));
  }

  @Test
  public void offersOnlyANewerWellFormedBuildAndOnlyOnce() throws Exception {
    launch();
    // Each manifest here must bring no dialog: a versionCode not above 1, the versionName "2", an
    // uppercase checksum, and a manifest padded by a 4096-character notes field.
    String[] rejected = {
      manifest(1, "1.1", SHA), // not above the installed versionCode 1
      manifest(2, "2", SHA),
      manifest(2, "2.0", SHA.toUpperCase()),
      manifest(2, "2.0", SHA).replace("{", "{\"notes\": \"" + "x".repeat(4096) + "\", "),
    };
    for (String latest : rejected) {
      serve(latest);
      TestHost.nextPoll(activity);
      // The manifest text is passed as the failure message, so a failure names the manifest that
      // was offered.
      assertNull(latest, ShadowAlertDialog.getLatestAlertDialog());
    }
    serve(manifest(2, "2.0", SHA));
    TestHost.nextPoll(activity);
    AlertDialog offered = offer("2.0");
    // Declines the offer; the next poll serves the same manifest.
    press(offered, BUTTON_NEGATIVE);
    TestHost.nextPoll(activity);
    // The latest dialog is still the declined one, so the same update was not offered again.
    assertSame(offered, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void installsAVerifiedUpdateThroughTheFileProvider() throws Exception {
    // The manifest carries the real checksum of the served APK, so verification passes.
    serve(manifest(2, "2.0", serveApk("updates")));
    launch();
    press(offer("2.0"), BUTTON_POSITIVE);

    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The authority and path map to cache/updates/jalnetro.apk, the same file the failure test
    // expects to be removed.
    assertEquals(Uri.parse("content://ru.jalnetro.crm.updates/updates/jalnetro.apk"), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the content resolver shows the provider serves exactly the downloaded bytes.
    try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(Files.readAllBytes(Paths.get("target/updates/2.apk")), input.readAllBytes());
    }
  }

  @Test
  public void asksForInstallPermissionThenGoesOnOrDropsTheUpdate() throws Exception {
    packages.setCanRequestPackageInstalls(false);
    serve(manifest(2, "2.0", serveApk("updates")));
    launch();
    press(offer("2.0"), BUTTON_POSITIVE);
    // Without permission, Install opens the unknown-sources settings for this package, started for
    // a result.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:ru.jalnetro.crm"), settings.getData());
    packages.setCanRequestPackageInstalls(true);
    // Permission is granted before the result comes back, so the activity carries on to the
    // install intent.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    TestHost.await(activity);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

    // Back without permission: the update is dropped, and polling goes on without offering it again.
    serve(manifest(3, "3.0", SHA));
    TestHost.nextPoll(activity);
    AlertDialog offered = offer("3.0");
    packages.setCanRequestPackageInstalls(false);
    press(offered, BUTTON_POSITIVE);
    // Returning with RESULT_CANCELED while permission is still off drops the update.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertFalse(TestHost.busy(activity));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    // Three minutes later the next poll has started, so polling goes on after the drop.
    assertTrue(TestHost.busy(activity));
    TestHost.await(activity);
    // That poll ends with no new dialog for the dropped 3.0.
    assertSame(offered, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void failedUpdateLeavesNoFileAndIsOfferedAgain() throws Exception {
    // A checksum that does not match, an APK signed by another key, no APK at all (404)
    for (int i = 0; i < 3; i++) {
      // Removes the previous APK so the third pass really gets a 404.
      Files.deleteIfExists(folder.getRoot().toPath().resolve("2.apk"));
      String sha256 = SHA;
      if (i == 0)
        serveApk("updates");
      if (i == 1)
        sha256 = serveApk("other");
      serve(manifest(2, "2.0", sha256));
      // Only the first pass launches; later passes rely on the next poll offering 2.0 again.
      if (i == 0)
        launch();
      else
        TestHost.nextPoll(activity);
      press(offer("2.0"), BUTTON_POSITIVE);
      // Exactly one toast is added per failed attempt.
      assertEquals(i + 1, ShadowToast.shownToastCount());
      assertEquals("Обновление не удалось. Попробуйте снова позже.", ShadowToast.getTextOfLatestToast());
      assertFalse(new File(activity.getCacheDir(), "updates/jalnetro.apk").exists());
    }
    TestHost.nextPoll(activity);
    // Three failures in a row still leave 2.0 on offer at the following poll.
    offer("2.0");
  }
}
