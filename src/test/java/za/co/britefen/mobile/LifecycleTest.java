/*
 * Checks how MainActivity handles resume, Back, downloads and destroy, observing the WebView and
 * dialogs through Robolectric shadows. A Back press first evaluates a script in the page asking
 * whether a modal dialog is open; the answer the test feeds to the evaluation callback decides
 * between closing the modal, going back and finishing.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	@Test
	public void eachResumeTellsThePage() throws Exception {
		Page page = new Page();
		// Empties the scripts recorded during startup, so events() lists only what the pause and
		// resume fire.
		SupportLibReflectionUtil.renderer(page.web).ran.clear();
		page.controller.pause().resume();
		assertEquals(Collections.singletonList("britefen-play-resume"), page.events());
	}

	/** Presses Back and answers the page's check for an open modal dialog. */
	private static void back(Page page, String modalOpen) {
		page.activity.getOnBackPressedDispatcher().onBackPressed();
		ShadowWebView web = shadowOf(page.web);
		// The evaluated script must look for an aria-modal dialog; the callback then gets the
		// string the page would return.
		assertTrue(web.getLastEvaluatedJavascript().contains("[role=dialog][aria-modal=true]"));
		web.getLastEvaluatedJavascriptCallback().onReceiveValue(modalOpen);
	}

	@Test
	public void backClosesTheModalThenGoesBackThenFinishes() throws Exception {
		Page page = new Page();
		shadowOf(page.web).setCanGoBack(true);
		// With a modal open, Back leaves history alone; with none, the WebView goes back, and when
		// it cannot go back the activity finishes.
		back(page, "true");
		assertEquals(0, shadowOf(page.web).getGoBackInvocations());
		back(page, "false");
		assertEquals(1, shadowOf(page.web).getGoBackInvocations());
		shadowOf(page.web).setCanGoBack(false);
		back(page, "false");
		assertTrue(page.activity.isFinishing());

		Page offline = new Page();
		offline.web.loadUrl("https://localhost/offline.html");
		// On the offline page Back finishes the activity straight away, with no modal check
		// answered.
		offline.activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(offline.activity.isFinishing());
	}

	@Test
	public void downloadsAskForTheDownloadButton() throws Exception {
		Page page = new Page();
		shadowOf(page.web).getDownloadListener().onDownloadStart("https://app.webapp.example/f.pdf", "",
				"", "application/pdf", 10);
		assertEquals("Use the file's Download button to choose where to save it.", Page.notice());
	}

	@Test
	public void destroyDismissesTheLoader() throws Exception {
		SharingApp.install();
		java.io.File chat = java.io.File.createTempFile("chat", ".txt");
		// A launch with a shared file shows a dialog at once; destroying the activity must dismiss
		// it rather than leave it showing.
		Page page = new Page(SharingApp.send(SharingApp.uri(chat)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		page.controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		chat.delete();
	}
}
