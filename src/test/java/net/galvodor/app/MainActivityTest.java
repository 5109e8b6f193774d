/*
 * Robolectric tests that start MainActivity and check its bridge setup, the AppLock plugin as the
 * page calls it, the cover laid over the WebView while the lock is on, re-locking after a stop,
 * and back handling. Each test first sets the shared state the activity reads as it starts:
 * whether the device can authenticate, and the plugin's stored enabled flag. Biometric prompts are
 * driven through the shadow prompt, and the main looper is idled by hand so posted work runs
 * before the checks.
 */
package net.galvodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Application context shared with the activity, so preferences and system services set through
   * it are the ones MainActivity sees.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Gives each bridge call its own callback id (cb1, cb2, ...), so an answer left from an earlier
   * call in the same test is never taken for the current one.
   */
  private int callbackId;

  @Before
  public void installWebView() {
    // Registers a current WebView package with the shadow before each test, so the activity starts
    // against a reported WebView.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  private void screenLock(boolean setUp) {
    // True makes the device report that it can authenticate, standing for a screen lock or
    // biometric being set up; it must be set before the activity is built or the plugin is called.
    ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
    biometrics.setCanAuthenticate(setUp);
  }

  private void lockEnabled(boolean on) {
    // Writes the flag straight into the plugin's preferences, as an earlier set call would; commit
    // writes before returning, so an activity built next reads it.
    context.getSharedPreferences(AppLockPlugin.PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(AppLockPlugin.KEY_ENABLED, on).commit();
  }

  private static void idle() {
    // Runs work posted to the main looper, such as prompt results and cover removal, which
    // otherwise waits until the test idles.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The cover MainActivity lays over the WebView, or null. */
  private static View cover(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The last child of the content frame counts as the cover only when it does not hold the
    // WebView; with no cover, that last child is the bridge's own view and null is returned.
    View last = content.getChildAt(content.getChildCount() - 1);
    return last.findViewById(com.getcapacitor.android.R.id.webview) == null ? last : null;
  }

  /** Calls the plugin as the page does and returns the script the bridge answers with. */
  private String callAppLock(MainActivity activity, String method, String options)
      throws InterruptedException {
    // Posts a message through the androidBridge JavaScript interface in the same shape the page
    // sends.
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    String id = "cb" + (++callbackId);
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
        "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"AppLock\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Polls up to 500 times with a 10 ms sleep, about five seconds, idling each round, because the
    // answer may be evaluated after the message is handled rather than during it.
    for (int i = 0; i < 500; i++) {
      idle();
      String js = webView.getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + method);
  }

  @Test
  public void startsTheBridgeWithAppLockOnTheWindowColour() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertNotNull(activity.getBridge().getPlugin("AppLock"));
    // Expects the WebView background to be the window colour and, with the lock off, no cover.
    assertEquals(activity.getColor(R.color.cb_window),
        shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
    assertNull(cover(activity));
  }

  // AppLock plugin, called through the bridge as the page calls it.

  @Test
  public void setTurnsTheLockOnAndStatusReportsIt() throws Exception {
    screenLock(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    String set = callAppLock(activity, "set", "{\"enabled\":true}");
    assertTrue(set, set.contains("\"success\":true") && set.contains("\"enabled\":true"));
    assertTrue(AppLockPlugin.enabled(context));
    String status = callAppLock(activity, "status", "{}");
    assertTrue(status, status.contains("\"available\":true") && status.contains("\"enabled\":true"));
  }

  @Test
  public void withoutAScreenLockSetIsRejectedButCanAlwaysTurnTheLockOff() throws Exception {
    screenLock(false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    String set = callAppLock(activity, "set", "{\"enabled\":true}");
    // Without a screen lock, enabling is refused with this message and the stored flag stays
    // false.
    assertTrue(set, set.contains("\"success\":false")
        && set.contains("No screen lock or biometric is set up on this device."));
    assertFalse(AppLockPlugin.enabled(context));

    // Forces the flag on, then sends set with no enabled key; it is expected to succeed and report
    // false, so a missing key means off and turning off needs no screen lock.
    lockEnabled(true);
    String off = callAppLock(activity, "set", "{}");
    assertTrue(off, off.contains("\"success\":true") && off.contains("\"enabled\":false"));
    String status = callAppLock(activity, "status", "{}");
    assertTrue(status, status.contains("\"available\":false") && status.contains("\"enabled\":false"));
  }

  // The lock on start.

  @Test
  public void withTheLockOnTheCoverStaysUntilThePromptSucceeds() {
    screenLock(true);
    lockEnabled(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    View cover = cover(activity);
    assertNotNull(cover);
    // The cover is expected to show the splash drawable, with a prompt already open at start.
    assertEquals(R.drawable.splash, shadowOf(cover.getBackground()).getCreatedFromResId());
    BiometricPrompt first = ShadowBiometricPrompt.getCurrentPrompt();
    assertNotNull(first);

    // One failed attempt and then a cancel leave the cover in place; only success removes it.
    ShadowBiometricPrompt.failCurrentSessionOnce();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    idle();
    assertNotNull(cover(activity));

    // Tapping the cover is expected to open a new prompt, not reuse the first.
    cover.performClick();
    idle();
    assertNotSame(first, ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    assertNull(cover(activity));
  }

  // Re-lock.

  @Test
  public void theLockReturnsAfterAStopAndLeavesOnceTurnedOff() {
    screenLock(true);
    lockEnabled(true);
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    assertNull(cover(controller.get()));

    // A stop followed by a start is expected to cover the page again.
    controller.pause().stop().restart().start().resume();
    idle();
    assertNotNull(cover(controller.get()));
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
    idle();

    lockEnabled(false);
    // No idle follows, so with the flag off the cover must already be gone when the lifecycle
    // calls return.
    controller.pause().stop().restart().start().resume();
    assertNull(cover(controller.get()));
  }

  // Back button.

  @Test
  public void backAsksThePageThenHistoryThenFinishes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());

    activity.getOnBackPressedDispatcher().onBackPressed();
    // Back first evaluates a script calling window.__cbBack; the page answering "true" means it
    // handled back, so neither history nor finish is used.
    assertTrue(webView.getLastEvaluatedJavascript().contains("window.__cbBack"));
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, webView.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    webView.setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // With "false" and history available, WebView goBack runs once and the activity stays.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, webView.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    webView.setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // With "false" and no history, the activity finishes.
    webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backOnTheCoverFinishesWithoutAskingThePage() {
    screenLock(true);
    lockEnabled(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    // Kept to show that back on the cover evaluates no script in the page.
    String before = webView.getLastEvaluatedJavascript();

    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
    assertEquals(before, webView.getLastEvaluatedJavascript());
  }
}
