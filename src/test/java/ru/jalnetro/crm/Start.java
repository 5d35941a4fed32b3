package ru.jalnetro.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.jalnetro.crm.stubs.UpdateServer;

/**
 * The app's start on this machine (README): MainActivity under Robolectric, with the update server
 * stand-in serving the newer build that scripts/build.sh made. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String credentials = null;
    if (context.getPackageName().endsWith(".stage")) {
      credentials = "stage:" + Long.toHexString(System.nanoTime());
      try (FileOutputStream output = context.openFileOutput("stage-auth", Context.MODE_PRIVATE)) {
        output.write(credentials.getBytes(StandardCharsets.UTF_8));
      }
    }
    HttpsServer server = UpdateServer.start(Paths.get("target/updates"), credentials);
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      System.out.println(context.getPackageName() + " shows " + shadowOf(TestHost.webView(activity)).getLastLoadedUrl());
      TestHost.await(activity);
      AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println(offer == null ? "No update offered" : shadowOf(offer).getTitle() + ": " + shadowOf(offer).getMessage());
    } finally {
      server.stop(0);
    }
  }
}
