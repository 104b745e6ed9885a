/*
 * Drives MainActivity's import paths through a Page, where the workspace posts chooseImport and
 * reads the importReady reply for a one-time accept token. A file chooser opened with that token
 * launches the system document picker, and any other accept type is answered with null at once.
 * The picker's result, a document or a cancel, flows back through the chooser callback that
 * choose() records. A file shared into the app by a launch intent is instead offered in a dialog,
 * or served once to the workspace through an intercepted URL under /__shared_import/.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	/**
	 * Gives each test a fresh directory that is removed afterwards, so documents written by file()
	 * never carry over between tests.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The value last handed to the chooser callback; it is null both for a refused chooser and for
	 * a cancelled pick, so tests read it together with answered.
	 */
	private Uri[] chosen;
	private boolean answered;

	@Before
	public void install() {
		SharingApp.install();
	}

	/**
	 * Writes a one-line chat export into the temporary folder and returns the URI that
	 * SharingApp.uri gives for it, which pick() then puts into the picker result.
	 */
	private Uri file(String name) throws Exception {
		File file = folder.newFile(name);
		Files.writeString(file.toPath(), "12/01/2026, 09:00 - A: hi");
		return SharingApp.uri(file);
	}

	/**
	 * Clears both fields first, so a callback that never fires shows as answered false, not as a
	 * leftover value from an earlier call.
	 */
	private void choose(Page page, String accept) {
		answered = false;
		chosen = null;
		// The chooser request is built by hand in open mode with exactly one accept type; the app
		// decides from that type alone whether to open a picker.
		shadowOf(page.web).getWebChromeClient().onShowFileChooser(page.web, uris -> {
			answered = true;
			chosen = uris;
		}, new FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { accept }; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
	}

	/** Answers the document picker that the app opened, with a document or a cancel. */
	private void pick(Page page, Uri document) throws Exception {
		// Fails unless the next activity started for result is an ACTION_OPEN_DOCUMENT picker; a
		// null document is sent back as RESULT_CANCELED, and settle then runs what the result
		// starts on background threads and the main looper.
		IntentForResult picker = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		shadowOf(page.activity).receiveResult(picker.intent,
				document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(document));
		Page.settle();
	}

	/**
	 * Scans the replies in order and returns the first whose type matches, or null; a caller that
	 * chains getString then fails with a NullPointerException when the expected reply never came.
	 */
	private static JSONObject reply(List<String> replies, String type) throws Exception {
		for (String text : replies)
			if (type.equals(new JSONObject(text).getString("type"))) return new JSONObject(text);
		return null;
	}

	/**
	 * Clicks a button of the most recent AlertDialog and settles, so the click's effects are done
	 * before the next assertion.
	 */
	private static void click(int button) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		Page.settle();
	}

	@Test
	public void theAcceptTokenOpensThePickerOnceForTheDocument() throws Exception {
		Page page = new Page();
		String accept = reply(page.post("{\"type\":\"chooseImport\"}"), "importReady").getString("accept");
		choose(page, "text/plain");
		assertTrue(answered);
		assertNull(chosen);
		assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

		choose(page, accept);
		Uri document = file("chat.txt");
		pick(page, document);
		assertArrayEquals(new Uri[] { document }, chosen);
		choose(page, accept);
		assertTrue(answered);
		assertNull(chosen);
	}

	@Test
	public void aCancelledOrNonContentPickGivesNothing() throws Exception {
		Page page = new Page();
		// Covers a cancel (null) and a file: URI, which is not a content URI; each ends with no
		// document and a britefen-import-cancelled event fired in the page.
		for (Uri document : new Uri[] { null, Uri.fromFile(folder.newFile("chat.txt")) }) {
			choose(page, reply(page.post("{\"type\":\"chooseImport\"}"), "importReady").getString("accept"));
			pick(page, document);
			assertTrue(answered);
			assertNull(chosen);
			assertEquals("britefen-import-cancelled", page.events().get(page.events().size() - 1));
		}
	}

	@Test
	public void anUnusedTokenLapsesAfter15Seconds() throws Exception {
		Page page = new Page();
		List<String> replies = page.post("{\"type\":\"chooseImport\"}");
		// Idling the main looper 15 seconds lets the unused token lapse: the page gets a second
		// reply, importCancelled, and the token no longer opens a picker.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("{\"type\":\"importCancelled\"}", replies.get(1));
		choose(page, reply(replies, "importReady").getString("accept"));
		assertNull(chosen);
	}

	@Test
	public void aStagedShareIsOfferedOrABrowsedFileReplacesIt() throws Exception {
		// The launch intent stages a shared export, so chooseImport shows a choice dialog; the
		// positive button sends its name in a sharedImportFile reply, while the neutral button
		// browses and the picked file becomes the pending import instead.
		Page page = new Page(SharingApp.send(file("chat.txt")));
		List<String> replies = page.post("{\"type\":\"chooseImport\"}");
		assertEquals("Import WhatsApp export: Use the shared file \u201cchat.txt\u201d, or browse for a saved TXT or ZIP export.",
				Page.dialog());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("chat.txt", reply(replies, "sharedImportFile").getString("name"));

		page.post("{\"type\":\"chooseImport\"}");
		click(AlertDialog.BUTTON_NEUTRAL);
		pick(page, file("export.zip"));
		assertEquals("export.zip", SharedImport.pending(page.activity).getName());
	}

	/**
	 * Routes a request through the client's shouldInterceptRequest with the given frame flag and
	 * HTTP method.
	 */
	private WebResourceResponse fetch(Page page, String url, boolean mainFrame, String method) {
		return page.client().shouldInterceptRequest(page.web, Page.request(url, mainFrame, method));
	}

	@Test
	public void theSharedExportIsServedOnceToTheWorkspace() throws Exception {
		Page page = new Page(SharingApp.send(file("chat.txt")));
		assertEquals("[{\"type\":\"sharedImportReady\"}]", page.post("{\"type\":\"sharedImportStatus\"}").toString());
		JSONObject offer = reply(page.post("{\"type\":\"consumeSharedImport\"}"), "sharedImportFile");
		assertEquals("chat.txt", offer.getString("name"));
		String url = offer.getString("url");
		assertTrue(url.startsWith("https://app.webapp.example/__shared_import/"));
		// The served URL rejects a main-frame load and a POST with 404; only a subframe GET
		// returns the file, and only once.
		assertEquals(404, fetch(page, url, true, "GET").getStatusCode());
		assertEquals(404, fetch(page, url, false, "POST").getStatusCode());

		WebResourceResponse response = fetch(page, url, false, "GET");
		assertEquals(200, response.getStatusCode());
		assertEquals("text/plain", response.getMimeType());
		assertEquals("no-store", response.getResponseHeaders().get("Cache-Control"));
		assertEquals("nosniff", response.getResponseHeaders().get("X-Content-Type-Options"));
		assertEquals("default-src 'none'; sandbox", response.getResponseHeaders().get("Content-Security-Policy"));
		assertEquals("12/01/2026, 09:00 - A: hi", new String(response.getData().readAllBytes()));
		assertEquals(404, fetch(page, url, false, "GET").getStatusCode());

		// Each consumeSharedImport hands out a new URL, so the earlier one answers 404; the newer
		// one, left unused, answers 404 after 120 seconds of idling.
		String old = reply(page.post("{\"type\":\"consumeSharedImport\"}"), "sharedImportFile").getString("url");
		String late = reply(page.post("{\"type\":\"consumeSharedImport\"}"), "sharedImportFile").getString("url");
		assertEquals(404, fetch(page, old, false, "GET").getStatusCode());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals(404, fetch(page, late, false, "GET").getStatusCode());

		// importWaiting shows a dialog about the saved export; its positive button leaves a dialog
		// titled BriteFen with no message, which importAttached dismisses.
		page.post("{\"type\":\"importWaiting\"}");
		assertTrue(Page.dialog().startsWith("Open shared export: The export is saved on this device"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("BriteFen", Page.dialog());
		page.post("{\"type\":\"importAttached\"}");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After the attach the staged share is gone: status sends no reply and a consume is
		// answered importCancelled.
		assertTrue(page.post("{\"type\":\"sharedImportStatus\"}").isEmpty());
		assertEquals("[{\"type\":\"importCancelled\"}]", page.post("{\"type\":\"consumeSharedImport\"}").toString());
	}
}
