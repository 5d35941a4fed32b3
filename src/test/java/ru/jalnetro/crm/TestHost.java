package ru.jalnetro.crm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity on Robolectric's paused main looper while its worker thread runs for real. */
final class TestHost {
  private TestHost() {}

  static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static void writeStageAuth(Context context, String value) throws Exception {
    try (FileOutputStream output = context.openFileOutput("stage-auth", Context.MODE_PRIVATE)) {
      output.write(value.getBytes("UTF-8"));
    }
  }

  static boolean busy(MainActivity activity) {
    return ReflectionHelpers.getField(activity, "busy");
  }

  /** Runs the main looper until the check or download in flight has posted its result. */
  static void await(MainActivity activity) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < 2000 && busy(activity); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Lets the next three-minute poll run to its end. */
  static void nextPoll(MainActivity activity) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    await(activity);
  }
}
