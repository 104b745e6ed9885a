// Stand-in for the renderer's side of androidx.webkit, the glue that Android System WebView ships
// and that these machines lack. androidx.webkit loads this class by name from the WebView's class
// loader (see ShadowWebViewRenderer). It supports WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT,
// records for each WebView its message listeners, document-start scripts and the scripts run, and plays the page:
// post() hands a message to a listener as a renderer does.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
	private static final Map<WebView, Renderer> RENDERERS = new WeakHashMap<>();

	private SupportLibReflectionUtil() {}

	/** What the renderer holds for one WebView. */
	public static final class Renderer {
		/** Each message listener's name and its allowed origin rules. */
		public final Map<String, List<String>> listeners = new LinkedHashMap<>();
		/** Each document-start script and its allowed origin rules. */
		public final Map<String, List<String>> scripts = new LinkedHashMap<>();
		/** Each script that the app ran in the page, in order. */
		public final List<String> ran = new ArrayList<>();
		private final Map<String, InvocationHandler> handlers = new HashMap<>();
	}

	public static Renderer renderer(WebView view) {
		return RENDERERS.computeIfAbsent(view, key -> new Renderer());
	}

	/** Called by androidx.webkit's WebViewGlueCommunicator. */
	public static InvocationHandler createWebViewProviderFactory() {
		return (proxy, method, args) -> {
			switch (method.getName()) {
			case "getSupportedFeatures":
				return new String[] { "WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1" };
			case "createWebView":
				return provider(renderer((WebView) args[0]));
			default:
				return null;
			}
		};
	}

	private static InvocationHandler provider(Renderer renderer) {
		return (proxy, method, args) -> {
			switch (method.getName()) {
			case "addWebMessageListener":
				renderer.listeners.put((String) args[0], Arrays.asList((String[]) args[1]));
				renderer.handlers.put((String) args[0], (InvocationHandler) args[2]);
				return null;
			case "removeWebMessageListener":
				renderer.listeners.remove(args[0]);
				renderer.handlers.remove(args[0]);
				return null;
			case "addDocumentStartJavaScript":
				renderer.scripts.put((String) args[0], Arrays.asList((String[]) args[1]));
				return (InvocationHandler) (handler, remove, none) -> renderer.scripts.remove(args[0]);
			default:
				return null;
			}
		};
	}

	/**
	 * Posts a message text from a frame of the given origin to the listener of that name, when
	 * one of its rules allows the origin. Returns the replies, which grow as the app answers.
	 */
	public static List<String> post(WebView view, String listener, String data, String origin,
			boolean mainFrame) {
		Renderer renderer = renderer(view);
		List<String> replies = new ArrayList<>();
		List<String> rules = renderer.listeners.get(listener);
		if (rules == null || !rules.contains(origin) && !rules.contains("*")) return replies;

		InvocationHandler message = (proxy, method, args) ->
				"getData".equals(method.getName()) ? data : new InvocationHandler[0];
		Object[] peer = new Object[1];
		InvocationHandler reply = (proxy, method, args) -> {
			if ("getOrCreatePeer".equals(method.getName())) {
				if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
				return peer[0];
			}
			if ("postMessage".equals(method.getName())) replies.add((String) args[0]);
			return null;
		};
		BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class,
				renderer.handlers.get(listener)).onPostMessage(view, message, Uri.parse(origin),
				mainFrame, reply);
		return replies;
	}
}
