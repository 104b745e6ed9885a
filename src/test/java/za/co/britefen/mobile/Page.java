package za.co.britefen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's part: MainActivity started by an intent, and the workspace that talks to it. */
class Page {
	static final String APP = "https://app.webapp.example";

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final WebView web;

	Page(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		web = activity.getBridge().getWebView();
		settle();
	}

	Page() throws InterruptedException {
		this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Sends a message from the workspace's main frame on BriteFenNative; returns the replies. */
	List<String> post(String message) throws InterruptedException {
		List<String> replies = SupportLibReflectionUtil.post(web, "BriteFenNative", message, APP, true);
		settle();
		return replies;
	}

	/** Waits for the app's background threads and runs what they hand to the main thread. */
	static void settle() throws InterruptedException {
		boolean running = true;
		while (running) {
			running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getName().startsWith("britefen-")) {
					thread.join();
					running = true;
				}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static WebResourceRequest request(String url, boolean mainFrame, String method) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return true; }
			public String getMethod() { return method; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	WebViewClient client() {
		return shadowOf(web).getWebViewClient();
	}

	/** The intent of the next activity that the app started, or null. */
	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The events that the app fired in the page, in order. */
	List<String> events() {
		List<String> events = new ArrayList<>();
		for (String script : SupportLibReflectionUtil.renderer(web).ran)
			if (script.startsWith("window.dispatchEvent(new Event('"))
				events.add(script.split("'")[1]);
		return events;
	}

	static String notice() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The title and message of the last dialog shown, or null. */
	static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null) return null;
		TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
		TextView message = dialog.findViewById(android.R.id.message);
		return title.getText() + (message == null || message.length() == 0 ? "" : ": " + message.getText());
	}
}
