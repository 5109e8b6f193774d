package net.galvodor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Before
  public void installWebView() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Test
  public void startsTheBridgeWithAppLockOnTheWindowColour() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertNotNull(activity.getBridge().getPlugin("AppLock"));
    assertEquals(activity.getColor(R.color.cb_window),
        shadowOf(activity.getBridge().getWebView()).getBackgroundColor());
  }
}
