/*
 * Lets the JavaScript side turn an app lock on or off: status reports whether a strong biometric
 * or device credential can authenticate and whether the lock is on, and set saves that flag in
 * private shared preferences. MainActivity reads the flag through enabled and prompts with
 * AUTHENTICATORS, so this class only stores the choice.
 */
package net.galvodor.app;

import android.content.Context;

import androidx.biometric.BiometricManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Biometric/device-credential app lock with a toggle stored in local preferences.
 * The lock itself is enforced by {@link MainActivity}.
 */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  static final String PREFS = "galvodor";
  static final String KEY_ENABLED = "app_lock_enabled";
  /**
   * A strong biometric or the device's PIN, pattern or password satisfies both the availability
   * check and the prompt.
   */
  static final int AUTHENTICATORS =
      BiometricManager.Authenticators.BIOMETRIC_STRONG
          | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  static boolean enabled(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
  }

  static boolean available(Context ctx) {
    return BiometricManager.from(ctx).canAuthenticate(AUTHENTICATORS)
        == BiometricManager.BIOMETRIC_SUCCESS;
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("available", available(getContext()));
    r.put("enabled", enabled(getContext()));
    call.resolve(r);
  }

  /** State lives in our prefs. */
  @PluginMethod
  public void set(PluginCall call) {
    // A missing or null argument counts as false, so switching the lock off skips the availability
    // check.
    final boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    if (on && !available(getContext())) {
      call.reject("No screen lock or biometric is set up on this device.");
      return;
    }
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_ENABLED, on).apply();
    JSObject r = new JSObject();
    r.put("available", available(getContext()));
    r.put("enabled", on);
    call.resolve(r);
  }
}
