/*
 * Tests the link rules of NavigationPolicy and how MainActivity applies them to link clicks,
 * intercepted requests and page messages. App URLs load in the WebView, a marketing path on the
 * app host is redirected to the workspace, the checkout host is refused with a notice, external
 * links leave through a browsable ACTION_VIEW intent, and any other URL is refused. Messages on
 * BriteFenNative follow the same routes, but only from the app origin's main frame while an app
 * page is shown.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	private static final String WORKSPACE = "https://app.webapp.example/workspace";

	/**
	 * Returns shouldOverrideUrlLoading's decision: false lets the WebView load the URL itself,
	 * true means the app handled or blocked it.
	 */
	private boolean follow(Page page, String url, boolean mainFrame) {
		return page.client().shouldOverrideUrlLoading(page.web, Page.request(url, mainFrame, "GET"));
	}

	/**
	 * Takes the next started activity and checks that it is a browsable VIEW of exactly the given
	 * URL.
	 */
	private void assertLeaves(Page page, String url) {
		Intent view = page.started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void linksStayLeaveOrAreRefused() throws Exception {
		Page page = new Page();
		assertFalse(follow(page, "https://app.webapp.example/chats/1", true));

		// Once an app page is shown, a click to /af/start is taken over and the WebView is sent to
		// the workspace instead.
		page.web.loadUrl("https://app.webapp.example/chats/1");
		assertTrue(follow(page, "https://app.webapp.example/af/start", true));
		assertEquals(WORKSPACE, page.url());

		assertTrue(follow(page, "https://www.payfast.co.za/eng/process", true));
		assertEquals("Android purchases use Google Play.", Page.notice());

		for (String url : new String[] { "https://brand.example/privacy/", "mailto:help@brand.example",
				"whatsapp://send" }) {
			assertTrue(follow(page, url, true));
			assertLeaves(page, url);
		}

		// This brand page is not on the external list, so it gets a refusal notice and no intent
		// starts.
		assertTrue(follow(page, "https://brand.example/pricing", true));
		assertEquals("This link is not supported in BriteFen.", Page.notice());
		assertNull(page.started());

		// A subframe is blocked without a notice; a main-frame load that got past is answered 403.
		assertTrue(follow(page, "https://brand.example/privacy", false));
		assertNull(page.started());
		WebResourceResponse forbidden = page.client().shouldInterceptRequest(page.web,
				Page.request("https://elsewhere.example/", true, "GET"));
		assertEquals(403, forbidden.getStatusCode());
	}

	@Test
	public void pageMessagesOpenLinksAndRefuseCheckout() throws Exception {
		Page page = new Page();
		page.post("{\"type\":\"open\",\"url\":\"https://brand.example/terms\"}");
		assertLeaves(page, "https://brand.example/terms");

		page.post("{\"type\":\"checkout\"}");
		assertEquals("Android purchases use Google Play. Open Credits and billing.", Page.notice());

		// Each bad message (unknown type, open without url, text that is not JSON) must replace
		// the checkout notice posted just before with the generic failure, which proves a new
		// toast appeared.
		for (String bad : new String[] { "{\"type\":\"install\"}", "{\"type\":\"open\"}", "not json" }) {
			page.post("{\"type\":\"checkout\"}");
			page.post(bad);
			assertEquals("BriteFen could not complete this Android action. Please try again.",
					Page.notice());
		}
	}

	@Test
	public void messagesFromOtherFramesOrPagesAreDropped() throws Exception {
		Page page = new Page();
		// The final argument marks this message as not from the main frame; the next one comes
		// from the main frame while the offline page is shown, and neither leaves any toast.
		org.chromium.support_lib_glue.SupportLibReflectionUtil.post(page.web, "BriteFenNative",
				"{\"type\":\"checkout\"}", Page.APP, false);
		page.web.loadUrl("https://localhost/offline.html");
		page.post("{\"type\":\"checkout\"}");
		assertNull(Page.notice());
	}

	@Test
	public void policyChecksSchemeHostPortAndPath() {
		// isApp needs https, the exact host in any letter case, the default port 443, no user info
		// and no longer host ending with the app host.
		assertTrue(NavigationPolicy.isApp("https://APP.webapp.example:443/x"));
		assertFalse(NavigationPolicy.isApp("http://app.webapp.example/"));
		assertFalse(NavigationPolicy.isApp("https://app.webapp.example:8443/"));
		assertFalse(NavigationPolicy.isApp("https://user@app.webapp.example/"));
		assertFalse(NavigationPolicy.isApp("https://app.webapp.example.evil.example/"));

		assertTrue(NavigationPolicy.isMarketing("https://app.webapp.example/start/"));
		assertFalse(NavigationPolicy.isMarketing("https://app.webapp.example/workspace"));
		assertFalse(NavigationPolicy.isMarketing("https://brand.example/"));

		// Checkout matches the process path on the sandbox host too, but not when a query string
		// is added.
		assertTrue(NavigationPolicy.isCheckout("https://sandbox.payfast.co.za/eng/process"));
		assertFalse(NavigationPolicy.isCheckout("https://www.payfast.co.za/eng/process?x=1"));

		// isExternal takes listed brand pages on either host form and help.example, but refuses
		// pricing, other payment hosts, a mailto with a space, a messaging-scheme URL with a
		// query, and javascript: URLs.
		assertTrue(NavigationPolicy.isExternal("https://www.brand.example/account-deletion"));
		assertFalse(NavigationPolicy.isExternal("https://brand.example/pricing"));
		assertFalse(NavigationPolicy.isExternal("https://pay.payfast.co.za/"));
		assertTrue(NavigationPolicy.isExternal("https://help.example/"));
		assertFalse(NavigationPolicy.isExternal("mailto:a b@brand.example"));
		assertFalse(NavigationPolicy.isExternal("whatsapp://send?text=x"));
		assertFalse(NavigationPolicy.isExternal("javascript:alert(1)"));
	}
}
