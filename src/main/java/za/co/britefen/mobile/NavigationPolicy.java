/*
 * Decides which URLs the app may load, open elsewhere or treat as payment steps. Every web check
 * starts with `https`, which parses the URL and returns null for anything that is not plain HTTPS
 * on the default port. The host, path and query tests then layer on that result. `offlineAsset`
 * maps requests for the offline page and its two assets to local file names, and `isOrder`
 * validates the order id that `isPaymentReturn` compares against.
 */
package za.co.britefen.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

final class NavigationPolicy {
	static final String APP = "https://app.webapp.example";

	/**
	 * Returns null unless the scheme is https, a host is present, no user info is given and any
	 * explicit port is 443; a parse failure also yields null.
	 */
	private static URI https(String url) {
		try {
			URI uri = new URI(url);

			if (!"https".equalsIgnoreCase(uri.getScheme())
					|| uri.getHost() == null || uri.getRawUserInfo() != null
					|| uri.getPort() != -1 && uri.getPort() != 443) return null;
			return uri;
		} catch (Exception ignored) {
			return null;
		}
	}
	static boolean isApp(String url) {
		URI uri = https(url);
		return uri != null && "app.webapp.example".equalsIgnoreCase(uri.getHost());
	}
	static String offlineAsset(String url, String offlineUrl) {
		if (url == null || offlineUrl == null) return null;
		// The offline page itself maps to the bundled page; its assets are resolved relative to
		// its directory.
		if (url.equals(offlineUrl)) return "offline.html";

		String directory = offlineUrl.substring(0,
				offlineUrl.lastIndexOf('/') + 1);

		for (String asset : new String[] { "offline.css", "logo.svg" })
			if (url.equals(directory + asset)) return asset;

		return null;
	}
	static boolean isCheckout(String url) {
		URI uri = https(url);

		// Only the exact checkout path with no query or fragment counts as checkout.
		return uri != null && ("sandbox.payfast.co.za".equalsIgnoreCase(uri.getHost())
				|| "www.payfast.co.za".equalsIgnoreCase(uri.getHost()))
				&& "/eng/process".equals(uri.getRawPath())
				&& uri.getRawQuery() == null && uri.getRawFragment() == null;
	}
	static boolean isOrder(String orderId) {
		// Accepts the 8-4-4-4-12 hex UUID text form in either letter case.
		return orderId != null && orderId.matches(
				"[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
	}
	static boolean isPaymentReturn(String url, String orderId) {
		if (!isApp(url) || !isOrder(orderId)) return false;
		try {
			URI uri = new URI(url);

			if (!"/payment-return".equals(uri.getRawPath())
					|| uri.getRawFragment() != null || uri.getRawQuery() == null) return false;

			HashMap<String, String> values = new HashMap<>();

			// Each pair must have an "=", and a key repeated after decoding rejects the URL.
			// Malformed percent escapes throw and end in false.
			for (String pair : uri.getRawQuery().split("&")) {
				String[] part = pair.split("=", 2);
				if (part.length != 2) return false;

				String key = URLDecoder.decode(part[0], StandardCharsets.UTF_8.name());
				String value = URLDecoder.decode(part[1], StandardCharsets.UTF_8.name());

				if (values.put(key, value) != null) return false;
			}

			// Exactly two keys are allowed, e.g. "order=<id>&payment=cancelled"; the order must
			// equal `orderId` character for character.
			return values.size() == 2 && orderId.equals(values.get("order"))
					&& ("returned".equals(values.get("payment"))
					|| "cancelled".equals(values.get("payment")));
		} catch (Exception ignored) {
			return false;
		}
	}
	static boolean isExternal(String url) {
		URI uri = https(url);

		if (uri != null) {
			String host = uri.getHost().toLowerCase(Locale.ROOT);

			// HTTPS hosts count as external except the payment domain and its subdomains; the two
			// brand hosts count only for the listed legal paths, with an optional trailing slash.
			return !host.equals("payfast.co.za") && !host.endsWith(".payfast.co.za")
					&& (!host.equals("brand.example") && !host.equals("www.brand.example")
					|| uri.getPath().matches(
					"/(privacy|terms|refunds|acceptable-use|cookies|account-deletion|paia|legal)/?"));
		}

		// Outside HTTPS only the bare WhatsApp send URL or a mailto address without whitespace is
		// external.
		return "whatsapp://send".equals(url) || url != null && url.matches("mailto:[^\\s\\r\\n]+");
	}
	static boolean isMarketing(String url) {
		URI uri = https(url);

		// Matches the app root and the start pages, with or without the "/af" prefix and a
		// trailing slash.
		return isApp(url) && uri != null && uri.getPath().matches(
				"/?|/af/?|/start/?|/af/start/?");
	}

	static boolean isHttps(String url) {
		return https(url) != null;
	}
}
