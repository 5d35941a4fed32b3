/*
 * Checks how the stage variant's web view client answers HTTP auth challenges. It answers only the
 * stage host, using the user and password read from the private stage-auth file, and cancels every
 * other challenge.
 */
package ru.jalnetro.crm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs against the stage variant: package ru.jalnetro.crm.stage, debuggable (StartTest covers its update check). */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void answersOnlyTheStageHostsChallengeWithStoredCredentials() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebViewClient client = shadowOf(TestHost.webView(activity)).getWebViewClient();
    // No stage-auth file has been written yet in this test, so even the stage host's challenge is
    // cancelled.
    assertEquals("cancel", challenge(client, "test.portal.example")); // no stage-auth file
    TestHost.writeStageAuth(context, "a:b:c");
    // The stored value splits at its first colon, so "a:b:c" gives user "a" and password "b:c".
    assertEquals("a / b:c", challenge(client, "test.portal.example"));
    // Stored credentials go only to the stage host, so a challenge from another host is cancelled.
    assertEquals("cancel", challenge(client, "portal.example"));
    TestHost.writeStageAuth(context, "abc");
    // A value with no colon yields no credentials, so the challenge is cancelled.
    assertEquals("cancel", challenge(client, "test.portal.example"));
  }

  private static String challenge(WebViewClient client, String host) {
    // A one-element array lets the anonymous handler record its result. It stays null if the
    // client neither proceeds nor cancels.
    String[] answer = {null};
    client.onReceivedHttpAuthRequest(null, new HttpAuthHandler() {
      @Override
      public void proceed(String user, String password) {
        answer[0] = user + " / " + password;
      }

      @Override
      public void cancel() {
        answer[0] = "cancel";
      }
    }, host, "portal");
    return answer[0];
  }
}
