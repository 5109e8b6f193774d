package net.galvodor.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  private View cover;
  private boolean unlocked = false;
  private boolean prompting = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register before super.onCreate so the bridge exposes AppLock to JS.
    registerPlugin(AppLockPlugin.class);
    super.onCreate(savedInstanceState);

    // Give the WebView the window background color.
    getBridge().getWebView().setBackgroundColor(
        ContextCompat.getColor(this, R.color.cb_window));

    // Route back through the page's window.__cbBack() first. If the page doesn't
    // handle it, fall back to WebView history, then exit.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // While the cover is up, the page is never asked, so back cannot act on content hidden
        // behind the lock.
        if (cover != null) { finish(); return; }  // never dead-end on the lock cover
        final WebView wv = getBridge().getWebView();
        wv.evaluateJavascript("(function(){try{return !!(window.__cbBack&&window.__cbBack())}catch(e){return false}})()",
          result -> {
            // The script returns a JSON value, so the callback receives the text "true" only when
            // __cbBack returned something truthy.
            if ("true".equals(result)) return;            // page handled a step in-app
            if (wv.canGoBack()) { wv.goBack(); return; }  // history fallback
            finish();                                     // nowhere left to go
          });
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Turning the lock off takes effect at the next start, which also clears any cover left from
    // before.
    if (!AppLockPlugin.enabled(this)) {
      unlocked = true;
      removeCover();
      return;
    }
    // The prompting check stops a second prompt from stacking on one already showing if the
    // activity restarts mid-prompt.
    if (!unlocked && !prompting) {
      showCover();
      prompt();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Re-lock on background, but not while our own prompt is showing.
    if (!prompting) unlocked = false;
  }

  /** Opaque cover showing the splash drawable, above the WebView. */
  private void showCover() {
    // Repeated calls add only one cover.
    if (cover != null) return;
    cover = new View(this);
    cover.setBackgroundResource(R.drawable.splash);
    cover.setClickable(true); // swallow touches
    cover.setOnClickListener(v -> { if (!prompting) prompt(); }); // tap to retry
    ((ViewGroup) findViewById(android.R.id.content))
        .addView(cover, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void removeCover() {
    if (cover == null) return;
    ((ViewGroup) cover.getParent()).removeView(cover);
    // A null cover means unlocked; the back handler and showCover both depend on this.
    cover = null;
  }

  private void prompt() {
    // This is set before authenticate so onStop, onStart and a tap on the cover all see a prompt
    // in progress.
    prompting = true;
    BiometricPrompt bp = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
            prompting = false;
            unlocked = true;
            removeCover();
          }
          // Cancel/error: no auto-retry. The user taps the cover to try again.
          @Override public void onAuthenticationError(int code, CharSequence err) {
            // The cover stays up and unlocked stays false.
            prompting = false;
          }
        });
    bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
        .setTitle("Unlock GalvoDor")
        .setAllowedAuthenticators(AppLockPlugin.AUTHENTICATORS)
        .build());
  }
}
