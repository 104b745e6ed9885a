package za.co.britefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	private static final String OFFLINE = "https://localhost/offline.html";
	private static final String CHATS = "https://app.webapp.example/chats";

	/**
	 * Set when the app calls cancel on the SSL handler built in sslError.
	 */
	private boolean cancelled;

	/**
	 * Reports an untrusted-certificate error for url to the client, with a self-signed certificate
	 * and a handler that records cancel.
	 */
	private void sslError(Page page, String url) {
		SslCertificate certificate = new SslCertificate("app", "ca", "", "");
		page.client().onReceivedSslError(page.web, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled = true;
			}
		}, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
	}

	@Test
	public void loadErrorsOfThePageShowTheOfflinePage() throws Exception {
		Page page = new Page();
		page.web.loadUrl(CHATS);
		// The error object is null; a subresource failure keeps the page, a main-frame failure for
		// the same page loads the offline page.
		page.client().onReceivedError(page.web, Page.request(CHATS + "/x.png", false, "GET"), null);
		assertEquals(CHATS, page.url());
		page.client().onReceivedError(page.web, Page.request(CHATS, true, "GET"), null);
		assertEquals(OFFLINE, page.url());

		page.web.loadUrl(CHATS);
		page.client().onReceivedHttpError(page.web, Page.request(CHATS, true, "GET"),
				new WebResourceResponse("text/html", "UTF-8", null));
		assertEquals(OFFLINE, page.url());

		page.web.loadUrl(CHATS);
		// A failing script from another host is cancelled yet leaves the page in place; the same
		// error for the page's own URL swaps in the offline page.
		sslError(page, "https://cdn.example/x.js");
		assertTrue(cancelled);
		assertEquals(CHATS, page.url());
		sslError(page, CHATS);
		assertEquals(OFFLINE, page.url());
	}

	@Test
	public void offlineFilesComeFromAssetsUncached() throws Exception {
		Page page = new Page();
		String[][] files = { { OFFLINE, "text/html", "offline.html" },
				{ "https://localhost/offline.css", "text/css", "offline.css" },
				{ "https://localhost/logo.svg", "image/svg+xml", "logo.svg" } };
		for (String[] file : files) {
			WebResourceResponse response = page.client().shouldInterceptRequest(page.web,
					Page.request(file[0], file[0].equals(OFFLINE), "GET"));
			assertEquals(200, response.getStatusCode());
			assertEquals(file[1], response.getMimeType());
			assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
			assertEquals(new String(page.activity.getAssets().open("public/" + file[2]).readAllBytes(),
					StandardCharsets.UTF_8),
					new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
		}
		// Any method but GET on the offline page is answered 405.
		assertEquals(405, page.client().shouldInterceptRequest(page.web,
				Page.request(OFFLINE, true, "POST")).getStatusCode());
	}
}
