/*
 * Starts the app as the launcher would, while UpdateServer serves target/updates, and checks two
 * things: the page each variant loads and the update offer from its first check. In the stage
 * variant, the test stores fresh credentials in stage-auth and the server demands those same
 * credentials, so the offer appears only if the app sends them. The release variant gets a server
 * with no credentials.
 */
package ru.jalnetro.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.jalnetro.crm.stubs.UpdateServer;

/**
 * Runs for both variants, and is the app's start (README): the launcher starts MainActivity while the
 * update server serves the newer build in target/updates, to the stage build only with its credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartsMainActivityShowingThePortalAndTheUpdateOffer() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    boolean stage = context.getPackageName().equals("ru.jalnetro.crm.stage");
    // nanoTime makes the credentials differ on each run, so a stage-auth value left over from an
    // earlier run cannot satisfy the server.
    String credentials = stage ? "stage:" + System.nanoTime() : null;
    if (stage)
      TestHost.writeStageAuth(context, credentials);
    HttpsServer server = UpdateServer.start(Paths.get("target/updates"), credentials);
    try {
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      String page = shadowOf(TestHost.webView(activity)).getLastLoadedUrl();
      System.out.println(context.getPackageName() + " shows " + page);
      assertEquals(stage ? "https://test.portal.example" : "https://portal.example", page);

      // Runs the main looper until the update check on the worker thread has posted its dialog.
      TestHost.await(activity);
      AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println(shadowOf(offer).getTitle() + ": " + shadowOf(offer).getMessage());
      assertEquals("Доступно обновление приложения", shadowOf(offer).getTitle().toString());
    } finally {
      server.stop(0);
    }
  }
}
