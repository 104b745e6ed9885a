/*
 * Tests saving an export from the page: a save message carries base64 data, a file name and a MIME
 * type. MainActivity decodes the data into a staged cache file, opens an ACTION_CREATE_DOCUMENT
 * picker, and on a result writes the staged bytes into the chosen document and deletes the staged
 * file. One save may be pending at a time, a cancel removes the staged file, and a pending picker
 * still delivers after the activity is recreated. stageExport is also called directly to check
 * that it refuses bad or oversized input.
 */
package za.co.britefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Posts a save message and returns the picker started for it, or null when none was started.
	 */
	private static IntentForResult save(Page page, String data, String name, String mime) throws Exception {
		page.post("{\"type\":\"save\",\"data\":\"" + data + "\",\"name\":\"" + name + "\",\"mime\":\"" + mime + "\"}");
		return shadowOf(page.activity).getNextStartedActivityForResult();
	}

	/**
	 * The fixed cache path of the staged export; while it exists a save is pending.
	 */
	private static File staged(Page page) {
		return new File(page.activity.getCacheDir(), "britefen-pending-export.bin");
	}

	@Test
	public void thePickedDocumentReceivesTheDecodedBytes() throws Exception {
		SharingApp.install();
		Page page = new Page();
		// Slashes and colons in the name are replaced with underscores in the suggested title.
		IntentForResult picker = save(page, "cmVwb3J0", "a/b:c.csv", "text/csv");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		assertEquals("text/csv", picker.intent.getType());
		assertEquals("a_b_c.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		// A second save while the first picker is open is refused with a notice and leaves the
		// first pending.
		save(page, "cmVwb3J0", "again.csv", "text/csv");
		assertEquals("Finish saving the current file first.", Page.notice());

		File document = folder.newFile("saved.csv");
		shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(SharingApp.uri(document)));
		Page.settle();
		assertEquals("report", Files.readString(document.toPath()));
		assertEquals("File saved.", Page.notice());
		assertFalse(staged(page).exists());
	}

	@Test
	public void namesAndTypesAreCleanedAndACancelLeavesNothing() throws Exception {
		Page page = new Page();
		// A blank name falls back to BriteFen export, and this MIME type with a charset parameter
		// becomes application/octet-stream.
		IntentForResult picker = save(page, "aGk=", " ", "text/html; charset=utf-8");
		assertEquals("BriteFen export", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("application/octet-stream", picker.intent.getType());
		assertTrue(staged(page).exists());
		shadowOf(page.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertFalse(staged(page).exists());

		picker = save(page, "aGk=", "x".repeat(130), "text/plain");
		// A 130-character name is cut to 120 characters.
		assertEquals(120, picker.intent.getStringExtra(Intent.EXTRA_TITLE).length());
	}

	@Test
	public void dataThatIsNotBase64IsRefused() throws Exception {
		Page page = new Page();
		// Non-ASCII text is not base64, so nothing is staged; a valid save right after still
		// stages.
		save(page, "\u00e9t\u00e9", "a.txt", "text/plain");
		assertEquals("The export could not be prepared. Please try again.", Page.notice());
		assertFalse(staged(page).exists());
		save(page, "aGk=", "a.txt", "text/plain");
		assertTrue(staged(page).exists());
	}

	@Test
	public void aPendingPickerSurvivesRecreation() throws Exception {
		SharingApp.install();
		Page page = new Page();
		IntentForResult picker = save(page, "aGk=", "a.txt", "text/plain");
		// The result is dispatched with the original request code to the recreated activity's
		// registry, after another Page has posted its own save, and the first export's bytes still
		// arrive.
		page.controller.recreate();
		MainActivity activity = page.controller.get();
		save(new Page(), "aGk=", "b.txt", "text/plain");
		File document = folder.newFile("a.txt");
		activity.getActivityResultRegistry().dispatchResult(picker.requestCode, Activity.RESULT_OK,
				new Intent().setData(SharingApp.uri(document)));
		Page.settle();
		assertEquals("hi", Files.readString(document.toPath()));
	}

	@Test
	public void stageExportRefusesOversizedOrBadInputAndCleansUp() throws Exception {
		File output = folder.newFile("export.bin");
		// An oversized string and a non-base64 one both throw IOException and remove the output
		// file written beforehand; line breaks inside valid base64 are accepted.
		for (String bad : new String[] { "A".repeat(69905069), "aGk\u00e9" }) {
			Files.writeString(output.toPath(), "old");
			try {
				MainActivity.stageExport(bad, output);
				fail();
			} catch (IOException refused) {
				assertFalse(output.exists());
			}
		}
		MainActivity.stageExport("aGVs\nbG8=", output);
		assertEquals("hello", Files.readString(output.toPath()));
	}
}
