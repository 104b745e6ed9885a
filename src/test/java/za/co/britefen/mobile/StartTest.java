/*
 * Launches MainActivity as the home-screen launcher would and checks the WebView it sets up. The
 * checks cover the start URL, and that the BriteFenNative listener and the injected native.js are
 * each registered for the app origin alone. They also check the icon resource, and that file
 * access, content access and the CapacitorHttpAndroidInterface object are all off.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.util.Collections;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensTheWorkspaceWithTheNativeChannel() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		WebView web = activity.getBridge().getWebView();
		SupportLibReflectionUtil.Renderer renderer = SupportLibReflectionUtil.renderer(web);
		List<String> app = Collections.singletonList("https://app.webapp.example");

		assertEquals("https://app.webapp.example/workspace", shadowOf(web).getLastLoadedUrl());
		assertEquals(app, renderer.listeners.get("BriteFenNative"));
		// No listener may be registered under androidBridge.
		assertFalse(renderer.listeners.containsKey("androidBridge"));
		String nativeJs = new String(activity.getAssets().open("public/native.js").readAllBytes(), "UTF-8");
		// Scripts are keyed by their exact source text, read here from the assets. The bundled
		// native.js must therefore match the injected script byte for byte.
		assertEquals(app, renderer.scripts.get(nativeJs));
		assertEquals("britefen_icon", activity.getResources().getResourceEntryName(R.drawable.britefen_icon));
		assertNull(shadowOf(web).getJavascriptInterface("CapacitorHttpAndroidInterface"));
		assertFalse(web.getSettings().getAllowFileAccess());
		assertFalse(web.getSettings().getAllowContentAccess());
	}
}
