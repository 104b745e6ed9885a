// Stand-in for the renderer's side of androidx.webkit: a Robolectric shadow of WebView, registered
// in robolectric.properties, whose class loader finds SupportLibReflectionUtil and whose current
// WebView package is a current Android System WebView. It records each script run in the page.
package org.chromium.support_lib_glue;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewRenderer extends ShadowWebView {
	@RealObject private WebView view;

	@Implementation
	protected static ClassLoader getWebViewClassLoader() {
		return SupportLibReflectionUtil.class.getClassLoader();
	}

	@Implementation
	protected static PackageInfo getCurrentWebViewPackage() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.webview";
		info.versionName = "140.0.0.0";
		return info;
	}

	@Override
	@Implementation
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		SupportLibReflectionUtil.renderer(view).ran.add(script);
		super.evaluateJavascript(script, callback);
	}
}
